/*
 * Robolectric tests cover the push history screen, the alim popup in MainActivity, sharing a push
 * to social sites, and CommonWebView. store writes rows straight into HistoryDb. open reaches
 * PushHistoryActivity through the main bottom bar button and waits up to 10000 for the list
 * adapter, because the rows load asynchronously. A key such as A100|makepowerapp carries a benefit
 * code before the bar. The row title is "t " plus the key, and the link ends with the key's first
 * character. Host.server serves shop settings that SplashTask copies into AppConfig.settings, and
 * it records each share report.
 */
package com.quavalio.powerapp.other_okdgg2012;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavalio.powerapp.other_okdgg2012.data.HistoryDb;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;
import com.quavalio.powerapp.other_okdgg2012.util.SplashTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushHistoryTest {
	/**
	 * IMG gives a stored row an image. A has the A100 code, which shows the 10% discount benefit.
	 */
	static final String IMG = "http://api.example/img/p.png", A = "A100|makepowerapp";
	/**
	 * Share rows in the order that assertVisible's flags follow.
	 */
	static final int[] SITES = { R.id.kakao_linear, R.id.story_linear, R.id.facebook_linear, R.id.tw_linear, R.id.insta_linear };
	Application app;
	MainActivity main;
	PushHistoryActivity ph;
	ListView lv;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		new PrefStore(app).putBoolean("PREF_AGREE_DIALOG", true);
		main = Host.startApp(Host.launcherIntent());
	}

	void store(String img, String... keys) {
		HistoryDb db = new HistoryDb(app);
		db.open();
		for (String k : keys)
			db.insert("msg " + k, "t " + k, img, "2024-05-01", k, "http://m.shop.example/p/" + k.charAt(0));
		db.close();
	}

	Intent next(Class<?> c) {
		Intent i;
		while ((i = Host.nextStarted()) != null && !i.getComponent().getClassName().equals(c.getName()));
		return i;
	}

	void open() {
		main.findViewById(R.drawable.powerapp_push).performClick();
		ph = Host.launch(next(PushHistoryActivity.class));
		lv = ph.findViewById(R.id.lv_list);
		assertTrue(Host.runUntil(10000, () -> lv.getAdapter() != null));
	}

	int rows() {
		return lv.getAdapter().getCount();
	}

	View row(int i) {
		// A null convertView makes the adapter build a fresh row each call, so every check reads
		// the adapter's current state.
		return lv.getAdapter().getView(i, null, lv);
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	int vis(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	int vis(int id) {
		return ph.findViewById(id).getVisibility();
	}

	void click(int id) {
		ph.findViewById(id).performClick();
	}

	/**
	 * Clicks the share button of row i and returns the popup that opens.
	 */
	View popup(int i) {
		row(i).findViewById(R.id.push_item_share).performClick();
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	@Test
	public void opensHistoryResetsBadgeShowsBenefitsNewestFirstPaged() {
		// 25 rows in all. The first page holds the 20 newest: A200|y, A|makepowerapp, then B22
		// down to B5. Scrolling at the end loads the last five, down to B0.
		for (int i = 0; i < 23; i++)
			store(null, "B" + i + "|x");
		store(IMG, A, "A200|y");
		// Opening the screen must reset the stored badge to 0 and broadcast BADGE_COUNT_UPDATE
		// with badge_count 0.
		new PrefStore(app).putInt("PREF_BADGE_COUNT", 3);
		shadowOf(app).clearBroadcastIntents();
		open();
		assertEquals(0, new PrefStore(app).getInt("PREF_BADGE_COUNT", -1));
		Intent b = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", b.getAction());
		assertEquals(0, b.getIntExtra("badge_count", -1));
		assertEquals(20, rows());
		assertEquals("t A200|y", text(row(0), R.id.push_item_title));
		// The benefit comes from the code before the bar: A200 and A100 each show their coupon
		// text, and a plain B row hides the field.
		assertEquals("무료 배송 쿠폰", text(row(0), R.id.push_item_benefit));
		assertEquals("전 상품 10% 할인 쿠폰", text(row(1), R.id.push_item_benefit));
		assertEquals(GONE, vis(row(2), R.id.push_item_benefit));
		assertEquals("t B5|x", text(row(19), R.id.push_item_title));
		// Paging needs the touch scroll state first; then onScroll with first 15 plus 5 visible
		// reaching the total of 20 loads the next page.
		ph.onScrollStateChanged(lv, SCROLL_STATE_TOUCH_SCROLL);
		ph.onScroll(lv, 15, 5, 20);
		assertEquals(25, rows());
		assertEquals("t B0|x", text(row(24), R.id.push_item_title));
	}

	@Test
	public void emptyHistoryShowsMessageAndRefusesEdit() {
		open();
		assertEquals(VISIBLE, vis(R.id.activityPushHistory_tvEmptyMessage));
		assertEquals(GONE, lv.getVisibility());
		// With nothing stored, edit is refused with a toast and delete never appears.
		click(R.id.pushHistoryActivity_tvEdit);
		assertEquals("편집할 알림이 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(GONE, vis(R.id.pushHistoryActivity_tvDelete));
	}

	@Test
	public void editModeSelectsDeletesCompletesAndCloses() {
		store(null, "B|1", "C|2");
		open();
		// Edit mode shows the check boxes, hides each row's share button and the close button;
		// deleting with nothing checked only toasts.
		click(R.id.pushHistoryActivity_tvEdit);
		assertEquals(VISIBLE, vis(row(0), R.id.push_item_check));
		assertEquals(GONE, vis(row(0), R.id.push_item_share));
		assertEquals(GONE, vis(R.id.pushHistoryActivity_tvClose));
		click(R.id.pushHistoryActivity_tvDelete);
		assertEquals("삭제할 알림을 선택해 주세요.", ShadowToast.getTextOfLatestToast());
		// All-check toggles: the first click checks every row, the second unchecks them.
		click(R.id.pushHistoryActivity_tvAllCheck);
		assertEquals("☑", text(row(1), R.id.push_item_check));
		click(R.id.pushHistoryActivity_tvAllCheck);
		assertEquals("☐", text(row(1), R.id.push_item_check));
		// In edit mode, clicking a row toggles only that row; deleting then removes C|2, the
		// newest, and leaves edit mode.
		row(0).performClick();
		assertEquals("☑", text(row(0), R.id.push_item_check));
		assertEquals("☐", text(row(1), R.id.push_item_check));
		click(R.id.pushHistoryActivity_tvDelete);
		assertEquals("1개의 알림을 삭제했습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows());
		assertEquals("t B|1", text(row(0), R.id.push_item_title));
		assertEquals(VISIBLE, vis(R.id.pushHistoryActivity_tvEdit));
		click(R.id.pushHistoryActivity_tvEdit);
		click(R.id.pushHistoryActivity_tvComplete);
		assertEquals(GONE, vis(row(0), R.id.push_item_check));
		assertEquals(VISIBLE, vis(R.id.pushHistoryActivity_tvClose));
		click(R.id.pushHistoryActivity_tvClose);
		assertTrue(ph.isFinishing());
	}

	@Test
	public void notificationPromptReturnsCode1000() {
		open();
		assertEquals(VISIBLE, vis(R.id.pushHistoryActivity_notiSettingLayout));
		// The settings icon finishes the screen with result code 1000 and isNotiSettingY true;
		// once PREF_ALIM_VALUE is Y, the prompt stays hidden.
		click(R.id.pushHistoryActivity_ivSetting);
		assertEquals(1000, shadowOf(ph).getResultCode());
		assertTrue(shadowOf(ph).getResultIntent().getBooleanExtra("isNotiSettingY", false));
		assertTrue(ph.isFinishing());
		new PrefStore(app).putString("PREF_ALIM_VALUE", "Y");
		open();
		assertEquals(GONE, vis(R.id.pushHistoryActivity_notiSettingLayout));
	}

	@Test
	public void openingRowOpensItsLinkInMainAndMarksItRead() {
		store(null, A, "C|2");
		open();
		// Row 1 is A, the older row. Its click must finish the screen and start MainActivity with
		// that row's link in direct_link.
		row(1).performClick();
		Host.run(200);
		assertTrue(ph.isFinishing());
		Intent i = next(MainActivity.class);
		assertEquals("http://m.shop.example/p/A", i.getStringExtra("direct_link"));
		HistoryDb db = new HistoryDb(app);
		db.open();
		Cursor c = db.queryPage("0");
		// The read flags of both rows, joined in cursor order, must be NY: exactly one row becomes
		// read.
		String read = "";
		while (c.moveToNext())
			read += c.getString(c.getColumnIndex("check_yn"));
		c.close();
		db.close();
		assertEquals("NY", read);
		// Passing the same intent to the main activity loads the link in its WebView, visible only
		// after Host.run(2500).
		main.onNewIntent(i);
		Host.run(2500);
		assertEquals("http://m.shop.example/p/A", shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void sharesToEachSiteAndReportsIt() throws Exception {
		store(IMG, A);
		open();
		View p = popup(0);
		for (int id : SITES)
			assertEquals(VISIBLE, p.findViewById(id).getVisibility());
		WebView w = ph.findViewById(R.id.share_webview);
		WebViewClient c = shadowOf(w).getWebViewClient();
		assertEquals("file:///android_asset/share.html", shadowOf(w).getLastLoadedUrl());
		p.findViewById(R.id.kakao_linear).performClick();
		// Kakao sharing evaluates sendToImg in share_webview with the shop's app key and the
		// form-encoded title t+A100.
		assertTrue(shadowOf(w).getLastEvaluatedJavascript().startsWith("javascript:sendToImg(\"kakao-app-key-okdgg\",\"t+A100"));
		// While any activity can open kakaolink, it is started as is. Once only a market handler
		// resolves, kakaolink and kakaostory links open the store pages for their apps instead.
		assertTrue(c.shouldOverrideUrlLoading(w, "kakaolink://send?appkey=k"));
		assertEquals("kakaolink://send?appkey=k", Host.nextStarted().getDataString());
		p.findViewById(R.id.story_linear).performClick();
		assertTrue(shadowOf(w).getLastEvaluatedJavascript().startsWith("javascript:send_kakao_story(\"http:\\/\\/m.shop.example\\/\",\"t+A100"));
		shadowOf(app).checkActivities(true);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addDataScheme("market");
		resolver("com.android.vending", f);
		assertTrue(c.shouldOverrideUrlLoading(w, "kakaolink://send?appkey=k"));
		assertEquals("market://details?id=com.kakao.talk", Host.nextStarted().getDataString());
		assertTrue(c.shouldOverrideUrlLoading(w, "kakaostory://posting?post=x"));
		assertEquals("market://details?id=com.kakao.story", Host.nextStarted().getDataString());
		p.findViewById(R.id.facebook_linear).performClick();
		CommonWebView fb = Host.launch(next(CommonWebView.class));
		assertEquals("https://www.facebook.com/sharer.php?u=http%3A%2F%2Fm.shop.example%2F",
				shadowOf((WebView) fb.findViewById(R.id.common_webview)).getLastLoadedUrl());
		p.findViewById(R.id.tw_linear).performClick();
		String tw = next(CommonWebView.class).getStringExtra("mUrl");
		// The Twitter link's trailing URL is encoded twice, so ":" appears as %253A, while the
		// text is encoded once.
		assertTrue(tw, tw.startsWith("https://www.twitter.com/share?text=t%2BA100") && tw.endsWith("http%253A%252F%252Fm.shop.example%252F"));
		p.findViewById(R.id.insta_linear).performClick();
		// Instagram sharing finishes asynchronously. With no app accepting images, it opens the
		// store page; after one is registered, it sends a non-empty image file to that component.
		assertTrue(Host.runUntil(10000, () -> shadowOf(app).peekNextStartedActivity() != null));
		assertEquals("market://details?id=com.instagram.android", Host.nextStarted().getDataString());
		f = new IntentFilter(Intent.ACTION_SEND);
		f.addDataType("image/*");
		ComponentName insta = resolver("com.instagram.android", f);
		p.findViewById(R.id.insta_linear).performClick();
		assertTrue(Host.runUntil(10000, () -> shadowOf(app).peekNextStartedActivity() != null));
		Intent sent = Host.nextStarted();
		assertEquals(insta, sent.getComponent());
		assertTrue(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		// One report per site click: six clicks, two of them for Instagram, give six reports, all
		// for key A, with the five sns codes 0 to 4.
		assertTrue(Host.runUntil(5000, () -> Host.server.shares.size() == 6));
		Set<String> sns = new HashSet<String>();
		for (Map<String, String> m : Host.server.shares) {
			assertEquals(A, m.get("key"));
			sns.add(m.get("sns"));
		}
		assertEquals(Set.of("0", "1", "2", "3", "4"), sns);
	}

	ComponentName resolver(String pkg, IntentFilter f) {
		ComponentName cn = new ComponentName(pkg, "X");
		// Implicit startActivity resolves only activities whose filter has CATEGORY_DEFAULT, so it
		// is added to every registered filter.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
		return cn;
	}

	@Test
	public void alimPopupListsPushesAndRefreshesOnHistoryOk() {
		store(null, "B|1");
		// The alim popup lists stored pushes as maps. A RESULT_OK from history refreshes that same
		// popup to two rows, newest first.
		main.findViewById(R.drawable.alim).performClick();
		PopupWindow pw = shadowOf(app).getLatestPopupWindow();
		ListView l = pw.getContentView().findViewById(R.id.push_dialog_list);
		assertTrue(pw.isShowing());
		assertEquals(1, l.getAdapter().getCount());
		store(null, "C|2");
		main.findViewById(R.drawable.powerapp_push).performClick();
		Intent i = next(PushHistoryActivity.class);
		shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
		assertSame(pw, shadowOf(app).getLatestPopupWindow());
		assertEquals(2, l.getAdapter().getCount());
		assertEquals("t C|2", ((Map<?, ?>) l.getAdapter().getItem(0)).get("title"));
	}

	@Test
	public void pagingLoadsOnlyWhenScrollingAtTheEndWithRowsLeft() {
		// With 21 rows, onScroll before the touch state does nothing, and 10 plus 5 short of 20
		// does nothing. Only 15 plus 5 reaching 20 loads the 21st row, B0.
		for (int i = 0; i < 21; i++)
			store(null, "B" + i + "|x");
		open();
		assertEquals(20, rows());
		ph.onScroll(lv, 15, 5, 20);
		ph.onScrollStateChanged(lv, SCROLL_STATE_TOUCH_SCROLL);
		ph.onScroll(lv, 10, 5, 20);
		assertEquals(20, rows());
		ph.onScroll(lv, 15, 5, 20);
		assertEquals(21, rows());
		assertEquals("t B0|x", text(row(20), R.id.push_item_title));
	}

	@Test
	public void benefitsFollowKeyPrefixesAndResponse() throws Exception {
		// A200 without a bar and |A200 with an empty code both hide the benefit; only
		// A|makepowerapp shows its coupon.
		store(null, A, "|A200", "A200");
		open();
		assertEquals(GONE, vis(row(0), R.id.push_item_benefit));
		assertEquals(GONE, vis(row(1), R.id.push_item_benefit));
		assertEquals("", text(row(1), R.id.push_item_benefit));
		assertEquals("전 상품 10% 할인 쿠폰", text(row(2), R.id.push_item_benefit));
		HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hs.createContext("/", x -> {
			byte[] b = "{\"data\":{\"A100\":\"x\"}}".getBytes();
			x.sendResponseHeaders(HttpURLConnection.HTTP_OK, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		hs.start();
		// The benefit lookup made by the next open() is answered by this server; data listing A100
		// then hides that row's benefit.
		System.setProperty("http.proxyPort", String.valueOf(hs.getAddress().getPort()));
		open();
		hs.stop(0);
		assertEquals(3, rows());
		assertEquals(GONE, vis(row(2), R.id.push_item_benefit));
	}

	@Test
	public void deletesSeveralCheckedRowsAndPagesLoadedAfterSelectAll() {
		for (int i = 0; i < 25; i++)
			store(null, "B" + i + "|x");
		open();
		click(R.id.pushHistoryActivity_tvEdit);
		// Of 25 rows, positions 0, 2 and 5 are B24, B22 and B19. After deleting them, 22 remain
		// and the first page is refilled from B23, B21, B20, B18.
		row(0).performClick();
		row(2).performClick();
		row(5).performClick();
		click(R.id.pushHistoryActivity_tvDelete);
		assertEquals("3개의 알림을 삭제했습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(20, rows());
		assertEquals("t B23|x", text(row(0), R.id.push_item_title));
		assertEquals("t B21|x", text(row(1), R.id.push_item_title));
		assertEquals("t B18|x", text(row(3), R.id.push_item_title));
		click(R.id.pushHistoryActivity_tvEdit);
		click(R.id.pushHistoryActivity_tvAllCheck);
		ph.onScrollStateChanged(lv, SCROLL_STATE_TOUCH_SCROLL);
		// Select-all also covers rows loaded later: the page fetched after it arrives checked, so
		// all 22 are deleted.
		ph.onScroll(lv, 15, 5, 20);
		assertEquals("☑", text(row(21), R.id.push_item_check));
		click(R.id.pushHistoryActivity_tvDelete);
		assertEquals("22개의 알림을 삭제했습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(VISIBLE, vis(R.id.activityPushHistory_tvEmptyMessage));
	}

	@Test
	public void shareSitesFollowShopSettings() {
		store(null, "B|x");
		store(IMG, A);
		open();
		// Row 1 is B|x, stored without an image: every site shows except Instagram.
		assertVisible(popup(1), 1, 1, 1, 1, 0);
		settings("use_kakao", "false", "use_facebook", "false", "use_instagram", "false");
		assertVisible(popup(0), 0, 1, 0, 1, 0);
		settings("use_kakao", "true", "use_kakao_story", "false", "use_twitter", "false", "use_instagram", "true", "share_app_key", "");
		// Instagram reappears for the image row once enabled, while Kakao stays hidden though
		// use_kakao is back to true.
		assertVisible(popup(0), 0, 0, 0, 0, 1);
	}

	/**
	 * Writes each settings.<key> pair into the host server data and reruns SplashTask. It waits
	 * until the last pair's value reaches AppConfig.settings, so the last pair must be one that
	 * changes.
	 */
	void settings(String... kv) {
		for (int i = 0; i < kv.length; i += 2)
			Host.server.data.setProperty("settings." + kv[i], kv[i + 1]);
		new SplashTask(app, null, false).execute();
		assertTrue(Host.runUntil(5000, () -> kv[kv.length - 1].equals(AppConfig.settings.get(kv[kv.length - 2]))));
	}

	void assertVisible(View p, int... shown) {
		for (int i = 0; i < 5; i++)
			assertEquals(shown[i] == 1 ? VISIBLE : GONE, p.findViewById(SITES[i]).getVisibility());
	}

	CommonWebView page(boolean ad) {
		// isAd switches CommonWebView between its titled page layout and its ad layout.
		return Host.launch(new Intent(app, CommonWebView.class).putExtra("mTitle", "공지").putExtra("mUrl", "http://m.shop.example/n").putExtra("isAd", ad));
	}

	@Test
	public void pageScreenShowsTitleAndRoutesLinks() {
		CommonWebView cw = page(false);
		View d = cw.findViewById(android.R.id.content);
		WebView w = cw.findViewById(R.id.common_webview);
		WebViewClient c = shadowOf(w).getWebViewClient();
		assertEquals("공지", text(d, R.id.text_top));
		assertEquals(GONE, vis(d, R.id.text_make));
		assertEquals("http://m.shop.example/n", shadowOf(w).getLastLoadedUrl());
		// http and https links load in the same WebView and return true; powerappad links unwrap
		// their encoded load_url.
		assertTrue(c.shouldOverrideUrlLoading(w, "https://m.shop.example/b"));
		assertEquals("https://m.shop.example/b", shadowOf(w).getLastLoadedUrl());
		assertTrue(c.shouldOverrideUrlLoading(w, "powerappad://powerappAD?load_url=http%3A%2F%2Fad.example%2F1"));
		assertEquals("http://ad.example/1", Host.nextStarted().getDataString());
		// While nothing resolves, market returns true and ispmobile returns false, and the page
		// stays open. With resolution unchecked, market is started and ispmobile finishes the
		// page.
		shadowOf(app).checkActivities(true);
		assertTrue(c.shouldOverrideUrlLoading(w, "market://details?id=x"));
		assertFalse(c.shouldOverrideUrlLoading(w, "ispmobile://pay"));
		assertFalse(cw.isFinishing());
		shadowOf(app).checkActivities(false);
		assertTrue(c.shouldOverrideUrlLoading(w, "market://details?id=x"));
		assertEquals("market://details?id=x", Host.nextStarted().getDataString());
		assertFalse(c.shouldOverrideUrlLoading(w, "ispmobile://pay"));
		assertTrue(cw.isFinishing());
	}

	@Test
	public void adPageDialogsFileChooserAndClose() throws Exception {
		CommonWebView cw = page(true);
		View d = cw.findViewById(android.R.id.content);
		assertEquals(VISIBLE, vis(d, R.id.text_make));
		assertEquals("", text(d, R.id.text_top));
		// The ad layout shows text_make, leaves the title empty and paints the navigation bar
		// 0xFFE8E8E8.
		assertEquals(0xFFE8E8E8, ((ColorDrawable) d.findViewById(R.id.navigationbar).getBackground()).getColor());
		WebView w = cw.findViewById(R.id.common_webview);
		WebChromeClient ch = shadowOf(w).getWebChromeClient();
		StringBuilder log = new StringBuilder();
		assertTrue(ch.onJsAlert(w, "u", "hi", new JsResult(r -> log.append(r.getResult()))));
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hi", shadowOf(a).getMessage());
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// No listener: only the shadow's wasCancelled flag is read.
		JsResult no = new JsResult(null);
		assertTrue(ch.onJsConfirm(w, "u", "ok?", no));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.run(50);
		// The log holds only the alert's confirmation; the confirm's negative button cancels its
		// JsResult instead.
		assertEquals("true", log.toString());
		assertTrue(shadowOf(no).wasCancelled());
		Uri[] got = new Uri[1];
		Method m = ch.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
		m.setAccessible(true);
		m.invoke(ch, (ValueCallback<Uri>) u -> got[0] = u, "image/*");
		Intent req = shadowOf(cw).getNextStartedActivityForResult().intent;
		shadowOf(cw).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://p/1")));
		assertEquals("content://p/1", String.valueOf(got[0]));
		d.findViewById(R.id.btn_close).performClick();
		assertTrue(cw.isFinishing());
	}
}
