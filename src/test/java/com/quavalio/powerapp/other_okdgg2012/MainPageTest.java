/*
 * Robolectric tests drive the launched MainActivity through its WebView, bottom bar, link routing,
 * child windows, file chooser, JavaScript dialogs and back key. They check the intents it starts
 * and what its WebView loads. setUp marks the agree dialog as accepted and clears any pending
 * script before launching, so each test starts on the main page. The small helpers call the
 * activity's own WebViewClient and WebChromeClient the way a page would. Host.nextStarted pops
 * started intents in order, so each assertion consumes the next one and a null result means
 * nothing else was started.
 */
package com.quavalio.powerapp.other_okdgg2012;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	/**
	 * MAIN is the URL the main WebView must load first; PAGE is a second shop page used to build
	 * back and forward history.
	 */
	static final String MAIN = "http://m.shop.example/", PAGE = MAIN + "goods/1";
	Application app;
	MainActivity main;
	WebView web;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		// Written before startApp, so the flag is already stored when the activity is created.
		new PrefStore(app).putBoolean("PREF_AGREE_DIALOG", true);
		// pendingScriptRunsOnResume shows that a pending script is evaluated on resume, so one
		// left in AppConfig by an earlier test is cleared before this launch.
		AppConfig.getInstance().setPendingScript(null);
		main = Host.startApp(Host.launcherIntent());
		web = main.webView;
	}

	private void click(int id) {
		main.findViewById(id).performClick();
	}

	private void back() {
		// Calls onKeyDown directly rather than dispatching a key event, so the activity's own back
		// handling is what runs.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * n is the total number of toasts shown so far, not the number since the last check; text is a
	 * string resource id.
	 */
	private void toast(int n, int text) {
		assertEquals(n, ShadowToast.shownToastCount());
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * True means the activity handled the URL itself, by starting an intent or a screen; false
	 * leaves it for the WebView to load.
	 */
	private boolean route(String url) {
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/**
	 * Acts like a page calling window.open: onCreateWindow must accept the request and put a new
	 * WebView into the transport, which the activity keeps in childWebView.
	 */
	private WebView openChild() {
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
		msg.obj = web.new WebViewTransport();
		assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
		return main.childWebView;
	}

	@Test
	public void mainPageLoadsWithHeadersCookieAgentAndBar() {
		assertEquals(MAIN, shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertEquals("PowerApp", headers.get("PowerApp"));
		assertEquals("ANDROID", headers.get("OS"));
		assertTrue(CookieManager.getInstance().getCookie(MAIN).contains("refurl=powerapp"));
		// The user agent must end with the shop id and the app version, appended to whatever the
		// WebView reports.
		assertTrue(web.getSettings().getUserAgentString().endsWith(";myshop_other_okdgg2012;android_1.0.0"));
		// Bottom bar buttons use drawable ids as their view ids, and they must appear in exactly
		// this child order.
		int[] ids = {R.drawable.back, R.drawable.forword, R.drawable.home, R.drawable.powerapp_invite,
				R.drawable.powerapp_scrap, R.drawable.powerapp_push, R.drawable.alim};
		assertEquals(ids.length, main.bottomLayout.getChildCount());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], main.bottomLayout.getChildAt(i).getId());
		}
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, main.bottomLayout.getVisibility());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
	}

	@Test
	public void bottomBarButtons() {
		// With no history, both back and forward show the page_back toast, so the count reaches 2
		// after forward.
		click(R.drawable.back);
		toast(1, R.string.page_back);
		click(R.drawable.forword);
		toast(2, R.string.page_back);
		// Two pushed entries leave PAGE current with MAIN behind it, so back reaches MAIN and
		// forward returns to PAGE.
		shadowOf(web).pushEntryToHistory(MAIN);
		shadowOf(web).pushEntryToHistory(PAGE);
		click(R.drawable.back);
		assertEquals(MAIN, web.getUrl());
		click(R.drawable.forword);
		assertEquals(PAGE, web.getUrl());
		click(R.drawable.home);
		assertEquals(MAIN, shadowOf(web).getLastLoadedUrl());
		click(R.drawable.powerapp_invite);
		String invite = Host.nextStarted().getStringExtra(Intent.EXTRA_TEXT);
		// The invite text must start with the fixed prefix and end with a newline followed by the
		// app page link carrying shop_id.
		assertTrue(invite, invite.startsWith("오케이디지지") && invite.endsWith("\nhttp://app.example/m/app.html?shop_id=okdgg2012"));
		click(R.drawable.powerapp_scrap);
		Intent scrap = Host.nextStarted();
		assertEquals(Intent.ACTION_SEND, scrap.getAction());
		assertEquals(web.getUrl(), scrap.getStringExtra(Intent.EXTRA_TEXT));
		click(R.drawable.powerapp_push);
		assertEquals(PushHistoryActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		// alim toggles the popup: the first click shows a PushDialog, and the second hides that
		// same popup.
		click(R.drawable.alim);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup instanceof PushDialog && popup.isShowing());
		click(R.drawable.alim);
		assertFalse(popup.isShowing());
	}

	@Test
	public void pageLinksOpenTheirTargets() {
		String[][] cases = {
				{"powerappad://powerappAD?load_url=" + Uri.encode("http://ad.example/1"), "http://ad.example/1"},
				{"market://details?id=com.example.app", "market://details?id=com.example.app"},
				{"tel:0212345678", "tel:0212345678"},
				{"intent://pay#Intent;scheme=payco;package=com.nhnent.payapp;end", "payco://pay"}};
		for (String[] c : cases) {
			assertTrue(c[0], route(c[0]));
			Intent started = Host.nextStarted();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(c[1], started.getDataString());
		}
		// An ordinary shop page is left to the WebView and starts nothing.
		assertFalse(route(PAGE));
		assertNull(Host.nextStarted());
		WebView child = openChild();
		// In a child window the intent link is handled in onPageStarted, not
		// shouldOverrideUrlLoading; the null that follows shows only one intent was started.
		shadowOf(child).getWebViewClient().onPageStarted(child, "intent://talk#Intent;scheme=kakaotalk;package=com.kakao.talk;end", null);
		assertEquals("kakaotalk://talk", Host.nextStarted().getDataString());
		assertNull(Host.nextStarted());
		// The zip code search page goes to CommonWebView, which must load the same URL.
		String zip = MAIN + "member/zip.html?url=searchZipCode";
		assertTrue(route(zip));
		CommonWebView page = Host.launch(Host.nextStarted());
		assertEquals(zip, shadowOf((WebView) page.findViewById(R.id.common_webview)).getLastLoadedUrl());
	}

	@Test
	public void missingAppsGoToTheirStorePages() {
		// With checkActivities on, an intent that no activity resolves fails to start. Only a
		// market handler is registered, so every payment or security app link falls back to its
		// store page.
		shadowOf(app).checkActivities(true);
		ComponentName store = new ComponentName("com.android.vending", "Store");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
		String[][] cases = {
				{"ispmobile://TID=1", "kvp.jjy.MispAndroid320"},
				{"intent://lottecard/pay#Intent;scheme=lotteappcard;package=com.lcacApp;end", "com.lcacApp"},
				{"mpocket.online.ansimclick://pay", "kr.co.samsungcard.mpocket"},
				{"intent://mvaccine#Intent;scheme=mvaccine;end", "com.TouchEn.mVaccine.webs"},
				{"shinhan-sr-ansimclick://pay", "com.shcard.smartpay"},
				{"hdcardappcardansimclick://pay", "com.hyundaicard.appcard"},
				{"intent://pay#Intent;scheme=hanaskcard;package=com.hanaskcard.paycla;end", "com.hanaskcard.paycla"},
				{"intent://pay#Intent;scheme=paypin;package=com.skp.android.paypin;end", "com.skp.android.paypin"},
				{"intent://citispayapp#Intent;scheme=citispayapp;end", "com.citibank.cardapp"},
				{"intent://pay#Intent;scheme=payco;package=com.nhnent.payapp;end", "com.nhnent.payapp"},
				{"intent://v3#Intent;scheme=droidx3web;end", "net.nshc.droidx3web"},
				{"paypin://pay", "com.skp.android.paypin"}};
		for (String[] c : cases) {
			assertTrue(c[0], route(c[0]));
			assertEquals(c[0], "market://details?id=" + c[1], Host.nextStarted().getDataString());
			// Each link starts only the store intent, nothing more.
			assertNull(Host.nextStarted());
		}
		WebView child = openChild();
		shadowOf(child).getWebViewClient().onPageStarted(child, "intent://talk#Intent;scheme=kakaotalk;package=com.kakao.talk;end", null);
		// From a child window, the store page is opened for a result; a cancelled result closes
		// the child with window.close().
		ShadowActivity.IntentForResult market = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("market://details?id=com.kakao.talk", market.intent.getDataString());
		shadowOf(main).receiveResult(market.intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:window.close();", shadowOf(child).getLastEvaluatedJavascript());
	}

	@Test
	public void pageWindowsFilesDialogsAndBridge() throws Exception {
		WebView child = openChild();
		// Opening a child sets isChildWindow, hides the main WebView and adds the child to
		// webview_container; onCloseWindow undoes all three.
		assertTrue(main.isChildWindow);
		assertEquals(View.GONE, web.getVisibility());
		FrameLayout container = main.findViewById(R.id.webview_container);
		assertSame(container, child.getParent());
		shadowOf(child).getWebChromeClient().onCloseWindow(child);
		assertFalse(main.isChildWindow);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertNull(child.getParent());

		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// One-element array so the lambda can record the URIs handed back.
		Uri[][] picked = {null};
		assertTrue(chrome.onShowFileChooser(web, uris -> picked[0] = uris, null));
		// The file chooser wraps an ACTION_GET_CONTENT request for images in a chooser intent,
		// stored under EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertEquals(Uri.parse("content://media/1"), picked[0][0]);
		// CommonWebView's chrome client has the older openFileChooser(ValueCallback, String) form,
		// so it is found and called by reflection; a cancelled pick must answer the callback with
		// null.
		CommonWebView page = Host.launch(new Intent(app, CommonWebView.class).putExtra("mUrl", PAGE));
		WebChromeClient pageChrome = shadowOf((WebView) page.findViewById(R.id.common_webview)).getWebChromeClient();
		Method open = pageChrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
		open.setAccessible(true);
		boolean[] answered = {false};
		open.invoke(pageChrome, (ValueCallback<Uri>) uri -> answered[0] = uri == null, "image/*");
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(answered[0]);

		boolean[] confirmed = {false};
		// An alert becomes an AlertDialog whose positive button confirms the JsResult; for
		// confirm, the negative button cancels it.
		chrome.onJsAlert(web, MAIN, "alert!", new JsResult(r -> confirmed[0] = r.getResult()));
		answer("alert!", AlertDialog.BUTTON_POSITIVE);
		assertTrue(confirmed[0]);
		// The listener does nothing; only the shadow's wasCancelled flag is checked.
		JsResult result = new JsResult(r -> {});
		chrome.onJsConfirm(web, MAIN, "sure?", result);
		answer("sure?", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(result).wasCancelled());

		MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(web).getJavascriptInterface("Android");
		// showHTML must turn each file input into a button that calls window.Android.fileUpload()
		// and reload the page through loadDataWithBaseURL; that reload appears only after
		// Host.run(50).
		bridge.showHTML("<form><input type=\"file\" name=\"f\"></form>");
		Host.run(50);
		assertEquals("<form><input type=\"button\" onClick=\"javascript:window.Android.fileUpload();\"  name=\"f\"></form>",
				shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	/**
	 * Checks that the latest dialog shows message, clicks button, then runs Host for 50 so the
	 * JsResult callback has fired before the caller asserts.
	 */
	private void answer(String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		Host.run(50);
	}

	@Test
	public void backKeyClosesChildPopupPageThenExits() {
		WebView child = openChild();
		back();
		assertEquals("javascript:window.close();", shadowOf(child).getLastEvaluatedJavascript());
		shadowOf(child).getWebChromeClient().onCloseWindow(child);
		click(R.drawable.alim);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		back();
		assertFalse(popup.isShowing());
		shadowOf(web).pushEntryToHistory(MAIN);
		shadowOf(web).pushEntryToHistory(PAGE);
		back();
		assertEquals(MAIN, web.getUrl());
		assertEquals(0, ShadowToast.shownToastCount());
		back();
		toast(1, R.string.back_press);
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backPressAfterTwoSecondsWarnsAgain() throws Exception {
		back();
		// A second press 2.1 s later warns again instead of exiting, so the first warning has
		// lapsed by then.
		Thread.sleep(2100);
		back();
		toast(2, R.string.back_press);
		assertFalse(main.isFinishing());
	}

	@Test
	public void pendingScriptRunsOnResume() {
		AppConfig.getInstance().setPendingScript("javascript:showCoupon();");
		// Pause then resume must evaluate the pending script in the main WebView and clear it from
		// AppConfig.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		assertEquals("javascript:showCoupon();", shadowOf(web).getLastEvaluatedJavascript());
		assertNull(AppConfig.getInstance().getPendingScript());
	}
}
