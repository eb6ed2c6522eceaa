/*
 * Drives MainActivity under Robolectric against a local KaraokeService started fresh for each
 * test. The tests cover launching online and offline, the pairing check and its retries, pair
 * requests from phones, the update offer and download, the notification's close action and leaving
 * with Back. Each test launches through Player, which sets the session cookie and counts the app's
 * background tasks. It then calls settle or waitFor, so that HTTP answers, hub events and posted
 * UI work have all landed before it asserts. The service records what the app sent in posts and
 * calls and keeps pairs, so the assertions compare what the app stored with what reached the
 * service.
 */
package net.evrora.EvroRaPlus.karaoke;

import static net.evrora.EvroRaPlus.karaoke.Player.click;
import static net.evrora.EvroRaPlus.karaoke.Player.launch;
import static net.evrora.EvroRaPlus.karaoke.Player.notifications;
import static net.evrora.EvroRaPlus.karaoke.Player.pairId;
import static net.evrora.EvroRaPlus.karaoke.Player.phoneRequest;
import static net.evrora.EvroRaPlus.karaoke.Player.preferences;
import static net.evrora.EvroRaPlus.karaoke.Player.settle;
import static net.evrora.EvroRaPlus.karaoke.Player.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KaraokeService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private KaraokeService service;

	@Before
	public void startService() throws Exception {
		// current.apk is not newer than the app, so by default the update check answers "latest"
		// and no offer appears.
		service = Player.service("current.apk");
	}

	@After
	public void stopService() {
		// Activities are destroyed first, so their hub connections abort while the service is
		// still answering.
		Player.closeLaunched();
		service.stop();
	}

	@Test
	public void launchOnlineLoadsTheSiteAndResetsThePairId() {
		// A pair id left over from before, which the launch is expected to replace.
		preferences(Player.PLAYER_PREFERENCES).edit().putString("clidacc", "P9").commit();
		// null means no session cookie is set, so the user is signed out.
		MainActivity activity = launch(null);

		WebView web = activity.findViewById(R.id.fragment_main_webview);
		assertEquals(Player.SERVICE, shadowOf(web).getLastLoadedUrl());
		WebSettings settings = web.getSettings();
		assertTrue(settings.getJavaScriptEnabled() && settings.getBuiltInZoomControls() && settings.getDomStorageEnabled());
		// P9 is gone: launching online stores "1" as the pair id.
		assertEquals("1", pairId());
		// Finishing the page makes the app load a script URL that plays the first video, which is
		// why the last loaded URL changes.
		shadowOf(web).getWebViewClient().onPageFinished(web, Player.SERVICE);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("getElementsByTagName('video')[0].play()"));
		assertEquals(10, shadowOf(web).getWebChromeClient().getDefaultVideoPoster().getWidth());
	}

	@Test
	public void launchOfflineShowsTestconnectWhoseButtonLaunchesAgain() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, the app treats the device as offline and shows no WebView.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = launch(null);

		assertNull(activity.findViewById(R.id.fragment_main_webview));
		// The first child of the content view is the offline screen, and that screen's second
		// child is the button that tries again.
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		screen.getChildAt(1).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/**
	 * The hub is made slow to answer a negotiate, so no hub call can arrive before the
	 * notification is posted.
	 */
	@Test
	public void pairingCheckPostsThePlayerAndJoinsTheHub() throws Exception {
		service.hubDelay = 1000;
		launch("s3");
		waitFor(() -> !notifications().isEmpty());
		assertTrue(service.calls.isEmpty());
		settle();

		// Each post is recorded as the path plus the body's field map, for example "/api/pair
		// {sessionid=s3, ...}", so contains can test single fields.
		String post = service.posts.get(0);
		assertTrue(post, post.startsWith("/api/pair ") && post.contains("sessionid=s3") && post.contains("devicename=" + Build.MODEL)
				&& post.contains("appversion=1.0"));
		// The service keys pairs by the posted deviceid, so its only key is this player's id.
		String player = service.pairs.keySet().iterator().next();
		assertTrue(post.contains("deviceid=" + player));
		assertEquals(service.pairs.get(player), pairId());
		// RegisterPlayer is the first hub call, and it carries the same player id that the check
		// posted.
		assertEquals("RegisterPlayer [" + player + "]", service.calls.get(0));
		Notification notification = notifications().get(0);
		assertEquals(R.layout.notifysetting, notification.contentView.getLayoutId());
		assertEquals(R.drawable.appicon, notification.icon);
	}

	@Test
	public void pairingCheckRetriesUntilTheServiceAnswers() throws Exception {
		// With no service running, every pairing check the app makes fails.
		service.stop();
		preferences(Player.PLAYER_PREFERENCES).edit().putString("clidacc", "P9").commit();
		launch("s3");
		// About half a second of looper turns, all while the checks keep failing.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The stored P9 has been replaced by "1" even though no check succeeded.
		assertEquals("1", pairId());
		assertTrue(notifications().isEmpty());

		// A new service at the same address, which the app's retries must now reach.
		service = Player.service("current.apk");
		waitFor(() -> !notifications().isEmpty());
		assertEquals(service.pairs.values().iterator().next(), pairId());
	}

	@Test
	public void pairingCheckAnsweredWithoutJsonToasts() throws Exception {
		service.stop();
		// A bare HTTP server takes the service's address and answers every path, api/pair
		// included, with whatever answer[0] holds.
		URI address = URI.create(Player.SERVICE);
		HttpServer page = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
		// A one-element array lets the handler see the later switch to an empty answer.
		String[] answer = {"<html><body>Bảo trì</body></html>"};
		page.createContext("/", exchange -> {
			byte[] html = answer[0].getBytes("UTF-8");
			// A length of -1 tells HttpServer to send no body at all, which the empty second
			// answer needs.
			exchange.sendResponseHeaders(200, html.length == 0 ? -1 : html.length);
			exchange.getResponseBody().write(html);
			exchange.close();
		});
		page.start();
		try {
			// The first launch gets an HTML page, which is not JSON.
			launch("s3");
			settle();
			assertTrue(ShadowToast.showedToast("Không tìm thấy máy chủ, không thể ghép đôi..."));
			ShadowToast.reset();
			answer[0] = "";
			// The second launch gets an answer with no body.
			launch("s3");
			settle();
		} finally {
			// Stopped in finally, so the port is free for the next service.
			page.stop(0);
		}
		assertTrue(ShadowToast.showedToast("Không tìm thấy máy chủ, không thể ghép đôi..."));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void pairRequestIsAcceptedDeclinedOrRefused() throws Exception {
		launch("s4");
		settle();
		// An acceptPair of "1" makes a pair request open a dialog; setting it after launch still
		// works, so the app reads it when each request arrives.
		SharedPreferences settings = preferences("settingPlayer");
		settings.edit().putString("acceptPair", "1").commit();
		String player = service.pairs.keySet().iterator().next();
		String pairId = pairId();

		// The request targets the pair id that the service gave this session.
		phoneRequest(pairId, "phone-1", "Điện thoại 1");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("YÊU CẦU GHÉP ĐÔI", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Điện thoại 1"));
		// Accepting stores the phone's client id as the pair id, both locally and on the service.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("phone-1", pairId());
		assertEquals("phone-1", service.pairs.get(player));
		assertEquals("Chấp nhận yêu cầu", ShadowToast.getTextOfLatestToast());

		phoneRequest(pairId, "phone-2", "Điện thoại 2");
		// Waits for a new dialog, not the one already handled.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// DeclinePair carries the phone's connection id, its client id and this device's model;
		// \S+ matches the connection id, which is a random UUID.
		assertTrue(service.calls.get(service.calls.size() - 1).matches("DeclinePair \\[\\S+, phone-2, " + Build.MODEL + "\\]"));
		assertEquals("phone-1", service.pairs.get(player));
		assertEquals("Hủy bỏ yêu cầu", ShadowToast.getTextOfLatestToast());

		// With "0" no dialog opens and the app refuses by itself, so the latest dialog stays the
		// declined one.
		settings.edit().putString("acceptPair", "0").commit();
		AlertDialog declined = ShadowAlertDialog.getLatestAlertDialog();
		phoneRequest(pairId, "phone-3", "Điện thoại 3");
		waitFor(() -> service.calls.get(service.calls.size() - 1).matches("RefusePair \\[\\S+, phone-3\\]"));
		assertEquals(declined, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("phone-1", service.pairs.get(player));
	}

	@Test
	public void pageFinishedAfterTheCheckReportsThePairId() throws Exception {
		MainActivity activity = launch("s5");
		settle();
		String player = service.pairs.keySet().iterator().next();
		// Emptied, so that the report below is the only thing that can fill it again.
		service.pairs.clear();

		WebView web = activity.findViewById(R.id.fragment_main_webview);
		// A page finishing after the pairing check makes the app send ReportPair with the player
		// id and the stored pair id.
		shadowOf(web).getWebViewClient().onPageFinished(web, Player.SERVICE);
		settle();
		assertEquals("ReportPair [" + player + ", " + pairId() + "]", service.calls.get(service.calls.size() - 1));
		assertEquals(pairId(), service.pairs.get(player));

		// The pairing check answers "none" for s10, and only during this launch.
		service.unpaired.add("s10");
		activity = launch("s10");
		settle();
		service.unpaired.clear();
		web = activity.findViewById(R.id.fragment_main_webview);
		shadowOf(web).getWebViewClient().onPageFinished(web, Player.SERVICE);
		settle();
		// Whatever the app reported, the service's pair for this player and the stored pair id
		// still agree.
		assertEquals(service.pairs.get(player), pairId());
	}

	@Test
	public void updateDownloadsAndOpensTheNewerVersionOrWaits() throws Exception {
		service.stop();
		// update.apk has a higher version code than the app, so the update check answers "update"
		// with a download link.
		service = Player.service("update.apk");
		MainActivity activity = launch("s6");
		settle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Phiên bản ứng dụng mới...", shadowOf(offer).getTitle());
		click(offer, AlertDialog.BUTTON_POSITIVE);
		settle();

		assertEquals("Tải gói cập nhật thành công", ShadowToast.getTextOfLatestToast());
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hatvoinhauplayer.apk");
		byte[] bytes = Files.readAllBytes(apk.toPath());
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("update.apk")).toPath()), bytes);
		SharedPreferences stored = preferences(Player.PLAYER_PREFERENCES);
		// %032x keeps leading zeros: a digest whose first byte is 0x0a prints as "0a…" and not
		// "a…", as BigInteger alone would give.
		assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))), stored.getString("apkmd5", null));
		assertTrue(stored.getLong("apkmd5time", 0) > 0);
		// The downloaded file goes to the system installer through a view intent with the APK MIME
		// type.
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// The app's own version code is unchanged, so a second launch is offered the update again.
		launch("s6");
		settle();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("false", preferences("UpdateCheck").getString("CanUpdate", null));
		assertEquals("Ứng dụng chưa được cập nhật", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateOffersNothingWhenLatestAndToastsAFailedDownload() throws Exception {
		launch("s6");
		settle();
		// The update check is the second post, after the pairing check at index 0.
		assertTrue(service.posts.get(1).startsWith("/api/update "));
		// current.apk is not newer, so no offer dialog opens.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		service.stop();
		service = Player.service("update.apk");
		launch("s6");
		settle();
		// Stopped once the offer is showing, so the download that the click starts fails.
		service.stop();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tải gói cập nhật thất bại: "));
	}

	@Test
	public void closeActionClearsTheNotifications() throws Exception {
		launch("s8");
		settle();
		// The first action of the first notification is the close action; sending its
		// PendingIntent runs the app's handler, whose effect lands on the main looper.
		notifications().get(0).actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		// The controller is kept so the activity can be destroyed at the end.
		ActivityController<MainActivity> controller = Player.launched("s9");
		MainActivity activity = controller.get();
		settle();
		// A first Back only warns with a toast.
		activity.onBackPressed();
		assertEquals("Nhấn lần nữa để thoát...", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A second Back clears the notifications and finishes.
		activity.onBackPressed();
		assertTrue(notifications().isEmpty());
		assertTrue(activity.isFinishing());
		// Destroying the activity stops its hub connection, which reaches the service as
		// signalr/abort.
		controller.pause().stop().destroy();
		waitFor(() -> !service.aborted.isEmpty());
	}
}
