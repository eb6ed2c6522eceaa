/*
 * Runs the app once against a local KaraokeService offering update.apk, so the update offer
 * appears, then prints the loaded page, any dialog, the last toast, each notification's title and
 * text, the pair id and the hub calls. It asserts nothing, so the printed lines are its only
 * result, and the service is stopped in finally even if the launch throws.
 */
package net.evrora.EvroRaPlus.karaoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KaraokeService;

/**
 * The start (README): the stand-in service from stubs/ runs, offering a newer build; MainActivity
 * is launched with the launcher intent for a user signed in on the site, and what the screen shows
 * is printed. The test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {
	@Test
	public void start() throws Exception {
		KaraokeService service = Player.service("update.apk");
		try {
			// A non-empty session makes the pairing check answer with a pair id.
			MainActivity activity = Player.launch("start");
			Player.settle();
			WebView web = activity.findViewById(R.id.fragment_main_webview);
			System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// null when no dialog was shown.
			if (dialog != null) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			for (Notification notification : Player.notifications()) {
				System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			System.out.println("Pair id: " + Player.pairId() + "; hub calls: " + service.calls);
		} finally {
			service.stop();
		}
	}
}
