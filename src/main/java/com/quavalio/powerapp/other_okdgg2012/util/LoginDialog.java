/*
 * An AlertDialog whose only content is the member id passed in as its message; it sets no title or
 * buttons of its own.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the logged-in member's id.
 */
public class LoginDialog extends AlertDialog {

	public LoginDialog(Context context, String memberId) {
		super(context);
		setMessage(memberId);
	}
}
