/*
 * Covers starting the app: IntroActivity's permission screen and its results, direct links from an
 * extra or a data URI, and the back key during the splash. It also covers the server version
 * check, retries of the config load, the one-time push consent popup and opening push history for
 * unread pushes. Each test gets a reset server and device from Host.start, with consent already
 * answered. deniedIntro launches the intro with both permissions denied and a direct link, so the
 * permission path runs.
 */
package com.quavalio.powerapp.other_okdgg2012;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.quavalio.powerapp.other_okdgg2012.util.PopupDialog;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The two permissions IntroActivity asks for, in the order it requests them.
	 */
	static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	static final String MAIN = "http://m.shop.example/", LINK = MAIN + "goods/1";
	Application app;
	PrefStore prefs;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		prefs = new PrefStore(app);
		prefs.putBoolean("PREF_AGREE_DIALOG", true);
	}

	private IntroActivity deniedIntro() {
		shadowOf(app).denyPermissions(PERMS);
		return Host.launch(Host.launcherIntent().putExtra("direct_link", LINK));
	}

	private static String url(MainActivity main) {
		return main.webView == null ? null : shadowOf(main.webView).getLastLoadedUrl();
	}

	private void assertStarted(Class<?> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Checks that the latest alert shows the given string resource, accepts it and gives the
	 * looper 50 ms to react.
	 */
	private void confirm(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(50);
	}

	@Test
	public void missingPermissionsAskedThenMainOpens() {
		IntroActivity intro = deniedIntro();
		// With permissions denied, nothing is started and the permission panel is visible.
		assertNull(Host.nextStarted());
		assertEquals(View.VISIBLE, intro.findViewById(R.id.permission_linear).getVisibility());
		// mid3_txt opens this app's details page in the system settings.
		intro.findViewById(R.id.mid3_txt).performClick();
		Intent settings = Host.nextStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		// ok_txt requests permissions after a delay: nothing is requested by 50 ms, but by 150 ms
		// both have been, with request code 128.
		intro.findViewById(R.id.ok_txt).performClick();
		Host.run(50);
		assertNull(shadowOf(intro).getLastRequestedPermission());
		Host.run(100);
		assertEquals(128, shadowOf(intro).getLastRequestedPermission().requestCode);
		assertArrayEquals(PERMS, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(PERMS);
		// A full grant starts MainActivity with the direct link carried along, shows the agree
		// toast and finishes the intro.
		intro.onRequestPermissionsResult(128, PERMS, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
		Intent main = Host.nextStarted();
		assertStarted(MainActivity.class, main);
		assertEquals(LINK, main.getStringExtra("direct_link"));
		assertEquals(app.getString(R.string.loginActivityAgreeUsePermissionStr), ShadowToast.getTextOfLatestToast());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void permissionResults() {
		// No results, or either permission denied, each counts as a refusal: the intro finishes
		// with the refusal toast and starts nothing.
		int[][] grants = {{}, {PERMISSION_GRANTED, PERMISSION_DENIED}, {PERMISSION_DENIED, PERMISSION_GRANTED}};
		for (int i = 0; i < grants.length; i++) {
			IntroActivity intro = deniedIntro();
			intro.onRequestPermissionsResult(128, PERMS, grants[i]);
			assertTrue(intro.isFinishing());
			assertNull(Host.nextStarted());
			assertEquals(app.getString(R.string.loginActivityNoAgreeUsePermissionStr), ShadowToast.getTextOfLatestToast());
		}
		IntroActivity intro = deniedIntro();
		// A result for another request code is ignored.
		intro.onRequestPermissionsResult(7, PERMS, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
		assertFalse(intro.isFinishing());
		assertNull(Host.nextStarted());
	}

	@Test
	public void directLinkFromExtraOrDataUriLoads() {
		String other = MAIN + "event/2";
		// Both the direct_link extra and a direct_link query parameter on a custom-scheme data URI
		// are honoured.
		Intent[] launches = {Host.launcherIntent().putExtra("direct_link", LINK),
				Host.launcherIntent().setData(Uri.parse("okdgg://open?direct_link=" + Uri.encode(other)))};
		String[] expected = {LINK, other};
		for (int i = 0; i < 2; i++) {
			MainActivity main = Host.startApp(launches[i]);
			assertTrue(Host.launched.get(0).isFinishing());
			// The main page loads first, and the direct link only after a further 2 s.
			assertEquals(MAIN, url(main));
			Host.run(2000);
			assertEquals(expected[i], url(main));
			// Clearing launched makes index 0 the next round's intro.
			Host.launched.clear();
		}
	}

	@Test
	public void backDuringSplashWarnsBeforeExit() {
		Host.launch(Host.launcherIntent());
		MainActivity main = Host.launch(Host.nextStarted());
		// webView is still null during the splash; back then only shows a toast and keeps the
		// activity.
		assertNull(main.webView);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(app.getString(R.string.back_press), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void newerServerVersionAsksForUpdate() {
		// A server version above the app's holds back the main page; accepting the alert opens the
		// market details page and finishes.
		Host.server.data.setProperty("config.app_version", "1.0.1");
		MainActivity main = Host.startApp(Host.launcherIntent());
		assertNull(main.webView);
		confirm(R.string.version_txt);
		assertEquals("market://details?id=" + app.getPackageName(), Host.nextStarted().getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void versionComparison() {
		// 1.0.0 and 0.9.9 let the main page load, while 1.0.10 keeps it from loading.
		String[] versions = {"1.0.0", "0.9.9", "1.0.10"};
		for (int i = 0; i < versions.length; i++) {
			Host.server.data.setProperty("config.app_version", versions[i]);
			MainActivity main = Host.startApp(Host.launcherIntent());
			assertEquals(versions[i], i == 2, url(main) == null);
		}
	}

	@Test
	public void serverDownRetriesFiveTimesThenFails() throws Exception {
		// With plain HTTP cut off, the config load is tried until retryCount reaches 5, and then
		// the failure alert closes the app.
		Host.closeHttpProxy();
		MainActivity main = Host.startApp(Host.launcherIntent());
		assertEquals(5, main.retryCount);
		confirm(R.string.setting_fail);
		assertTrue(main.isFinishing());
	}

	@Test
	public void retryGoesOnWhenServerComesBack() throws Exception {
		// background work runs only when the test says, so the server is back for exactly the third try
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Host.closeHttpProxy();
		Host.launch(Host.launcherIntent());
		MainActivity main = Host.launch(Host.nextStarted());
		// Each round runs queued background work and then the main looper's pending messages until
		// two tries have failed; the bound of 10 rounds keeps the loop finite.
		for (int i = 0; i < 10 && main.retryCount < 2; i++) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, main.retryCount);
		// The proxy points at the server again before the queued third try runs, so that try
		// succeeds, the main page loads and no dialog is shown.
		System.setProperty("http.proxyPort", String.valueOf(Host.server.port()));
		// Clearing the override lets later tasks run without manual stepping.
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();
		assertTrue(Host.runUntil(10000, () -> url(main) != null));
		assertEquals(MAIN, url(main));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstRunAsksPushConsentOnce() {
		// On a first run, the consent popup appears before the main page loads. Disagreeing stores
		// N, marks consent as answered, and the page then loads.
		prefs.putBoolean("PREF_AGREE_DIALOG", false);
		MainActivity main = Host.startApp(Host.launcherIntent());
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof PopupDialog);
		assertNull(url(main));
		popup.findViewById(R.id.popup_disagree).performClick();
		assertFalse(popup.isShowing());
		assertTrue(prefs.getBoolean("PREF_AGREE_DIALOG", false));
		assertEquals("N", prefs.getString("PREF_ALIM_VALUE", ""));
		assertEquals(MAIN, url(main));
		// A second start adds no dialog, since the answer is already stored.
		int shown = ShadowDialog.getShownDialogs().size();
		MainActivity again = Host.startApp(Host.launcherIntent());
		assertTrue(Host.runUntil(10000, () -> url(again) != null));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void unreadBadgeOpensPushHistory() {
		// Two unread pushes make the app start PushHistoryActivity within a second after the main
		// page loads.
		prefs.putInt("PREF_BADGE_COUNT", 2);
		MainActivity main = Host.startApp(Host.launcherIntent());
		assertEquals(MAIN, url(main));
		Host.run(1000);
		assertStarted(PushHistoryActivity.class, Host.nextStarted());
	}
}
