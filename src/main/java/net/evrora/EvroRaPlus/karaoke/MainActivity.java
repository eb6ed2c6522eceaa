/*
 * Hosts a WebView that loads a page from a natively supplied address, then runs background HTTP
 * checks against the server to learn whether this device is paired and whether an update is
 * offered. A successful pairing check opens a SignalR hub connection over server-sent events,
 * registers a device id built from a CRC of ANDROID_ID plus Build.SERIAL, and listens for pair
 * requests that are shown in a dialog or answered automatically depending on the settingPlayer
 * preferences. The static preferences object and its clidacc key are shared by every path and hold
 * the current pairing id, which is reset to "1" whenever pairing is cleared. An offered update
 * leads to a confirm dialog, a download held under a wake lock and an install intent.
 */
package net.evrora.EvroRaPlus.karaoke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.getGPS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.hubs.SubscriptionHandler3;
import com.github.signalr4j.client.transport.ServerSentEventsTransport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the WebView, the SignalR connection and all network tasks; every
 * AsyncTask below is an inner class so it can reach the shared fields and the native string
 * getters.
 */
public class MainActivity extends Activity {
	//Các chuỗi cấu hình lấy từ thư viện native
	private final native String hvn1000();
	/**
	 * All hvn getters return strings from the native library loaded in the static block; the code
	 * below uses them as endpoint URLs, hub and method names, query parameter names, preference
	 * keys, a format pattern, a digest algorithm name and the response values it compares against.
	 */
	private final native String hvn1001();
	private static final native String hvn1002();
	private static final native String hvn1003();
	private static final native String hvn1004();
	private native String hvn1005();
	private native String hvn1006();
	private native String hvn1007();
	private native String hvn1008();
	private native String hvn1009();
	private native String hvn1010();
	private native String hvn1011();
	private native String hvn1012();
	private native String hvn1013();
	private native String hvn1014();
	private native String hvn1015();
	private native String hvn1016();
	private native String hvn1017();
	private native String hvn1018();
	private native String hvn1019();
	private native String hvn1020();
	private native String hvn1021();
	private native String hvn1022();
	private native String hvn1023();
	private native String hvn1024();
	private static native String hvn1025();
	private static native String hvn1026();
	private native String hvn1027();
	private native String hvn1028();
	private native String hvn1029();
	private native String hvn1030();
	private native String hvn1031();
	private native String hvn1032();
	private static native String hvn1033();
	private static native String hvn1034();
	private native String hvn1035();
	private native String hvn1050();
	private native String hvn1051();
	private native String hvn1052();
	private native String hvn1053();
	private native String hvn1054();
	private native String hvn1055();
	private native String hvn1056();
	private native String hvn1057();
	private native String hvn1058();
	private native String hvn1059();
	private native String hvn1060();
	private native String hvn1061();
	private native String hvn1062();
	private native String hvn1063();
	private native String hvn1064();
	private native String hvn1065();
	private native String hvn1066();
	private native String hvn1067();
	private native String hvn1068();
	/**
	 * Address of the page shown in the WebView; getCookie also reads the session cookie for this
	 * same address.
	 */
	private static final native String linkab();

	 /**
	  * Preference key under which a successful download records the name of the update file.
	  */
	 protected final static String UPDATE_FILE = "update_file"; // Khóa preference của tệp cập nhật
	private static final String ANDROID_PACKAGE = "application/vnd.android.package-archive";

	private WebView mWebRTCWebView;
	final Context context = this;
	/**
	 * Set to true once the user answers the update dialog, whichever button is pressed.
	 */
	private boolean checkupdateStatic = false;
	/**
	 * Static so that the static getPerson can assign it; onCreate and getPerson open the same
	 * file, named from the package name plus hvn1003(), so both see the same clidacc and timestamp
	 * values.
	 */
	protected static SharedPreferences preferences;
	private HubProxy mHub;
	/**
	 * Future returned by HubConnection.start; every hub invoke first checks isDone() so calls are
	 * not sent before the connection finishes starting.
	 */
	private SignalRFuture<Void> mSignalRFuture;
	private HubConnection mConnection;
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Fixed id, so each raise_notification call replaces the previous notification instead of
	 * stacking a new one.
	 */
	private static int NOTIFICATION_ID = 0xBEEF;
	private static int appIcon = R.drawable.appicon;
	private String mName;
	private boolean checkreloadwebview = false;
	private CharSequence mTitle;
	/**
	 * Back-press latch: the first press only sets it and warns, any later press exits; it is never
	 * reset to false.
	 */
	private Boolean exit = false;
	public static final int progress_bar_type = 0;
	private ProgressDialog pDialog,mProgressDialog;

