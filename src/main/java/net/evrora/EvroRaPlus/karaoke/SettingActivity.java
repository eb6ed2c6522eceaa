/*
 * Settings screen for the player: it stores a pairing-acceptance flag and can send a cancel-pair
 * request to a SignalR hub. onCreate reads two preference files to set up the checkboxes;
 * SaveSettingPlayer writes the flag, then runs a background task that connects, sends the request
 * if one is still pending, and closes the screen. Leaving the screen either way posts a
 * notification that reopens it. Hub address, hub and method names, and the ID format come from the
 * native library loaded in the static block.
 */
package net.evrora.EvroRaPlus.karaoke;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.ServerSentEventsTransport;

public class SettingActivity extends Activity {

	private final Context context = this;

	/**
	 * Static and assigned only in onCreate; the background task in SaveSettingPlayer reads and
	 * writes it, so onCreate must have run first.
	 */
	protected static SharedPreferences preferences;
	private native String hvn1069();
	private native String hvn1070();
	private native String hvn1071();
	private native String hvn1072();
	private native String hvn1073();
	private native String hvn1074();
	static {
		System.loadLibrary("ndktest");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no active network the screen closes at once and nothing is set up.
		if (isNetworkOnline()) {
		setContentView(R.layout.activity_setting);
		CheckBox cb = findViewById(R.id.checkBoxPlaySetting);
		String packageName = context.getPackageName();
		preferences = context.getSharedPreferences(packageName+"_AutoUpdateApk", Context.MODE_PRIVATE);
		final String clidt = preferences.getString("clidacc","");
		// The cancel-pair row is hidden when clidacc is empty or "1"; the task below writes "1"
		// after a request succeeds, so the next visit hides it.
		if(clidt.equals("1") || clidt.equals("") || clidt==null){
			CheckBox cp = findViewById(R.id.checkBoxcancelpair);
			cp.setVisibility(View.INVISIBLE);
			LinearLayout idlinecancelpair = findViewById(R.id.linecancelpair);
			idlinecancelpair.setVisibility(View.INVISIBLE);
		}else{
			CheckBox cp = findViewById(R.id.checkBoxcancelpair);
			cp.setVisibility(View.VISIBLE);
			LinearLayout idlinecancelpair = findViewById(R.id.linecancelpair);
			idlinecancelpair.setVisibility(View.VISIBLE);
			
		}
		SharedPreferences settings = getSharedPreferences("settingPlayer", Context.MODE_PRIVATE);
		String name = settings.getString("acceptPair", "0");
		// The checkbox starts ticked only when the stored flag equals the native string; with no
		// stored value the default "0" is compared.
		if (name.equals(hvn1069()))
			cb.setChecked(true);
		
		}else{
			 finish();
		}
	}

	private HubProxy mHub;
	private SignalRFuture<Void> mSignalRFuture;

	public void SaveSettingPlayer(View view) {

		SharedPreferences settings = context.getSharedPreferences("settingPlayer", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		CheckBox cb = findViewById(R.id.checkBoxPlaySetting);
		if (cb.isChecked()) {
			edit.putString("acceptPair", "1");
		} else {
			edit.putString("acceptPair", "0");
		}
		// commit writes synchronously, so the flag is on disk before the task starts.
		edit.commit();
		CheckBox cp = findViewById(R.id.checkBoxcancelpair);
		// Read on the UI thread and captured, since the background thread must not touch views.
		final boolean cancelPair = cp.isChecked();
		// The hub is reached off the main thread; the screen closes once the request is done.
		new AsyncTask<Void, String, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				if (cancelPair) {			
					final String strSignUrl = hvn1070();
					HubConnection connection = null;
					try {
						connection = new HubConnection(strSignUrl);
						final String strHubName = hvn1071();
						mHub = connection.createHubProxy(strHubName);
						mSignalRFuture = connection.start(new ServerSentEventsTransport(connection.getLogger()));
						try {
							// This blocks until the connection starts or fails. Failures are only logged,
							// so isDone below decides what happens next. A start that failed at once has
							// left the connection disconnected, with nothing to wait for.
							if (connection.getState() != ConnectionState.Disconnected) mSignalRFuture.get();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
						if (mSignalRFuture.isDone()) {
							final String clid = preferences.getString("clidacc", "");
							// crc32 can return a negative int, which the native format string then
							// renders.
							final String CRC32deviceid2 = String.format(hvn1072(), crc32(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
							final String strSerialNumber = Build.SERIAL;
							final String idsumMe = hvn1073() + CRC32deviceid2 + strSerialNumber;
							// Skipped when clid is already "1", so a request already sent is not
							// repeated.
							if(idsumMe!=null && clid!=null && !clid.equals("1")){
							// get blocks until the hub answers; a failed call ends in the
							// ExecutionException handler, which shows the server-not-found toast
							// and skips the "1" write.
							mHub.invoke(hvn1074(), idsumMe,clid).get();
							publishProgress("Gửi yêu cầu thành công...");
							preferences.edit().putString("clidacc", "1").commit();
							}
						} else {
							publishProgress("Không tìm thấy máy chủ, vui lòng thử lại sau...");		
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
						publishProgress("Không tìm thấy máy chủ, vui lòng thử lại sau...");
					} finally {
						// Runs on every path once the connection exists, so it is stopped on
						// success and failure alike.
						if (connection != null) connection.stop();
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... message) {
				// Runs on the UI thread, showing the first message passed to publishProgress.
				Toast.makeText(context, message[0], Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs whether or not a request was sent or succeeded.
				Toast.makeText(context, "Đã lưu...", Toast.LENGTH_SHORT).show();
				finish();
				raise_notification();
			}
		}.execute();
	}
	private static int NOTIFICATION_ID = 0xbeef;

	private static int appIcon = R.drawable.appicon;

	/**
	 * Posts the setting notification under a fixed ID, so a later call replaces the earlier one.
	 * Tapping it reopens this screen; its close action broadcasts to CancelSetting.
	 */
	protected void raise_notification() {
		Intent deleteIntent = new Intent(this, CancelSetting.class);
		PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent notificationIntent = new Intent(context, SettingActivity.class);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 and makes a new
		// one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notifysetting);

		Resources res = context.getResources();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent).setSmallIcon(appIcon).setLargeIcon(BitmapFactory.decodeResource(res, appIcon)).setTicker("SettingPlayer").setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle("Thiết lập").setContentText("Nhấn để thiết lập trình phát").setOngoing(true)
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Đóng", pendingIntentCancel);
		Notification n = builder.getNotification();

		// The built layout is replaced by the notifysetting layout.
		n.contentView = notificationView;
			Intent switchIntent = new Intent(this, CancelSetting.class);
			PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, 0);

		nm.notify(NOTIFICATION_ID, n);
	}
	  /**
	   * Checksums the string's bytes in the platform's default charset; the cast keeps the low 32
	   * bits as a signed int, so getValue 0xFFFFFFFF becomes -1.
	   */
	  private static int crc32(String message) {
			  byte bytes[] = message.getBytes();
			  Checksum checksum = new CRC32();
			  checksum.update(bytes,0,bytes.length);
			  return (int)checksum.getValue();
			}
	/**
	 * The back button closes the screen without saving, yet still posts the notification.
	 */
	public void backhomeplayersetting(View view) {
		finish();
		raise_notification();
	}
	private boolean isNetworkOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);		
		// True when any network is active; this does not check that the hub can be reached.
		return (cm.getActiveNetworkInfo()!=null);
	}
}
