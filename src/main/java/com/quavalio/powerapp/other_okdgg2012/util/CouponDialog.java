/*
 * Shows a non-cancelable notice dialog with three buttons and reports the choice to the callback
 * as "Y" (open) or "N". Only "not today" also stores the current date, as yyyyMMdd, under
 * PREF_CHECKONEDAY_VALUE.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quavalio.powerapp.other_okdgg2012.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The shop's daily notice: "Y" when the user opens it; "not today" keeps it away until tomorrow.
 */
public class CouponDialog {

	/**
	 * Called once per dialog, from the tapped button.
	 */
	public interface Callback {
		void onResult(String result);
	}

	private final Context context;
	private final Callback callback;

	public CouponDialog(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void show() {
		new AlertDialog.Builder(context).setMessage(R.string.notice_message)
				.setPositiveButton(R.string.notice_open, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult("Y");
					}
				}).setNeutralButton(R.string.notice_not_today, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The date is formatted in the device's default time zone, so "today"
						// means the user's local day.
						String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
						// The date is saved before onResult runs, so the callback already sees it
						// in the preferences.
						new PrefStore(context).putString("PREF_CHECKONEDAY_VALUE", today);
						callback.onResult("N");
					}
				}).setNegativeButton(R.string.notice_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult("N");
					}
				}).setCancelable(false).create().show();
	}
}
