package com.quavalio.powerapp.other_okdgg2012;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;

/**
 * Gets the push token and hands it to GCMIntentServiceSDK as a registration, which stores it and
 * registers it with the push server.
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String token = FirebaseInstanceId.getInstance().getToken(AppConfig.senderId, "FCM");
		Intent registration = new Intent(this, GCMIntentServiceSDK.class);
		registration.setAction("com.google.android.c2dm.intent.REGISTRATION");
		registration.putExtra("registration_id", token);
		startService(registration);
	}
}
