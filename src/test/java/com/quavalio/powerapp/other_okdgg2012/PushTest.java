package com.quavalio.powerapp.other_okdgg2012;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.applinks.AppLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.quavalio.powerapp.other_okdgg2012.data.HistoryDb;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static final String IMG = "http://api.example/img/p.png", LINK = "http://m.shop.example/event/1";
	Application app;
	PrefStore prefs;
	NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		prefs = new PrefStore(app);
		nm = app.getSystemService(NotificationManager.class);
		Host.launch(Host.launcherIntent());
		Host.nextStarted();
	}

	private Map<String, String> data(String type, String title, String msg, String load) throws Exception {
		Map<String, String> m = new HashMap<>();
		m.put("type", type);
		m.put("key", "A100|makepowerapp");
		m.put("title", title == null ? null : URLEncoder.encode(title, "EUC-KR"));
		m.put("message", msg == null ? null : URLEncoder.encode(msg, "EUC-KR"));
		m.put("url", IMG);
		m.put("load_url", load);
		return m;
	}

	private void push(String from, String type, String title, String msg, String load) throws Exception {
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(from, data(type, title, msg, load)));
	}

	private void push(String title) throws Exception {
		push(AppConfig.senderId, "powerapp", title, "오늘만 10% 할인", LINK);
	}

	private String last() {
		HistoryDb db = new HistoryDb(app);
		db.open();
		Cursor c = db.queryAll();
		String r = c.getCount() + (c.moveToFirst() ? ":" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|"
				+ c.getString(5) + "|" + c.getString(6) : "");
		c.close();
		db.close();
		return r;
	}

	private int posted() {
		return shadowOf(nm).getAllNotifications().size();
	}

	private static String title(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void firebasePushIsStoredAndNotified() throws Exception {
		push("세일 알림");
		assertEquals("1:오늘만 10% 할인|세일 알림|" + IMG + "|A100|makepowerapp|" + LINK, last());
		Notification n = shadowOf(nm).getNotification(100);
		assertEquals("세일 알림", title(n));
		assertEquals("오늘만 10% 할인", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
		assertEquals(app.getString(R.string.app_name) + "_1", n.getChannelId());
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertEquals(0, prefs.getInt("PREF_BADGE_COUNT", 0));
		push("999", "powerapp", "t", "m", LINK);
		push(AppConfig.senderId, "other", "t", "m", LINK);
		assertTrue(last().startsWith("1:"));
		assertEquals(1, posted());
	}

	@Test
	public void newTokenIsStoredKeepingThePrevious() {
		prefs.putString("PREF_TOKEN_VALUE", "old");
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("new");
		assertEquals("new", prefs.getString("PREF_TOKEN_VALUE", ""));
		assertEquals("old", prefs.getString("PREF_TOKEN_VALUE_PREV", ""));
	}

	@Test
	public void gcmIntentIsHandledOnlyForTypeGcm() throws Exception {
		Intent i = new Intent();
		i.putExtra("from", AppConfig.senderId);
		for (Map.Entry<String, String> e : data("powerapp", "세일", "할인", LINK).entrySet()) {
			i.putExtra(e.getKey(), e.getValue());
		}
		NotificationJobService s = Robolectric.buildService(NotificationJobService.class).create().get();
		s.onHandleWork(new Intent(i).putExtra("message_type", "deleted_messages"));
		assertEquals("0", last());
		s.onHandleWork(i);
		assertEquals("1:할인|세일|" + IMG + "|A100|makepowerapp|" + LINK, last());
		assertEquals("세일", title(shadowOf(nm).getNotification(100)));
		prefs.putString("PREF_MANAGER_START_VALUE", "0:01");
		prefs.putString("PREF_MANAGER_END_VALUE", "0:00");
		s.onHandleWork(i.putExtra("title", "b"));
		assertTrue(last().startsWith("2:"));
		assertEquals("세일", title(shadowOf(nm).getNotification(100)));
	}

	@Test
	public void introRegistersTheTokenWhenPushIsAvailable() {
		assertNull(shadowOf(app).getNextStartedService());
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		Host.launch(Host.launcherIntent());
		Host.runService(shadowOf(app).getNextStartedService());
		Intent reg = null;
		for (int t = 0; t < 100 && reg == null; t++) {
			Host.run(50);
			reg = shadowOf(app).getNextStartedService();
		}
		assertEquals(GCMIntentServiceSDK.class.getName(), reg.getComponent().getClassName());
		Host.runService(reg);
		String token = FirebaseInstanceId.getInstance().getToken(AppConfig.senderId, "FCM");
		assertTrue(Host.runUntil(5000, () -> !Host.server.tokens.isEmpty()));
		assertEquals(token, Host.server.tokens.get(AppUtil.getUuid(app)));
		assertEquals(token, prefs.getString("PREF_TOKEN_VALUE", ""));
	}

	private MainActivity tapAndLaunch() throws Exception {
		prefs.putBoolean("PREF_AGREE_DIALOG", true);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		Host.run(100);
		Intent open = Host.nextStarted();
		assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Y", open.getStringExtra("direct_link"));
		return Host.startApp(open);
	}

	@Test
	public void notificationTapOpensThePushWithItsBenefitAndLink() throws Exception {
		push("세일 알림");
		MainActivity main = tapAndLaunch();
		assertTrue(Host.runUntil(5000, () -> LINK.equals(shadowOf(main.webView).getLastLoadedUrl())));
		assertEquals("오늘만 10% 할인\n\n전 상품 10% 할인 쿠폰",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.closeHttpProxy();
		main.handleIntent(new Intent().putExtra("direct_link", "Y"));
		assertTrue(Host.runUntil(5000, () -> LINK.equals(shadowOf(main.webView).getLastLoadedUrl())));
	}

	@Test
	public void pushLaunchWithoutLinkOpensHistory() throws Exception {
		push(AppConfig.senderId, "powerapp", "t", "m", null);
		MainActivity main = tapAndLaunch();
		Host.run(3000);
		assertEquals(PushHistoryActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private Intent deferred(String link) {
		AppLinkData.setDeferredLink(link == null ? null : Uri.parse(link));
		app.onCreate();
		Host.run(100);
		return Host.nextStarted();
	}

	@Test
	public void deferredLinkWithQueryOpensIntro() {
		assertNull(deferred(null));
		assertNull(deferred("http://m.shop.example/a"));
		Intent i = deferred("http://m.shop.example/a?x=1");
		assertEquals(IntroActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void notificationRulesAndQuietHours() throws Exception {
		boolean late = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 5;
		String[] in = { "00:00", "23:59" }, out = late ? new String[] { "01:05", "03:05" } : new String[] { "06:05", "09:05" };
		prefs.putString("PREF_ALIM_VALUE", "N");
		push("a");
		assertEquals(0, posted());
		prefs.putString("PREF_ALIM_VALUE", "Y");
		prefs.putString("PREF_MANAGER_START_VALUE", in[0]);
		prefs.putString("PREF_MANAGER_END_VALUE", in[1]);
		push("b");
		assertEquals(0, posted());
		prefs.putString("PREF_MANAGER_VALUE", "N");
		push("c");
		assertEquals("c", title(shadowOf(nm).getNotification(100)));
		prefs.putString("PREF_MANAGER_VALUE", "Y");
		prefs.putString("PREF_MANAGER_START_VALUE", out[0]);
		prefs.putString("PREF_MANAGER_END_VALUE", out[1]);
		push("d");
		assertEquals("d", title(shadowOf(nm).getNotification(100)));
		prefs.putString("PREF_MANAGER_START_VALUE", "0:01");
		prefs.putString("PREF_MANAGER_END_VALUE", "0:00");
		push("e");
		assertEquals("d", title(shadowOf(nm).getNotification(100)));
		assertTrue(last().startsWith("5:"));
	}

	@Test
	public void emptyTitleBecomesAppNameAndUndecodableTextStaysRaw() throws Exception {
		push("");
		String name = app.getString(R.string.app_name);
		assertTrue(last().contains("|" + name + "|"));
		assertEquals(name, title(shadowOf(nm).getNotification(100)));
		push(AppConfig.senderId, "powerapp", "세일", null, LINK);
		assertTrue(last().startsWith("2:null|세일|"));
		Map<String, String> raw = data("powerapp", "t", "m", LINK);
		raw.put("message", "50%");
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(AppConfig.senderId, raw));
		assertTrue(last().startsWith("3:50%|t|"));
	}
}
