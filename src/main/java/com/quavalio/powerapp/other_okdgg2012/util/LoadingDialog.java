/*
 * A ProgressDialog subclass with a static show that sets the title, message, indeterminate and
 * cancel options on a new instance, displays it, and returns it so that the caller can dismiss it.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The spinner shown while a page or a server call loads.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// The dialog is visible on return; the caller owns it and must dismiss it.
		dialog.show();
		return dialog;
	}
}
