/*
 * Dismisses the app's notifications when broadcast, as from the close action of the setting
 * notification.
 */
package net.evrora.EvroRaPlus.karaoke;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CancelSetting extends BroadcastReceiver {
	private static int NOTIFICATION_ID = 0xbeef;
    @Override
    public void onReceive(Context context, Intent intent) {     

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, not only the one with the setting ID.
        nm.cancelAll();
    }
}
