// Stand-in for the push host's instance id: it hands out a generated token, stable within the
// process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** the token for a sender and scope */
	public String getToken(String senderId, String scope) {
		return token;
	}
}
