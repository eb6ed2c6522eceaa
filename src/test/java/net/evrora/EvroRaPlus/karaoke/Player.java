/*
 * Helpers the Robolectric tests share: they start a KaraokeService at the address in service.url,
 * launch MainActivity as the launcher would with a chosen session cookie, and wait for the app's
 * background work. launched, and SettingActivityTest's setup, install a counting executor for
 * AsyncTask, so that settle can wait until every task has run and its main-looper work is done.
 * Launched controllers stay in a static list until closeLaunched destroys them, which each test's
 * @After calls before it stops the service. The rest read the app's preferences and notifications,
 * click dialog buttons, or act as a phone on the hub.
 */
package net.evrora.EvroRaPlus.karaoke;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.ServerSentEventsTransport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.KaraokeService;

/** What the tests and the start share: the stand-in service, and the app launched as on a device. */
final class Player {
	/**
	 * KaraokeService builds its download link as this value plus "download/", so the value ends in
	 * "/".
	 */
	static final String SERVICE = System.getProperty("service.url");
	/** The preferences MainActivity and SettingActivity keep the pair id (clidacc) in. */
	static final String PLAYER_PREFERENCES = "net.evrora.EvroRaPlus.karaoke_AutoUpdateApk";
	/**
	 * Counts tasks handed to the executor that have not finished yet; settle waits for zero.
	 */
	private static final AtomicInteger TASKS = new AtomicInteger();
	/**
	 * Static, so it outlives a single test until closeLaunched clears it.
	 */
	private static final List<ActivityController<MainActivity>> LAUNCHED = new ArrayList<>();

	/** Starts the stand-in service, offering the APK named by the system property apk as newest. */
	static KaraokeService service(String apk) throws Exception {
		return KaraokeService.start(SERVICE, new File(System.getProperty(apk)));
	}

	/**
	 * Launches MainActivity with the launcher intent on a device with an ANDROID_ID, the user signed
	 * in on the site with the session cookie session, or signed out where it is null.
	 */
	static MainActivity launch(String session) {
		return launched(session).get();
	}

	/** As launch, handing back the controller that takes the activity through its lifecycle. */
	static ActivityController<MainActivity> launched(String session) {
		Application app = RuntimeEnvironment.getApplication();
		giveAndroidId();
		// Cookies are cleared, so an earlier launch's session never carries over into this one.
		CookieManager.getInstance().removeAllCookies(null);
		if (session != null) {
			CookieManager.getInstance().setCookie(SERVICE, "SessionId=" + session);
		}
		// Installed before the activity is built, because tasks started while it is being created
		// must be counted too.
		countTasks();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the activity through create, start and resume, and makes it visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		LAUNCHED.add(controller);
		return controller;
	}

	/** Closes the activities launched, as the system does, which stops their hub connections. */
	static void closeLaunched() {
		for (ActivityController<MainActivity> controller : LAUNCHED) {
			// Skips any activity a test has already destroyed itself, as backTwiceLeaves does.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		LAUNCHED.clear();
	}

	/** The app's AsyncTasks run as they would, on AsyncTask's serial executor, but counted. */
	static void countTasks() {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// A task is counted when it is queued, not when it starts, so a task waiting behind
			// another still keeps settle waiting.
			TASKS.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					// AsyncTask posts onPostExecute to the main looper from inside run, so by the
					// time the count drops the result is already queued.
					task.run();
				} finally {
					TASKS.decrementAndGet();
				}
			});
		});
	}

	/** A device has an ANDROID_ID, which Robolectric leaves empty. */
	static void giveAndroidId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	/** Runs the main looper until the condition holds, failing after 20 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			// The looper runs before the first check, so work already posted is handled even when
			// the condition holds at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Runs the main looper until no background task of the app is left running or queued. */
	static void settle() throws InterruptedException {
		// Both parts are needed: a finished task may still have its result queued, and an idle
		// looper may still have a task running.
		waitFor(() -> TASKS.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Clicks a dialog's button, which the dialog handles on the main looper. */
	static void click(AlertDialog dialog, int button) throws InterruptedException {
		// Settling afterwards also lets any tasks the click starts, such as a download, finish.
		dialog.getButton(button).performClick();
		settle();
	}

	/** A phone on the hub asks the player holding pairId to pair with it. */
	static void phoneRequest(String pairId, String clientId, String deviceName) throws Exception {
		// A connection of its own, separate from the player's, as a phone would have.
		HubConnection phone = new HubConnection(SERVICE);
		HubProxy hub = phone.createHubProxy("PlayerHub");
		// get blocks until the connection is up, so the invoke below has an open event stream to
		// go over.
		phone.start(new ServerSentEventsTransport(phone.getLogger())).get();
		// Returns once the hub has answered, which the service does after pushing pairRequest to
		// the player; the app may not have reacted yet, which is why the tests use waitFor.
		hub.invoke("RequestPair", pairId, clientId, deviceName).get();
		phone.stop();
	}

	static SharedPreferences preferences(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static String pairId() {
		// null when no pair id has ever been stored.
		return preferences(PLAYER_PREFERENCES).getString("clidacc", null);
	}

	static List<Notification> notifications() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
