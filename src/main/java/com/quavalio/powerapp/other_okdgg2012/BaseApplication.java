/*
 * Sets up the app process: it installs multidex support, starts the Facebook SDK with app-event
 * logging, and asks once for a deferred app link. When that link arrives with a target URI that
 * has a query string, the intro screen is opened.
 */
package com.quavalio.powerapp.other_okdgg2012;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;

public class BaseApplication extends MultiDexApplication {

	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(base);
	    // Installing multidex here, before onCreate runs, lets classes in secondary dex files load
	    // when the SDK calls below need them.
	    MultiDex.install(this);
	}    

	@Override
	public void onCreate() {
		super.onCreate();
		// The SDK is initialized before activateApp so that the launch event can be logged.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
	    
	    AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler()
	    {
	        @Override
	        public void onDeferredAppLinkDataFetched(final AppLinkData appLinkData)
	        {
                   // The completion handler may run off the main thread, so the activity start is
                   // posted to the main looper.
                   new Handler(Looper.getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                      	 if(appLinkData != null) {
                      		 if(appLinkData.getTargetUri() != null && appLinkData.getTargetUri().getEncodedQuery() != null){
                      			 Intent openLink = new Intent(BaseApplication.this, IntroActivity.class);
                      			 // started from the application context, so a new task is required
                      			 openLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                              startActivity(openLink);
                      		 }
                      	 }
                       }
                   });
	        }
	    });		
		
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	

}
