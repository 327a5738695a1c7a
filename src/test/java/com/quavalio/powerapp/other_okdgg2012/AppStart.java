/*
 * Drives the app from a launcher start the way a user and the system would, printing each
 * observable event with the "[app]" prefix. start() launches IntroActivity, and then follow()
 * advances the main looper while watch() does the following: it launches this app's started
 * activities, runs started services, answers the push consent popup, and reports new dialogs,
 * toasts, notifications, finishing activities and WebView loads. The counters and maps remember
 * what has already been reported, so each event prints once. An optional push is handed to
 * MyFirebaseMessagingService after the first follow, and its newest notification is tapped.
 */
package com.quavalio.powerapp.other_okdgg2012;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.LoadingDialog;
import com.quavalio.powerapp.other_okdgg2012.util.PopupDialog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: launches IntroActivity as the launcher does, with the shop-server stand-in
 * running, and prints what the app does. -Dlink=URL hands it a direct_link; -Dconsent=N declines
 * the push consent popup (a user's tap); -Dpush="key;title;message;load_url" has the push host
 * deliver a push once the main page is up, and taps its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * Last URL printed for each WebView, keyed by instance, so a line prints only when a view's
	 * URL changes.
	 */
	private final Map<WebView, String> urls = new IdentityHashMap<WebView, String>();
	/**
	 * Activities whose finishing has already been printed.
	 */
	private final Map<Activity, Boolean> finished = new IdentityHashMap<Activity, Boolean>();
	/**
	 * Counts of dialogs, toasts and notifications already reported; watch() resumes from these
	 * indexes so only newer entries print.
	 */
	private int dialogs;
	private int toasts;
	private int notifications;
	/**
	 * Looper time in ms since the last printed line; say() resets it and follow() stops once it
	 * reaches 6000.
	 */
	private long quiet;

	@Test
	public void start() throws Exception {
		Host.start();
		say("shop-server stand-in on 127.0.0.1:" + Host.server.port() + " (the JVM's http proxy), CONNECT proxy on 127.0.0.1:"
				+ Host.server.tunnelPort() + " (its https proxy)");
		Intent launch = Host.launcherIntent();
		if (System.getProperty("link") != null) {
			launch.putExtra("direct_link", System.getProperty("link"));
		}
		say("launcher starts " + describe(launch));
		Host.launch(launch);
		// Up to 60 s of looper time for the launch to settle, ending early after 6 s with no
		// output.
		follow(60000);
		String push = System.getProperty("push");
		if (push != null) {
			// Appending three separators and splitting with limit -1 always yields at least four
			// parts. For example, "k;t" gives key k, title t, and an empty message and load_url.
			String[] parts = (push + ";;;").split(";", -1);
			Map<String, String> data = new HashMap<String, String>();
			data.put("type", "powerapp");
			data.put("key", parts[0]);
			data.put("title", URLEncoder.encode(parts[1], "EUC-KR"));
			data.put("message", URLEncoder.encode(parts[2], "EUC-KR"));
			data.put("load_url", parts[3]);
			say("push host delivers a push from " + AppConfig.senderId + ": " + data);
			// The service is created directly and handed the message, in place of a delivery
			// through the push system.
			Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(AppConfig.senderId, data));
			follow(1000);
			List<Notification> posted = posted();
			if (!posted.isEmpty()) {
				say("user taps the notification");
				// Only the newest notification is tapped. Sending its contentIntent queues
				// whatever it starts, which the next follow picks up and launches.
				posted.get(posted.size() - 1).contentIntent.send();
				follow(60000);
			}
		}
		say("idle: start ends");
	}

	/** Runs the looper, printing what happens, until nothing has happened for 6 s of looper time. */
	private void follow(long max) {
		quiet = 0;
		// Each step is 50 ms. When nothing prints, quiet reaches 6000 after 120 steps, so an idle
		// app ends the loop after 6 s.
		for (long t = 0; t < max && quiet < 6000; t += 50) {
			Host.run(50);
			quiet += 50;
			watch();
		}
	}

	private void watch() {
		Intent started;
		while ((started = Host.nextStarted()) != null) {
			say("start activity " + describe(started));
			// Only intents naming this app's package are launched; intents without a component or
			// for other packages are only printed.
			if (started.getComponent() != null && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				Host.launch(started);
			}
		}
		Intent service;
		// Each started service is run at once with its own intent.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			say("start service " + describe(service));
			Host.runService(service);
		}
		for (Activity activity : Host.launched) {
			// put returns null only the first time an activity is stored, so each finish prints
			// once.
			if (activity.isFinishing() && finished.put(activity, true) == null) {
				say(activity.getClass().getSimpleName() + " finishes");
			}
			// Every launched activity's view tree is searched on each pass, so loads in activities
			// started earlier are still seen.
			findWebViews(activity, activity.getWindow().getDecorView());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (; dialogs < shown.size(); dialogs++) {
			Dialog dialog = shown.get(dialogs);
			if (dialog instanceof PopupDialog) {
				// The consent popup is answered by clicking agree unless -Dconsent=N is set.
				boolean agree = !"N".equals(System.getProperty("consent"));
				say("dialog: push consent popup; the user taps " + (agree ? "agree" : "disagree"));
				dialog.findViewById(agree ? R.id.popup_agree : R.id.popup_disagree).performClick();
			} else if (dialog instanceof LoadingDialog) {
				say("dialog: loading spinner");
			} else if (dialog instanceof AlertDialog) {
				say("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
			} else {
				say("dialog: " + dialog.getClass().getSimpleName());
			}
		}
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Notification> posted = posted();
		for (; notifications < posted.size(); notifications++) {
			Notification n = posted.get(notifications);
			say("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private static List<Notification> posted() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void findWebViews(Activity activity, View view) {
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			// Map.put returns the previous URL, so a line prints on the first load and whenever
			// the URL differs from the last one seen for that view.
			if (url != null && !url.equals(urls.put((WebView) view, url))) {
				Map<String, String> headers = shadowOf((WebView) view).getLastAdditionalHttpHeaders();
				say(activity.getClass().getSimpleName() + " WebView loads " + url + (headers == null || headers.isEmpty() ? "" : " headers " + headers));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findWebViews(activity, ((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static String describe(Intent intent) {
		// Explicit intents are named by their short class name, and implicit ones by their action
		// and data string.
		String what = intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getDataString();
		return what + (intent.hasExtra("direct_link") ? " direct_link=" + intent.getStringExtra("direct_link") : "");
	}

	private void say(String line) {
		// Printing counts as activity, so follow's quiet timer starts over.
		quiet = 0;
		System.out.println("[app] " + line);
	}
}
