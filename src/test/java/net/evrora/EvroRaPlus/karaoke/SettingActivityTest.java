/*
 * Tests SettingActivity, where the user chooses whether to accept pair requests and can cancel the
 * current pair, against a KaraokeService restarted for each test. A test either pairs first by
 * launching MainActivity and opens the screen from the notification's content intent, or stores a
 * pair id and opens the screen directly. Save writes acceptPair to settingPlayer and, with the
 * cancel box ticked, sends CancelPair over the hub before it closes the screen. Back closes the
 * screen and posts the notification again.
 */
package net.evrora.EvroRaPlus.karaoke;

import static net.evrora.EvroRaPlus.karaoke.Player.launch;
import static net.evrora.EvroRaPlus.karaoke.Player.notifications;
import static net.evrora.EvroRaPlus.karaoke.Player.pairId;
import static net.evrora.EvroRaPlus.karaoke.Player.preferences;
import static net.evrora.EvroRaPlus.karaoke.Player.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.KaraokeService;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Shown only after a CancelPair has gone out, as the two cancel tests show between them.
	 */
	private static final String SAVED = "Gửi yêu cầu thành công...";
	/**
	 * The same preferences Player.pairId reads, where clidacc is kept.
	 */
	private final SharedPreferences player = preferences(Player.PLAYER_PREFERENCES);
	private KaraokeService service;

	@Before
	public void startService() throws Exception {
		service = Player.service("current.apk");
		// Needed here because these tests may open SettingActivity without launch, which would
		// otherwise do both.
		Player.giveAndroidId();
		Player.countTasks();
	}

	@After
	public void stopService() {
		Player.closeLaunched();
		service.stop();
	}

	private static SettingActivity open(Intent intent) {
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	/** Clicks the screen's Save (0) or Back (1) button. */
	private static void click(SettingActivity settings, int button) {
		((ViewGroup) settings.findViewById(R.id.linecancelpair).getParent()).getChildAt(2 + button).performClick();
	}

	/**
	 * Ticking the box only marks the cancel; nothing is sent until Save is clicked.
	 */
	private static void tickCancelPair(SettingActivity settings) {
		((CheckBox) settings.findViewById(R.id.checkBoxcancelpair)).setChecked(true);
	}

	@Test
	public void saveStoresTheChoiceAndCancelsThePair() throws Exception {
		launch("s7");
		settle();
		String device = service.pairs.keySet().iterator().next();
		String pairId = pairId();
		preferences("settingPlayer").edit().putString("acceptPair", "1").commit();
		// The saved Intent inside the notification's content intent opens the screen exactly as
		// tapping the notification would.
		SettingActivity settings = open(shadowOf(notifications().get(0).contentIntent).getSavedIntent());

		CheckBox accept = settings.findViewById(R.id.checkBoxPlaySetting);
		assertTrue(accept.isChecked());
		// The cancel line shows because a pair id other than "1" is stored.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.linecancelpair).getVisibility());
		accept.setChecked(false);
		tickCancelPair(settings);
		((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The notifications were cleared just above, so the count at the end shows only what the
		// save posts; the slow hub keeps the screen open until the cancel has gone through.
		service.hubDelay = 1000;
		click(settings, 0);
		assertFalse(settings.isFinishing());
		settle();

		assertEquals("0", preferences("settingPlayer").getString("acceptPair", null));
		// CancelPair carries the player id and the pair id it held.
		assertEquals("CancelPair [" + device + ", " + pairId + "]", service.calls.get(service.calls.size() - 1));
		assertTrue(service.pairs.isEmpty());
		assertTrue(ShadowToast.showedToast(SAVED));
		assertEquals("Đã lưu...", ShadowToast.getTextOfLatestToast());
		// Once the pair is cancelled, the stored pair id goes back to "1".
		assertEquals("1", pairId());
		assertTrue(settings.isFinishing());
		// Exactly one notification, posted by the save after all had been cleared.
		assertEquals(1, notifications().size());
	}

	@Test
	public void backClosesAndRepostsTheNotificationAndOfflineCloses() {
		player.edit().putString("clidacc", "1").commit();
		SettingActivity settings = open(null);
		// With the pair id "1" there is no pair to cancel, so the line is hidden.
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.linecancelpair).getVisibility());
		click(settings, 1);
		assertTrue(settings.isFinishing());
		assertEquals(R.layout.notifysetting, notifications().get(0).contentView.getLayoutId());

		Context app = RuntimeEnvironment.getApplication();
		// Offline, the screen finishes as soon as it is created.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(open(null).isFinishing());
	}

	@Test
	public void cancelPairSendsNothingWithoutHubOrPairId() throws Exception {
		player.edit().putString("clidacc", "P5").commit();
		SettingActivity settings = open(null);
		tickCancelPair(settings);
		// Stopped after the screen opened, so only the save runs into a missing hub.
		service.stop();
		click(settings, 0);
		settle();
		assertTrue(ShadowToast.showedToast("Không tìm thấy máy chủ, vui lòng thử lại sau..."));
		// The pair id is kept when the cancel could not be sent.
		assertEquals("P5", pairId());

		service = Player.service("current.apk");
		settings = open(null);
		tickCancelPair(settings);
		// Set after the screen opened: the save reads the pair id when clicked, and "1" leaves
		// nothing to cancel.
		player.edit().putString("clidacc", "1").commit();
		click(settings, 0);
		settle();
		assertTrue(service.calls.isEmpty());
		assertFalse(ShadowToast.showedToast(SAVED));
	}
}
