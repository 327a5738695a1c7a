// Stand-in for the Facebook SDK's deferred app links (an ad service, not rebuilt here). It hands the
// handler no link, unless a test's own call to setDeferredLink has set one; a link is handed once.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public final class AppLinkData {

	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private static Uri deferredLink;

	private final Uri targetUri;

	private AppLinkData(Uri targetUri) {
		this.targetUri = targetUri;
	}

	public static void setDeferredLink(Uri link) {
		deferredLink = link;
	}

	public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
		Uri link = deferredLink;
		deferredLink = null;
		handler.onDeferredAppLinkDataFetched(link == null ? null : new AppLinkData(link));
	}

	public Uri getTargetUri() {
		return targetUri;
	}
}
