/*
 * Holds the shop's settings in static fields and in one shared instance, so every part of the app
 * reads and writes the same values. The static settings map holds the share options under the USE_
 * and SHARE_ keys. The instance's config map holds the server values under the KEY_ names and
 * DEFAULT_URL.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The shop's settings: this app's fixed ids, and the config and share settings that SplashTask
 * loads from the shop server.
 */
public class AppConfig {

	public static final String SHOP_ID = "okdgg2012";
	/**
	 * Passed as the sender when RegistrationIntentService requests the push token.
	 */
	public static String senderId = "640212201612";
	public static String adminId = "okdgg2012";
	public static String directLink;

	// config keys, as the shop server names them
	public static final String KEY_APP_VERSION = "app_version";
	public static final String KEY_MAIN_URL = "main_url";
	public static final String KEY_NOTICE_USE = "notice_use";
	public static final String KEY_COUPON_URL = "coupon_url";
	public static final String KEY_COUPON_CODE = "coupon_code";
	public static final String KEY_SHOP_NAME = "shop_name";
	public static final String KEY_SPLASH_URL = "splash_url";
	public static final String DEFAULT_URL = "default_url";

	// share settings
	public static final String USE_KAKAO = "use_kakao";
	public static final String USE_FACEBOOK = "use_facebook";
	public static final String USE_TWITTER = "use_twitter";
	public static final String USE_KAKAO_STORY = "use_kakao_story";
	public static final String USE_INSTAGRAM = "use_instagram";
	public static final String SHARE_APP_KEY = "share_app_key";

	/**
	 * Static and mutable, so any code that writes it changes the value seen by every reader in the
	 * process.
	 */
	public static final Map<String, String> settings = new HashMap<String, String>();

	private static final AppConfig instance = new AppConfig();

	/**
	 * Reached only through getInstance().getConfig(), which returns this live map, not a copy.
	 */
	private final Map<String, String> config = new HashMap<String, String>();
	/**
	 * A script kept for later; it stays null until set, and setting it replaces any earlier one.
	 */
	private String pendingScript;

	public static AppConfig getInstance() {
		return instance;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public String getPendingScript() {
		return pendingScript;
	}

	public void setPendingScript(String script) {
		pendingScript = script;
	}
}
