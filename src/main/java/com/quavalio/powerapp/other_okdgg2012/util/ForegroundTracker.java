package com.quavalio.powerapp.other_okdgg2012.util;

import android.webkit.WebView;

/**
 * Whether a screen of the app is in front, and the main page's web view.
 */
public class ForegroundTracker {

	private static final ForegroundTracker instance = new ForegroundTracker();

	private boolean foreground;
	private WebView webView;

	public static ForegroundTracker getInstance() {
		return instance;
	}

	public void setForeground(boolean foreground) {
		this.foreground = foreground;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}
}
