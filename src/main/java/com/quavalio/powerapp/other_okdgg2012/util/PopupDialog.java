/*
 * A dialog built around a caller-supplied view with agree and disagree buttons. Whichever button
 * is tapped, onClick stores that the question was answered and stores the choice in PrefStore. It
 * then closes the dialog and passes the same click on to the confirm listener, if one was set.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quavalio.powerapp.other_okdgg2012.R;

/**
 * The first run's push consent popup: stores the answer, then goes on with the confirm listener.
 */
public class PopupDialog extends Dialog implements View.OnClickListener {

	private View.OnClickListener confirmListener;

	public PopupDialog(Activity activity, View popupView) {
		super(activity);
		setContentView(popupView);
		// Back presses and outside touches can't close it, so it is left only through one of the
		// two buttons, and that always stores an answer.
		setCancelable(false);
		popupView.findViewById(R.id.popup_agree).setOnClickListener(this);
		popupView.findViewById(R.id.popup_disagree).setOnClickListener(this);
	}

	public void setOnConfirmListener(View.OnClickListener listener) {
		confirmListener = listener;
	}

	public void showPopup() {
		show();
	}

	@Override
	public void onClick(View v) {
		PrefStore prefStore = new PrefStore(getContext());
		prefStore.putBoolean("PREF_AGREE_DIALOG", true);
		// Any view other than the agree button counts as a refusal and stores N.
		prefStore.putString("PREF_ALIM_VALUE", v.getId() == R.id.popup_agree ? "Y" : "N");
		dismiss();
		if (confirmListener != null) {
			confirmListener.onClick(v);
		}
	}
}
