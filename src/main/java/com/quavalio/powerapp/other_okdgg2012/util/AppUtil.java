package com.quavalio.powerapp.other_okdgg2012.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.quavalio.powerapp.other_okdgg2012.data.HistoryDb;
import com.quavalio.powerapp.other_okdgg2012.data.ShopInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtil {

	public enum LogLevel {
		ERROR, WARN, INFO, DEBUG
	}

	private static final String TAG = "PowerApp";

	public static void log(LogLevel level, String message) {
		log(level, TAG, message);
	}

	public static void log(LogLevel level, String tag, String message) {
		switch (level) {
		case ERROR:
			Log.e(tag, message);
			break;
		case WARN:
			Log.w(tag, message);
			break;
		case INFO:
			Log.i(tag, message);
			break;
		default:
			Log.d(tag, message);
			break;
		}
	}

	/** Runs a script in the page; a leading "javascript:" reads as a label, so it may stay. */
	public static void evaluateScript(WebView webView, String script, ValueCallback<String> callback) {
		webView.evaluateJavascript(script, callback);
	}

	/** Downloads an image; null when there is no URL or it does not load. */
	public static Bitmap loadBitmap(String url) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			log(LogLevel.WARN, "image not loaded : " + url);
			return null;
		}
	}

	/** A pushed address without a scheme gets "http://"; null and empty stay as they are. */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		if (url.length() > 0 && !url.contains("://")) {
			url = "http://" + url;
		}
		return url;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The key the shop server knows this device by. */
	public static String getDeviceKey(Context context) {
		return getDeviceId(context);
	}

	/** The encrypted device id, as the push server registered it. */
	public static String getUuid(Context context) {
		try {
			return Crypto.encrypt(getDeviceId(context), "YOUR_ENCRYPTION_KEY").replace("\n", "");
		} catch (Exception e) {
			return "";
		}
	}

	/** The newest stored push, with the stored login; null when there is none. */
	public static ShopInfo getShopInfo(Context context) {
		HistoryDb db = new HistoryDb(context);
		db.open();
		Cursor cursor = db.queryPage("0");
		ShopInfo info = null;
		if (cursor.moveToFirst()) {
			PrefStore prefStore = new PrefStore(context);
			info = new ShopInfo();
			info.sid = cursor.getString(cursor.getColumnIndex("key"));
			info.linkUrl = cursor.getString(cursor.getColumnIndex("loadurl"));
			info.message = cursor.getString(cursor.getColumnIndex("msg"));
			info.id = prefStore.getString("PREF_LOGIN_ID", "");
			info.password = prefStore.getString("PREF_LOGIN_PASSWORD", "");
		}
		cursor.close();
		db.close();
		return info;
	}

	public static String getUserAgentTag(Context context) {
		return AppManager.getInstance().getSettings().solutionName;
	}

	/** Push needs Google Play services on the device. */
	public static boolean isPushAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Tells the launcher the unread count to show on the app's icon. */
	public static void setBadgeCount(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName launcher = launch == null ? null : launch.getComponent();
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcher == null ? null : launcher.getClassName());
		context.sendBroadcast(intent);
	}
}
