// Stand-in for the push host's messaging service under the shortened names the code uses: the push
// host (here a test or the README's start) hands a received message to a(d) and a new token to b(String).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	/** a message was received */
	public void a(d message) {
	}

	/** a new token was issued */
	public void b(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
