// Stand-in for the Facebook SDK's app-event logger (an analytics service, not rebuilt here).
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

	public static void activateApp(Application application) {
	}
}
