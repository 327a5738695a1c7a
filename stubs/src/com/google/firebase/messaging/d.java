// Stand-in for the push host's received message under the shortened name the code uses.
package com.google.firebase.messaging;

import java.util.Map;

public class d {

	private final String from;
	private final Map<String, String> data;

	public d(String from, Map<String, String> data) {
		this.from = from;
		this.data = data;
	}

	/** sender */
	public String a() {
		return from;
	}

	/** data map */
	public Map<String, String> b() {
		return data;
	}
}
