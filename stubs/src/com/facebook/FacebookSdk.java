// Stand-in for the Facebook SDK (an ad/analytics service, not rebuilt here): nothing to initialise.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
