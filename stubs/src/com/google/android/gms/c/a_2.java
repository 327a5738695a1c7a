// Stand-in for the push host's cloud messaging helper under the shortened names the code uses: the
// message type is the intent's message_type extra, "gcm" when absent.
package com.google.android.gms.c;

import android.content.Context;
import android.content.Intent;

public class a_2 {

	private static final a_2 instance = new a_2();

	/** the instance */
	public static a_2 a(Context context) {
		return instance;
	}

	/** the message type of a received intent */
	public String a(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? "gcm" : type;
	}
}
