package com.quavalio.powerapp.other_okdgg2012.util;

import android.content.Context;
import android.webkit.ValueCallback;

import org.json.JSONTokener;

/**
 * Reads the logged-in member from the main page.
 */
public class ScriptRunner {

	public interface ScriptCallback {
		void onResult(String result);
	}

	private static final String LOGIN_INFO_SCRIPT =
			"(function(){var e=document.getElementById('member_id');return e?e.value:'';})()";

	public ScriptRunner(Context context) {
	}

	/** Hands the callback the member id of the page's login, empty when nobody is logged in. */
	public void requestLoginInfo(final ScriptCallback callback) {
		AppUtil.evaluateScript(ForegroundTracker.getInstance().getWebView(), LOGIN_INFO_SCRIPT, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				Object result = null;
				try {
					result = new JSONTokener(value).nextValue();
				} catch (Exception e) {
					AppUtil.log(AppUtil.LogLevel.WARN, "login info unreadable : " + value);
				}
				callback.onResult(result instanceof String ? (String) result : "");
			}
		});
	}
}
