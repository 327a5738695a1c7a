/*
 * Covers MainActivity's daily notice and coupon flows, the per-shop-type CouponHandlers from
 * CouponHandlerFactory, and the tasks that fetch push benefits and coupon codes, all against the
 * local shop server Host starts. Each test begins with the consent popup already answered. start()
 * seeds a server property, launches through IntroActivity with a chosen AppType and waits for
 * MainActivity's first alert. The shop type lives in the AppManager singleton, so tearDown sets it
 * back to ETC for the next test.
 */
package com.quavalio.powerapp.other_okdgg2012;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.quavalio.powerapp.other_okdgg2012.coupon.CouponHandler.CheckResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.quavalio.powerapp.other_okdgg2012.coupon.*;
import com.quavalio.powerapp.other_okdgg2012.util.*;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager.AppType;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
	/**
	 * DEVICE_KEY equals the ANDROID_ID that Host.start sets, and it is what the tests look for in
	 * the server's couponReceived.
	 */
	private static final String CODE = "OKDG-2012-1216-0001", MAIN = "http://m.shop.example/", DEVICE_KEY = "a1b2c3d4e5f60718";
	private Application app;
	private PrefStore pref;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		pref = new PrefStore(app);
		// Marks push consent as answered so PopupDialog doesn't come up before the alerts under
		// test.
		pref.putBoolean("PREF_AGREE_DIALOG", true);
	}

	@After
	public void tearDown() {
		AppManager.getInstance().setAppType(AppType.ETC);
	}

	private MainActivity start(String key, String value, AppType type) {
		// The property is set before launch so the config loaded behind the splash already
		// contains it.
		Host.server.data.setProperty(key, value);
		Host.launch(Host.launcherIntent());
		AppManager.getInstance().setAppType(type);
		MainActivity main = Host.launch(Host.nextStarted());
		// Waits up to 10 s of looper time for an alert, then runs 3 s more so pending work around
		// it settles.
		Host.runUntil(10000, () -> alert() != null);
		Host.run(3000);
		return main;
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		alert().getButton(button).performClick();
		// 2.5 s of looper time lets the click's background work and page load finish.
		Host.run(2500);
	}

	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// Dates are kept as yyyyMMdd text; an offset of -1 gives yesterday's date.
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	@Test
	public void dailyNoticeOpensCouponUrlAndKeepsAwayForTheDay() {
		MainActivity main = start("config.notice_use", "YES", AppType.ETC);
		assertEquals(app.getString(R.string.notice_message), shadowOf(alert()).getMessage());
		// Accepting opens the coupon event page in the WebView with the PowerApp, OS and UUID
		// headers.
		click(BUTTON_POSITIVE);
		ShadowWebView w = shadowOf(main.webView);
		assertEquals(MAIN + "event/coupon.html", w.getLastLoadedUrl());
		Map<String, String> h = w.getLastAdditionalHttpHeaders();
		assertEquals("PowerApp", h.get("PowerApp"));
		assertEquals("ANDROID", h.get("OS"));
		assertEquals(AppUtil.getUuid(app), h.get("UUID"));
		// Neutral stores today's date, after which showDailyNotice shows nothing new that day.
		main.showDailyNotice();
		click(BUTTON_NEUTRAL);
		assertEquals(day(0), pref.getString("PREF_CHECKONEDAY_VALUE", ""));
		AlertDialog last = alert();
		main.showDailyNotice();
		// The latest alert is still the earlier one, so no new notice appeared.
		assertSame(last, alert());
		// A stored date of yesterday lets the notice appear again.
		pref.putString("PREF_CHECKONEDAY_VALUE", day(-1));
		main.showDailyNotice();
		assertNotSame(last, alert());
		// With the loaded config emptied, the notice restarts the app through IntroActivity and
		// finishes MainActivity.
		AppConfig.getInstance().getConfig().clear();
		main.showDailyNotice();
		assertEquals(IntroActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void couponPromptSubmitsCodeAndRecordsSuccess() {
		// A CAFE24 shop: accepting the prompt shows the loading spinner, opens the coupon page,
		// goes through a login redirect and a join, and then submits the code.
		MainActivity main = start("config.coupon_code", CODE, AppType.CAFE24);
		assertEquals(app.getString(R.string.login_coupon), shadowOf(alert()).getMessage());
		alert().getButton(BUTTON_POSITIVE).performClick();
		Host.run(50);
		// After 50 ms the spinner is up; after 2.5 s more the coupon page has been requested.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadingDialog && loading.isShowing());
		Host.run(2500);
		ShadowWebView w = shadowOf(main.webView);
		WebViewClient c = w.getWebViewClient();
		CouponHandler h = main.couponManager;
		String page = MAIN + "myshop/coupon/coupon.html", login = MAIN + "member/login.html?returnUrl=/myshop/coupon/coupon.html";
		assertEquals(page, w.getLastLoadedUrl());
		// The redirect to login hides the spinner and runs the handler's login check script.
		c.onPageStarted(main.webView, login, null);
		c.onPageFinished(main.webView, login);
		assertFalse(loading.isShowing());
		assertEquals(h.loginCheckScript(), w.getLastEvaluatedJavascript());
		((MainActivity.JsBridge) w.getJavascriptInterface("Android")).isLogin("fail");
		String join = MAIN + "member/join_result.html?member_id=kim";
		main.webView.loadUrl(join);
		// Finishing the join result page, which matches the CAFE24 join path, sends the WebView
		// back to the coupon page.
		c.onPageFinished(main.webView, join);
		assertEquals(page, w.getLastLoadedUrl());
		c.onPageStarted(main.webView, page, null);
		c.onPageFinished(main.webView, page);
		// On the coupon page, the handler's script for CODE is injected.
		assertEquals(h.couponScript(CODE), w.getLastEvaluatedJavascript());
		String post = MAIN + "exec/front/myshop/couponSerial";
		main.webView.loadUrl(post);
		// The page's alert on the submit URL carries the text the CAFE24 check treats as success.
		// That leads to the device being reported to the server and the coupon being recorded
		// locally.
		w.getWebChromeClient().onJsAlert(main.webView, post, "쿠폰 시리얼번호가 인증되었습니다.", new JsResult(r -> { }));
		// Waits until no loading dialog is showing, that is, until the report round trip has
		// ended.
		assertTrue(Host.runUntil(5000, () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing())));
		assertTrue(Host.server.couponReceived.contains(DEVICE_KEY));
		assertTrue(pref.getBoolean("PREF_COUPON_RECEIVED", false));
		assertEquals(CODE, pref.getString("PREF_COUPON_CODE", ""));
	}

	@Test
	public void couponPromptOnlyForNewCodeAndNoDoesNothing() {
		MainActivity main = start("config.coupon_code", CODE, AppType.ETC);
		AlertDialog prompt = alert();
		// Declining leaves the main page loaded and stores no code.
		click(BUTTON_NEGATIVE);
		assertEquals(MAIN, shadowOf(main.webView).getLastLoadedUrl());
		assertEquals("", pref.getString("PREF_COUPON_CODE", ""));
		// A stored code equal to CODE, or a different code already marked as received, brings up
		// no new prompt; only a different, unreceived code does.
		pref.putString("PREF_COUPON_CODE", CODE);
		main.showCouponDialog();
		pref.putString("PREF_COUPON_CODE", "OLD");
		pref.putBoolean("PREF_COUPON_RECEIVED", true);
		main.showCouponDialog();
		assertSame(prompt, alert());
		pref.putBoolean("PREF_COUPON_RECEIVED", false);
		main.showCouponDialog();
		assertNotSame(prompt, alert());
	}

	private static CouponHandler handler(AppType type) {
		AppManager.getInstance().setAppType(type);
		return CouponHandlerFactory.create();
	}

	/**
	 * Checks one shop type. key is the page where the result alert appears. The success text in
	 * brackets counts as SUCCESS there, while other text, or the success text on another page,
	 * counts as FAIL.
	 */
	private static void check(AppType type, String path, String key, String join, String ok) {
		CouponHandler h = handler(type);
		assertEquals(path, h.getCouponPath());
		assertEquals(join, h.getJoinPath());
		assertTrue(h.isCouponPage(MAIN + key + "?x=1"));
		assertFalse(h.isCouponPage(MAIN + "index.html"));
		assertEquals(SUCCESS, h.checkResult(MAIN + key, "[" + ok + "]"));
		assertEquals(FAIL, h.checkResult(MAIN + key, "잘못된 번호"));
		assertEquals(FAIL, h.checkResult(MAIN + "index.html", ok));
	}

	@Test
	public void handlersPerShopType() {
		for (AppType t : new AppType[] { AppType.CAFE24, AppType.NEW_CAFE24 })
			check(t, "myshop/coupon/coupon.html", "exec/front/myshop/couponSerial", "member/join_result.html?member_id", "쿠폰 시리얼번호가 인증되었습니다.");
		for (AppType t : new AppType[] { AppType.GODOMALL, AppType.NEW_GODOMALL })
			check(t, "myp/couponlist.php", "myp/couponlist.php", "mem/join.php?mode=endjoin", "쿠폰번호가 인증 되었습니다.");
		check(AppType.NHN_NEW_GODOMALL, "mypage/coupon.php", "mypage/coupon.php", null, "쿠폰번호가 인증 되었습니다.");
		check(AppType.WHOIS, "?navi=user@user_coupon_register", "exe.php", null, "쿠폰등록이 성공하였습니다");
		// On the GODOMALL coupon page, this text gives UNKNOWN rather than FAIL.
		assertEquals(UNKNOWN, handler(AppType.GODOMALL).checkResult(MAIN + "myp/couponlist.php", "로그인 하세요"));
		// ETC falls back to DefaultCouponHandler. It shares WHOIS's coupon path but reports
		// UNKNOWN even for WHOIS's success text.
		CouponHandler d = handler(AppType.ETC);
		assertTrue(d instanceof DefaultCouponHandler);
		assertEquals("?navi=user@user_coupon_register", d.getCouponPath());
		assertTrue(d.isCouponPage(MAIN + "exe.php"));
		assertNull(d.getJoinPath());
		assertEquals(UNKNOWN, d.checkResult(MAIN + "exe.php", "쿠폰등록이 성공하였습니다"));
		// BIZHOST has no handler at all.
		assertNull(handler(AppType.BIZHOST));
	}

	@Test
	public void couponScriptsEscapeTheCode() {
		String raw = "a\"b'<c>", esc = "a\\\"b\\'\\u003cc\\u003e";
		for (AppType t : new AppType[] { AppType.CAFE24, AppType.GODOMALL, AppType.WHOIS, AppType.ETC }) {
			CouponHandler h = handler(t);
			// Non-CAFE24 handlers are given a code with four hyphen-separated parts.
			String s = h.couponScript(t == AppType.CAFE24 ? raw : raw + "-B-C-D");
			assertTrue(t + s, s.contains("\"" + esc + "\""));
			assertFalse(s.contains("<c>"));
			assertTrue(h.loginCheckScript().contains("window.Android.isLogin"));
		}
		// A GODOMALL code without hyphens yields no script, while WHOIS and ETC insert the code
		// whole.
		assertNull(handler(AppType.GODOMALL).couponScript("OKDG20121216"));
		for (AppType t : new AppType[] { AppType.WHOIS, AppType.ETC }) {
			String s = handler(t).couponScript("OKDG20121216");
			assertTrue(s, s.contains("value=\"OKDG20121216\";") && !s.contains("null"));
		}
		String g = handler(AppType.GODOMALL).couponScript("OKDG-2012");
		// With only two parts, the GODOMALL script fills the missing field with an empty string:
		// "OKDG-2012" sets field 1 to "2012" and field 2 to "".
		assertTrue(g, g.contains("couponField[1].value = \"2012\";couponField[2].value = \"\";"));
	}

	@Test
	public void tasksParseServerAnswers() throws Exception {
		ArrayList<String> keys = new ArrayList<>(Arrays.asList("A100", "A200"));
		// Benefits come back as a map from push key to its text.
		Map<String, String> m = new PushBenefitTask(app, keys, false).execute().get();
		assertEquals("전 상품 10% 할인 쿠폰", m.get("A100"));
		assertEquals("무료 배송 쿠폰", m.get("A200"));
		// After the http proxy is closed, only HTTPS requests reach the server. The false variant
		// returns false but has still read CODE. The true variant returns true, leaves an empty
		// code and gets the device recorded.
		Host.closeHttpProxy();
		CouponFetchTask t = new CouponFetchTask(app, false);
		assertFalse(t.execute().get());
		assertEquals(CODE, t.getCouponCode());
		t = new CouponFetchTask(app, true);
		assertTrue(t.execute().get());
		assertEquals("", t.getCouponCode());
		assertTrue(Host.server.couponReceived.contains(DEVICE_KEY));
	}

	@Test
	public void tasksOnFalseOrMissingData() throws Exception {
		Map<String, String> m = new PushBenefitTask(app, new ArrayList<>(Arrays.asList("A100", "Z9")), false).execute().get();
		// A key the server doesn't know maps to an empty string, and an empty key list gives null.
		assertEquals("", m.get("Z9"));
		assertNull(new PushBenefitTask(app, new ArrayList<>(), false).execute().get());
		// Without the server's coupon.down_benefit entry, the fetch succeeds with an empty code.
		Host.server.data.remove("coupon.down_benefit");
		CouponFetchTask t = new CouponFetchTask(app, false);
		assertTrue(t.execute().get());
		assertEquals("", t.getCouponCode());
		// An empty ANDROID_ID makes the fetch fail with no code at all.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "");
		t = new CouponFetchTask(app, false);
		assertFalse(t.execute().get());
		assertNull(t.getCouponCode());
		// Once plain HTTP is cut off, the benefit task returns null.
		Host.closeHttpProxy();
		assertNull(new PushBenefitTask(app, new ArrayList<>(Arrays.asList("A100")), false).execute().get());
	}
}