	static {
		// Must run before any native getter is called; placing it in the static initializer
		// guarantees the library is loaded when the class is first initialised.
		System.loadLibrary("ndktest");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getGPS.checkGPS(this, "MTMyOA==");

		super.onCreate(savedInstanceState);

		// With no active network the WebView is never created, so mWebRTCWebView stays null and
		// preferences stays unset; every lifecycle method below guards against that.
		if (isNetworkOnline()) {
			setContentView(R.layout.activity_main);
			mWebRTCWebView = findViewById(R.id.fragment_main_webview);
			setUpWebViewDefaults(mWebRTCWebView);
			mWebRTCWebView.getSettings().setAppCacheEnabled(false);
			// The page starts loading and is paused right away; the following onResume in the
			// lifecycle resumes it, so playback begins only once the activity is visible.
			mWebRTCWebView.loadUrl(linkab());
			mWebRTCWebView.onPause();
			mWebRTCWebView.pauseTimers();
			WebSettings settings = mWebRTCWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setBuiltInZoomControls(true);
			settings.setDomStorageEnabled(true);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				settings.setDisplayZoomControls(false);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mWebRTCWebView.setWebContentsDebuggingEnabled(true);
			}

			mWebRTCWebView.setWebViewClient(new WebViewClient()
			{
				// Runs after each page load; the JavaScript plays the first video element on the
				// page, and once the first server check has finished every later page load also
				// re-checks pairing.
				@Override
				public void onPageFinished(WebView view, String url)
				{
					//Tự động phát video đầu tiên trên trang
					view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
					if (checkreloadwebview) new checkserverJsonhvnReload().execute();
				}
			});
			//Lấy biến prefs từ xml lưu
			preferences = context.getSharedPreferences(context.getPackageName() + "_" + hvn1003(), Context.MODE_PRIVATE);
			preferences.edit().putString("clidacc", "1").commit();
			// Both tasks start in parallel: one decides pairing and opens SignalR, the other asks
			// the update endpoint; neither waits for the other.
			new checkserverJsonhvn().execute();
			new checkUpdateTask().execute();

			mWebRTCWebView.setWebChromeClient(new WebChromeClient() {
				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onPermissionRequest(PermissionRequest request) {

				}
			});

			//Poster mặc định cho video
			mWebRTCWebView.setWebChromeClient(new WebChromeClientCustomPoster());
		} else {
			// Sets the content of the Activity
			Intent refresh = new Intent(this, SettingActivity.class);
			refresh.clone();
			// Offline path: shows the layout whose retry button calls ReConnect.
			setContentView(R.layout.testconnect);
		}
	}
	//Xử lý khi mở lại app
	@Override
	protected void onResume() {
		super.onResume();
		// Null when onCreate took the offline path.
		if(mWebRTCWebView!=null)
		{
			mWebRTCWebView.onResume();
			mWebRTCWebView.resumeTimers();
		}
	}
	//Xử lý khi bấm nút home về menu app
	@Override
	protected void onPause() {
		super.onPause();
		if(mWebRTCWebView!=null)
		{
			mWebRTCWebView.onPause();
			mWebRTCWebView.pauseTimers();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mWebRTCWebView!=null)
		{
			// Stops any page load in progress; timers were already paused in onPause.
			mWebRTCWebView.stopLoading();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mWebRTCWebView!=null)
		{
			mWebRTCWebView.destroy();
		}

		// Wrapped in a catch-all because preferences is null if the activity started offline.
		try {
			preferences.edit().putString("clidacc", "1").commit();
			Intent refresh = new Intent(this, SettingActivity.class);
			refresh.clone();
		} catch (Throwable th) {}

		//Xóa bỏ thiết lập Notifycation
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the pairing notification posted by raise_notification, along with any other
		// notification of this app.
		nm.cancelAll();

		//Dừng kết nối SignalR
		try {
			// mConnection is null unless the server confirmed pairing, so the resulting exception
			// is swallowed along with any failure in stopping.
			mConnection.stop();
		} catch (Throwable th) {}

	}

	//Chức năng thử lại kết nối web
	public void ReConnect(View v) {
		Intent refresh = new Intent(this, MainActivity.class);
		startActivity(refresh);
		this.finish();
	}

	private void setUpWebViewDefaults(WebView webView) {
	}

	/**
	 * Sends this device's combined id to the hub method hvn1005() and blocks on get(), so it must
	 * be called from a background thread; only interruption and execution failures are caught.
	 */
	public void sendbd() {
		try {
			String deviceid2 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// hvn1004() is the format pattern applied to the signed CRC value of ANDROID_ID; the
			// same three-part id is rebuilt in getYtPlayer, getPerson and the reload task.
			String CRC32deviceid2 = String.format(hvn1004(), crc32(deviceid2));
			String strSerialNumber = Build.SERIAL;
			String idsumMe = hvn1025() + CRC32deviceid2 + strSerialNumber;//Sumid truyền về server
			mHub.invoke(hvn1005(),idsumMe).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the CRC32 of the platform-default bytes of the string cast to int, so the unsigned
	 * 32-bit value wraps: a checksum of 4294967295 becomes -1, and anything above 2147483647 comes
	 * out negative.
	 */
	private static int crc32(String message) {
		final byte[] bytes = message.getBytes();
		Checksum checksum = new CRC32();
		checksum.update(bytes, 0, bytes.length);
		return (int) checksum.getValue();
	}
	//Lấy cookie từ site webview hoạt động
	private static String getCookie(String siteName, String CookieName) {
		String CookieValue = null;
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(linkab());
		try {
			// If no cookies exist getCookie returns null from the manager, the split throws, the
			// catch swallows it and the method returns null.
			String[] temp = cookies.split(";");
			for (String ar : temp) {
				// A contains test, so a cookie whose name merely includes CookieName also matches,
				// and a later match overwrites an earlier one.
				if (ar.contains(CookieName)) {
					CookieValue = ar.substring(ar.indexOf("=") + 1);//cắt từ dấu = trở đi
				}
			}
		} catch (Throwable th) {}
		return CookieValue;
	}

	//khi nút quay lại được nhấn
	@Override
	public void onBackPressed() {
		// Second press: clears notifications, sends the task to the back and finishes the
		// activity.
		if (exit) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();

			moveTaskToBack(true);
			finish();
		}
		else {
			Toast.makeText(this, "Nhấn lần nữa để thoát...", Toast.LENGTH_SHORT).show();
			exit = true;
		}
	}

	private boolean isNetworkOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts any active network as online, whether or not it can actually reach the server.
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Shows an accept/refuse dialog for an incoming pair request; both buttons call the hub only
	 * after the connection start has completed and all three ids are non-null.
	 */
	private void showDialog(PairDevice pd) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle("YÊU CẦU GHÉP ĐÔI");
		alertDialog.setMessage("Có thiết bị " + pd.getDevicename() +	" yêu cầu ghép đôi...");
		final String srid = pd.getServerid();
		final String clid = pd.getClientid();
		// The local device model is sent to the server as this side's name in both the accept and
		// the refuse call.
		final String name = Build.MODEL;
		alertDialog.setPositiveButton(hvn1053(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if(mSignalRFuture.isDone())
					{
						if(srid != null && clid != null && name != null)
						{
							// The requester's client id replaces clidacc before the accept call is
							// sent, so it stays stored even if the invoke then fails.
							preferences.edit().putString("clidacc", clid).commit();
							// Blocking get() on the UI thread: the dialog click waits until the
							// hub answers or the call fails.
							mHub.invoke(hvn1023(), srid, clid, name).get();
							raise_notification();
							Toast.makeText(context, "Chấp nhận yêu cầu", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						//không thể connect đến server
						Toast.makeText(context, "Không thể kết nối với máy chủ...", Toast.LENGTH_SHORT).show();
					}
				} catch (InterruptedException | ExecutionException e) {
					//không thể connect đến server
					Toast.makeText(context, "Không thể kết nối với máy chủ...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		alertDialog.setNegativeButton(hvn1054(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if(mSignalRFuture.isDone())
					{
						if(srid != null && clid != null && name != null)
						{
							mHub.invoke(hvn1024(), srid, clid, name).get();
						}
						Toast.makeText(context, "Hủy bỏ yêu cầu", Toast.LENGTH_SHORT).show();
					}
					else
					{
						//không thể connect đến server
						Toast.makeText(context, "Không thể kết nối với máy chủ...", Toast.LENGTH_SHORT).show();
					}
				} catch (InterruptedException | ExecutionException e) {
					//không thể connect đến server
					Toast.makeText(context, "Không thể kết nối với máy chủ...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Turns off HTTP keep-alive only below Froyo; on newer releases it does nothing.
	 */
	private static void disableConnectionReuseIfNecessary() {
		// HTTP connection reuse which was buggy pre-froyo
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	@SuppressWarnings("resource")
	private static String getResponseText(InputStream inStream) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty stream yields "".
		Scanner scanner = new Scanner(inStream).useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	/**
	 * Gathers the fields the pairing endpoint needs: combined device id, model name, the session
	 * cookie from linkab() named by hvn1026(), and the versionName; versionName stays unset if the
	 * package lookup fails.
	 */
	private static ytPlayer getYtPlayer(Context mcontext) {
		ytPlayer ytClient = new ytPlayer();
				String strSerialNumber = Build.SERIAL;
				String deviceid2 = Settings.Secure.getString(mcontext.getContentResolver(),  Settings.Secure.ANDROID_ID);
				String CRC32deviceid2 = String.format(hvn1004(),crc32(deviceid2));
				String idsumMe = hvn1025() + CRC32deviceid2 + strSerialNumber;//Sumid truyền về server
				ytClient.setDeviceid(idsumMe);
				//Lấy APP model
				ApplicationInfo appinfo = mcontext.getApplicationInfo();
				PackageManager pm = mcontext.getPackageManager();
				String pkname = mcontext.getPackageName();
				int flags = PackageManager.GET_PERMISSIONS;
				//Set name Device
				ytClient.setDevicename(Build.MODEL);
				//Set session id of user
				ytClient.setSessionid(getCookie(linkab(), hvn1026()));//lấy tên cookie
				//Set version of app
				try {
					PackageInfo packageInfo = pm.getPackageInfo(pkname, flags);
					String ver = packageInfo.versionName;
					ytClient.setAppversion(ver);
				} catch (PackageManager.NameNotFoundException e) {
				}
				return ytClient;
	}

	/**
	 * Gathers the fields the update endpoint needs: package name, combined device id, versionCode
	 * as a string and, only when the installed APK changed, its file digest.
	 */
	private static Person getPerson(Context mcontext) {
		//Nhận diện máy khách
		Person newPerson = new Person();
		newPerson.setPkgname(mcontext.getPackageName());
		String strSerialNumber = Build.SERIAL;
		String deviceid2 = Settings.Secure.getString(mcontext.getContentResolver(),  Settings.Secure.ANDROID_ID);
		String CRC32deviceid2 = String.format(hvn1004(),crc32(deviceid2));
		String idsumMe = hvn1025() + CRC32deviceid2 + strSerialNumber;//Sumid truyền về server
		newPerson.setId(idsumMe);

		// Get preferences
		preferences = mcontext.getSharedPreferences(mcontext.getPackageName() + "_" + hvn1003(),
				Context.MODE_PRIVATE);

		ApplicationInfo appinfo = mcontext.getApplicationInfo();
		PackageManager pm = mcontext.getPackageManager();
		String pkname = mcontext.getPackageName();
		int flags = PackageManager.GET_PERMISSIONS;

		try {
			PackageInfo packageInfo = pm.getPackageInfo(pkname, flags);
			String ver = packageInfo.versionCode+"";
			newPerson.setVersion(ver);
		} catch (PackageManager.NameNotFoundException e) {
		}
		//Chỉ tính md5 khi gói cài đặt mới hơn lần lưu trước
		String sourceFilePath = appinfo.sourceDir;
		File file = new File(sourceFilePath);
		long apkLastModified = file.lastModified();
		long apkMD5LastModified = preferences.getLong(hvn1002(), 0);
		// The APK's modification time is compared with the timestamp stored under hvn1002(); 0 is
		// the default, so the first run always computes the digest, and an unchanged APK skips
		// hashing the whole file.
		if (apkLastModified > apkMD5LastModified) {
			newPerson.setMd5(MD5Hexs(appinfo.sourceDir));
		}
		return newPerson;
	}

	/**
	 * Streams the file through the digest named by hvn1033() in 8192-byte chunks and returns
	 * lowercase hex; any failure, including a missing file or unknown algorithm, returns hvn1034()
	 * instead.
	 */
	private static String MD5Hexs(String filename) {
		try {
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);

			byte[] buf = new byte[8192];
			MessageDigest md = MessageDigest.getInstance(hvn1033());

			int length;
			while ( (length = bis.read(buf)) != -1) {
				md.update(buf, 0, length);
			}
			bis.close();

			byte[] bb = md.digest();
			StringBuffer re = new StringBuffer();

			for (int i = 0; i < bb.length; i++) {
				// Adding 0x100 forces three hex digits so substring(1, 3) always keeps two: byte
				// 0x0A gives 0x10A, "10a", then "0a".
				re.append(Integer.toHexString(0x100 + (bb[i] & 0xff)).substring(1, 3));
			}

			return re.toString();
		} catch (Exception e) {
			return hvn1034();
		}
	}

	/**
	 * First pairing check: posts device fields to hvn1010(), and on a matching reply stores the
	 * pair id, opens the SignalR hub and registers the device; on any failure it clears pairing
	 * and retries.
	 */
	private class checkserverJsonhvn extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected String doInBackground(Void... voids) {
			long ms = System.currentTimeMillis();
			disableConnectionReuseIfNecessary();
			InputStream in;
			HttpURLConnection connection = null;
			String result = null;
			try {
				ytPlayer ytClient = getYtPlayer(context);
				// No session cookie yet means the page has not signed in, so the task returns null
				// and onPostExecute treats it like a network failure.
				if(ytClient.getSessionid() == null)
				{
					return result;
				}
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter(hvn1006(), ytClient.getDeviceid())
						.appendQueryParameter(hvn1007(), ytClient.getDevicename())
						.appendQueryParameter(hvn1008(), ytClient.getSessionid())
						.appendQueryParameter(hvn1009(), ytClient.getAppversion());
				// The same encoded query string is appended to the URL and also written as the
				// request body.
				String postParameters = builder.build().getEncodedQuery();

				URL url = new URL(hvn1010()+postParameters);
				connection = (HttpURLConnection)url.openConnection();

				connection.setConnectTimeout(13000);//Set thời gian chờ kết nối
				connection.setReadTimeout(13000);//Set thời gian chờ đọc phản  hồi
				connection.setRequestMethod(hvn1011());
				connection.setRequestProperty(hvn1012(), hvn1013());
				connection.setRequestProperty(hvn1014(), hvn1015());
				connection.setDoInput(true);
				// setDoOutput must be set before getOutputStream, otherwise writing the body
				// throws.
				connection.setDoOutput(true);

				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(postParameters);
				out.close();

				connection.connect();

				in = new BufferedInputStream(connection.getInputStream());

				result = getResponseText(in);
				in.close();
				connection.disconnect();
			} catch (MalformedURLException e) {
				// All connection failures return null, which onPostExecute turns into a retry.
				return null;//Không kết nối được máy chủ
			} catch (SocketTimeoutException e) {
				return null;//Không kết nối được máy chủ
			} catch (IOException e) {
				return null;//Không kết nối được máy chủ
			} finally {
				long duration = System.currentTimeMillis() - ms;
				if (connection != null) connection.disconnect();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String message) {
			// hvn1016() stays as the request value when parsing fails, so a malformed reply falls
			// through without opening the hub.
			String requestJS = hvn1016(); // Yêu cầu mặc định khi ko kết nối đc máy chủ
			String devicenameJS = "";
			String pairidJS = "";
			String extraJS2="";
			// From here on each page that finishes loading in the WebView starts
			// checkserverJsonhvnReload.
			checkreloadwebview = true;
			if (message != null) {
				try {
					JSONObject jsonResponse = new JSONObject(message);
					requestJS  = jsonResponse.optString(hvn1018());
					devicenameJS  = jsonResponse.optString(hvn1019());
					pairidJS  = jsonResponse.optString(hvn1020());
					extraJS2  = jsonResponse.optString(hvn1021());
				} catch (JSONException e) {
					Toast.makeText(context, "Không tìm thấy máy chủ, không thể ghép đôi...", Toast.LENGTH_SHORT).show();
				}

				// Only the hvn1017() reply opens the hub; any other value leaves clidacc at "1" as
				// set in onCreate.
				if (requestJS.equals(hvn1017())) {
					preferences.edit().putString("clidacc", pairidJS).commit();

					String strSignUrl = hvn1000();
					String strHubName = hvn1001();
					HubConnection connection = new HubConnection(strSignUrl);
					mConnection = connection;
					//Tạo thông báo
					raise_notification();
					mHub = connection.createHubProxy(strHubName);
					mSignalRFuture = connection
							.start(new ServerSentEventsTransport(connection.getLogger()));
					// Subscribes before waiting for the connection, so no pair request is missed;
					// each event carries server id, client id and device name as strings.
					mHub.on(hvn1022(), new SubscriptionHandler3<String, String, String>() {
						@Override
						public void run(String serverid, String clientid, String devicename) {
							// The hub callback does not run on the UI thread, so the request is
							// packed into a PairDevice in the background and the dialog or reply
							// happens in onPostExecute on the UI thread.
							new AsyncTask<String, Void, PairDevice>()
							{
								@Override
								protected PairDevice doInBackground(String... params) {
									PairDevice pd = new PairDevice();
									pd.setServerid(params[0]);
									pd.setClientid(params[1]);
									pd.setDevicename(params[2]);
									return pd;
								}
								@Override
								protected void onPostExecute(PairDevice c) {
									super.onPostExecute(c);
									//Lấy bộ nhớ setting từ xml
									SharedPreferences prefs = getSharedPreferences("settingPlayer",MODE_PRIVATE); // key xml
									String restoredText = prefs.getString("text", null);
									String accepttoconnect = prefs.getString("acceptPair", "0");

									// acceptPair defaults to "0"; only the value hvn1051() shows
									// the dialog, anything else answers the request at once
									// through hvn1052().
									if(accepttoconnect.equals(hvn1051()))
									{
										showDialog(c);
									}
									else
									{
										//Không ghép đôi nếu trong settings ko có giá trị chấp nhận acceptPair
										//Đảm bảo tính đồng bộ hóa ở máy chủ
										try {
											if(mSignalRFuture.isDone())
											{
												if(c.getServerid() != null && c.getClientid() != null && accepttoconnect != null)
												{
													// Blocking get() here runs on the UI thread, inside
													// onPostExecute.
													mHub.invoke(hvn1052(), c.getServerid(), c.getClientid()).get();
												}
											}
											else
											{
												//không thể connect đến server
												Toast.makeText(context, "Không thể kết nối với máy chủ...", Toast.LENGTH_SHORT).show();
											}
										} catch (InterruptedException | ExecutionException e) {
											//không thể connect đến server
											Toast.makeText(context, "Không thể kết nối với máy chủ...", Toast.LENGTH_SHORT).show();
										}

									}

								}
							}.execute(serverid, clientid, devicename);
						}
					}, String.class, String.class, String.class);

					//Chờ kết nối và đăng ký thiết bị ngoài luồng giao diện
					new AsyncTask<Void, Void, Boolean>() {
						// Waits for the connection start off the UI thread and then sends the
						// device id through sendbd.
						@Override
						protected Boolean doInBackground(Void... voids) {
							try {
								//Kết nối thất bại ngay khi bắt đầu thì không còn gì để chờ
								if (connection.getState() != ConnectionState.Disconnected) mSignalRFuture.get();
								// If the future is still pending after that, the task reports
								// false and a failure toast is shown; interruption or execution
								// failure is only logged and still returns true.
								if(mSignalRFuture.isDone())
								{
									sendbd();
								}
								else
								{
									return false;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
							return true;
						}
						@Override
						protected void onPostExecute(Boolean sent) {
							if (!sent) Toast.makeText(context, "Không thể gửi dữ liệu máy chủ...", Toast.LENGTH_SHORT).show();
						}
					}.execute();
				}
			} else {
				//Nếu không lấy được json từ server về thì ghép đôi xóa
				preferences.edit().putString("clidacc", "1").commit();
				//Thử lại nếu vẫn còn mạng
				if(isNetworkOnline())
				{
					new checkserverJsonhvn().execute();
				}
				else
				{
					// Offline: replaces the WebView screen with the retry layout.
					setContentView(R.layout.testconnect);
				}
			}
		}
	}

	/**
	 * Repeats the pairing request after later page loads, without creating a new hub; it reuses
	 * the connection opened by checkserverJsonhvn if that has finished starting.
	 */
	private class checkserverJsonhvnReload extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected String doInBackground(Void... voids) {
			long ms = System.currentTimeMillis();
			disableConnectionReuseIfNecessary();
			InputStream in;
			HttpURLConnection connection = null;
			String result = null;
			try {
				ytPlayer ytClient = getYtPlayer(context);
				if(ytClient.getSessionid() == null)
				{
					return result;
				}

				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter(hvn1006(), ytClient.getDeviceid())
						.appendQueryParameter(hvn1007(), ytClient.getDevicename())
						.appendQueryParameter(hvn1008(), ytClient.getSessionid())
						.appendQueryParameter(hvn1009(), ytClient.getAppversion());
				String postParameters = builder.build().getEncodedQuery();

				URL url = new URL(hvn1010()+postParameters);
				connection = (HttpURLConnection)url.openConnection();

				connection.setConnectTimeout(13000);//Set thời gian chờ kết nối
				connection.setReadTimeout(13000);//Set thời gian chờ đọc phản  hồi
				connection.setRequestMethod(hvn1011());
				connection.setRequestProperty(hvn1012(), hvn1013());
				connection.setRequestProperty(hvn1014(), hvn1015());
				connection.setDoInput(true);
				connection.setDoOutput(true);

				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(postParameters);
				out.close();

				connection.connect();

				in = new BufferedInputStream(connection.getInputStream());

				result = getResponseText(in);
				in.close();
				connection.disconnect();
			} catch (MalformedURLException e) {
				return null;//Không kết nối được máy chủ
			} catch (SocketTimeoutException e) {
				return null;//Không kết nối được máy chủ
			} catch (IOException e) {
				return null;//Không kết nối được máy chủ
			} finally {
				long duration = System.currentTimeMillis() - ms;
				if (connection != null) connection.disconnect();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String message) {
			String requestJS = hvn1016(); // Yêu cầu mặc định khi ko kết nối đc máy chủ
			String devicenameJS;
			String pairidJS;
			String extraJS2;
			if (message != null) {
				try {
					JSONObject jsonResponse = new JSONObject(message);
					requestJS  = jsonResponse.optString(hvn1018());
					devicenameJS  = jsonResponse.optString(hvn1019());
					pairidJS  = jsonResponse.optString(hvn1020());
					extraJS2  = jsonResponse.optString(hvn1021());

					// A matching reply stores the pair id and, off the UI thread, resends the
					// device id and reports it with the stored clidacc through hvn1050(); both hub
					// calls are skipped if no connection was ever started.
					if (requestJS.equals(hvn1017())) {
						preferences.edit().putString("clidacc", pairidJS).commit();
						//Gửi lên máy chủ ngoài luồng giao diện
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... voids) {
								if(mSignalRFuture != null && mSignalRFuture.isDone())
								{
									sendbd();
								}
								String deviceid2 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
								String CRC32deviceid2 = String.format(hvn1004(), crc32(deviceid2));
										String strSerialNumber = Build.SERIAL;
										String idsumMe = hvn1025() + CRC32deviceid2 + strSerialNumber;//Sumid truyền về server
										try {
											// Reads the clidacc value just committed above, so the
											// pair id sent is the one from this reply.
											String clidacc = preferences.getString("clidacc", "");
											if(mSignalRFuture != null && mSignalRFuture.isDone() &&  clidacc!= null)
											{
												mHub.invoke(hvn1050(), idsumMe, clidacc).get();
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										} catch (ExecutionException e) {
											e.printStackTrace();
										}
								return null;
							}
						}.execute();
					}
					else
					{
						//xóa bỏ id ghep doi
						preferences.edit().putString("clidacc", "1").commit();
					}
				} catch (JSONException e) {
					Toast.makeText(context, "Không tìm thấy máy chủ, không thể ghép đôi...", Toast.LENGTH_SHORT).show();
				}
			} else {
				//Thử lại nếu vẫn còn mạng
				if(isNetworkOnline())
				{
					// Same unbounded retry as the first check while a network stays active.
					new checkserverJsonhvnReload().execute();
				}
				else
				{
					Intent refresh = new Intent(context, SettingActivity.class);
					refresh.clone();
					setContentView(R.layout.testconnect);
				}
			}
		}
	}

	/**
	 * Posts package name, versionCode and APK digest to hvn1058() and returns the reply's status
	 * and link only when the status equals hvn1062(), ignoring case; otherwise it returns null and
	 * nothing is shown.
	 */
	private class checkUpdateTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * Allocated with each task instance but never filled; the result array is built inside
		 * doInBackground.
		 */
		final String[] addressArray = new String[2];
		@Override
		protected String[] doInBackground(Void... voids) {
			long ms = System.currentTimeMillis();
			disableConnectionReuseIfNecessary();
			InputStream in;
			HttpURLConnection connection = null;
			String result = null;
			String[] specObj = null;
			boolean cont = false;
			try {
				//Tạo product từ app đang có
				Person person = getPerson(context);

				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter(hvn1055(), person.getPkgname())
						.appendQueryParameter(hvn1056(), person.getVersion())
						.appendQueryParameter(hvn1057(), person.getMd5());
				String postParameters = builder.build().getEncodedQuery();
				URL url = new URL(hvn1058()+postParameters);
				connection = (HttpURLConnection)url.openConnection();

				connection.setConnectTimeout(13000);//Set thời gian chờ kết nối
				connection.setReadTimeout(13000);//Set thời gian chờ đọc phản  hồi
				connection.setRequestMethod(hvn1011());
				connection.setRequestProperty(hvn1012(), hvn1013());
				connection.setRequestProperty(hvn1014(), hvn1015());
				connection.setDoInput(true);
				connection.setDoOutput(true);

				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(postParameters);
				out.close();

				connection.connect();

				in = new BufferedInputStream(connection.getInputStream());

				result = getResponseText(in);
				// Index 0 holds the update status and index 1 the download URL later passed to
				// DownloadTask.
				specObj = new String[2];
				in.close();
				connection.disconnect();
				//Lấy file json xem có cập nhật ko
				String updateJS_1 = hvn1059(); // Trạng thái mặc định khi ko đọc được phản hồi
				String updateJS_2 = "";

				if (result != "") {
					try {
						JSONObject jsonResponse = new JSONObject(result);
						updateJS_1  = jsonResponse.optString(hvn1060());
						updateJS_2  = jsonResponse.optString(hvn1061());
					} catch (JSONException e) {	}
				}
				specObj[0] = updateJS_1;
				specObj[1] = updateJS_2;
				cont = (updateJS_1.equalsIgnoreCase(hvn1062()));
			} catch (MalformedURLException e) {
				return null;//Không kết nối được máy chủ
			} catch (SocketTimeoutException e) {
				return null;//Không kết nối được máy chủ
			} catch (IOException e) {
				return null;//Không kết nối được máy chủ
			}  finally {
				long duration = System.currentTimeMillis() - ms;
				if (connection != null) connection.disconnect();
			}
			return cont ? specObj : null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String[] c) {
			if (c != null) {
				if(c[0].equalsIgnoreCase(hvn1062()))
				{
					showDialogUpdate(c);
				}
				else
				{
					//Không có gói cập nhật trên website
					Toast.makeText(context, c[0], Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Asks whether to install the update; ulink[1] is the download URL from the update reply.
	 */
	private void showDialogUpdate(String[] ulink) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		// Setting Dialog Title
		alertDialog.setTitle("Phiên bản ứng dụng mới...");
		// Setting Dialog Message
		alertDialog.setMessage("Đã có phiên bản ứng dụng mới, bạn có muốn cập nhật?");
		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton("Cập nhật ngay",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putString("ispairdevice", hvn1063()).commit();
						// The progress dialog must be built before execute, because
						// DownloadTask.onPreExecute calls mProgressDialog.show() and would hit a
						// null field otherwise.
						mProgressDialog = new ProgressDialog(MainActivity.this);
						mProgressDialog.setMessage("Đang tải...");
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setCancelable(false);
						// execute this when the downloader must be fired
						final DownloadTask downloadTask = new DownloadTask(MainActivity.this);
						downloadTask.execute(ulink[1]);
						mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								downloadTask.cancel(true); //cancel the task
							}
						});
						//Lưu lựa chọn cập nhật
						final SharedPreferences settings = context.getSharedPreferences("UpdateCheck", Context.MODE_PRIVATE);
						final SharedPreferences.Editor edit = settings.edit();
						// clear() removes every other key in UpdateCheck, so CanUpdate is the only
						// value that file holds after either answer.
						edit.clear();
						edit.putString("CanUpdate","true");
						edit.commit();
						checkupdateStatic = true;
						Toast.makeText(context, "Đang cập nhật...", Toast.LENGTH_SHORT).show();
					}
				});
		// Setting Negative "NO" Button
		alertDialog.setNegativeButton("Để sau",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putString("ispairdevice", hvn1063()).commit();
						//Lưu lựa chọn cập nhật
						final SharedPreferences settings = context.getSharedPreferences("UpdateCheck", Context.MODE_PRIVATE);
						final SharedPreferences.Editor edit = settings.edit();
						edit.clear();
						edit.putString("CanUpdate","false");
						edit.commit();
						checkupdateStatic = true;
						Toast.makeText(context, "Ứng dụng chưa được cập nhật", Toast.LENGTH_SHORT).show();
					}
				});
		// Showing Alert Message
		alertDialog.show();
	}
	//Tải về ứng dụng APK
	// Hiển thị quá trình tải và cập nhật khi có bản cập nhật
	private class DownloadTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private PowerManager.WakeLock mWakeLock;
		public DownloadTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running if the screen turns off during the
			// download; it is released in onPostExecute.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to false
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				// The target file name comes from hvn1064(), appended directly to the Downloads
				// path.
				output = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + hvn1064());

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				// Any exception becomes its toString text, which onPostExecute shows in the
				// failure toast.
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			mProgressDialog.dismiss();
			if (result != null) {
				Toast.makeText(context, "Tải gói cập nhật thất bại: " + result,
						Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(context, "Tải gói cập nhật thành công", Toast.LENGTH_SHORT).show();
				//Lưu lại gói cập nhập
				preferences.edit().putString(UPDATE_FILE, hvn1065()).commit();
				//Lưu lại md5 gói đã tải và currentTimeMillis để biết ngày update
				String update_file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/hatvoinhauplayer.apk";
				// The digest and timestamp are read from a fixed file name in Downloads, under
				// keys hvn1066() and hvn1067().
				preferences.edit().putString(hvn1066(), MD5Hexs(update_file_path)).commit();
				preferences.edit().putLong(hvn1067(), System.currentTimeMillis()).commit();
				File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/hatvoinhauplayer.apk");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), hvn1068());
				startActivity(intent);
			}
		}
	}
	//Thiết lập thông báo
	protected void raise_notification() {
		Intent deleteIntent = new Intent(this, CancelSetting.class);
		// FLAG_UPDATE_CURRENT keeps a single broadcast PendingIntent for request code 0 and
		// refreshes its extras on each call.
		PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent notificationIntent = new Intent(context,SettingActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.notifysetting);
		Resources res = context.getResources();

		// use the v4 support library NotificationCompat.Builder
		// then call getNotification()
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(appIcon)
				.setLargeIcon(BitmapFactory.decodeResource(res, appIcon))
				.setTicker("SettingPlayer")
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle("Thiết lập")
				.setContentText("Nhấn để thiết lập trình phát")
				.setOngoing(true)
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Đóng", pendingIntentCancel);
		Notification n = builder.getNotification();
		//Remote View
		n.contentView = notificationView;
		Intent switchIntent = new Intent(this, CancelSetting.class);
		PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this, 0, switchIntent, 0);

		// The fixed NOTIFICATION_ID replaces any earlier notification; onDestroy and the back
		// button remove it with cancelAll.
		nm.notify(NOTIFICATION_ID, n);

	}

	//Poster mặc định cho video trong WebView
	private class WebChromeClientCustomPoster extends WebChromeClient {
		@Override
		public Bitmap getDefaultVideoPoster() {
			// Returns a new 10x10 ARGB_8888 bitmap on every call instead of the WebView's default
			// poster graphic.
			return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		}
	}
}
