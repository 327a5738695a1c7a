package com.quavalio.powerapp.other_okdgg2012;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ShopServer;

/**
 * The host's part, for the tests and the README's start: the device, the shop-server stand-in,
 * the main looper, and launching the activities and services the app starts.
 */
public class Host {

	public static ShopServer server;

	/** Started activities of this app that have been launched, oldest first. */
	public static final List<Activity> launched = new ArrayList<Activity>();

	/** Starts (once per JVM) or resets the shop server and points the JVM's proxy at it; sets up the device. */
	public static ShopServer start() throws IOException {
		if (server == null) {
			server = ShopServer.start(0, "stubs/server/shop.properties");
		} else {
			server.reset();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
		launched.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// a device's WebView sets this up when it is created; Robolectric's does not
		CookieSyncManager.createInstance(app);
		return server;
	}

	/** Points the JVM's http proxy at a closed port: plain HTTP calls fail, HTTPS ones still reach the server. */
	public static void closeHttpProxy() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** Runs the main looper for ms of its time, giving the app's background threads real time too. */
	public static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Runs the looper until the condition holds, for at most ms of looper time. */
	public static boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) {
			run(50);
		}
		return condition.getAsBoolean();
	}

	/** The next intent the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches an intent of this app's activities, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(cls, intent).setup().get();
			launched.add(activity);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs a started service of this app with its intent, as the system would. */
	@SuppressWarnings("unchecked")
	public static Service runService(Intent intent) {
		try {
			Class<Service> cls = (Class<Service>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The launcher's intent for IntroActivity. */
	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), IntroActivity.class.getName());
		return intent;
	}

	/** Launches the app from the launcher and follows it to the main screen past the splash. */
	public static MainActivity startApp(Intent launch) {
		launch(launch);
		MainActivity main = launch(nextStarted());
		runUntil(10000, () -> main.webView != null && shadowOf(main.webView).getLastLoadedUrl() != null
				|| shadowOf(RuntimeEnvironment.getApplication()).getLatestDialog() != null);
		return main;
	}
}
