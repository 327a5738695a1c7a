package com.quavalio.powerapp.other_okdgg2012.util;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of a window the page opens.
 */
public class ChildWebView extends WebView {

	public ChildWebView(Context context) {
		super(context);
	}
}
