package com.quavalio.powerapp.other_okdgg2012.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quavalio.powerapp.other_okdgg2012.R;

/**
 * Acts on a push: either opens its page in the main screen (and has the row marked read), or
 * shows its benefit with its message.
 */
public class AddressTask extends Thread {

	private final Context context;
	private final boolean opensPage;
	private String loadUrl;
	private int id;
	private String benefit;
	private String message;
	private Handler handler;

	/** Opens loadUrl in the main screen; the handler then gets what 0 with arg1 the row id. */
	public AddressTask(Context context, String loadUrl, int id, String keyPrefix) {
		this.context = context;
		this.opensPage = true;
		this.loadUrl = loadUrl;
		this.id = id;
	}

	/** Shows the benefit of push sid with its message. */
	public AddressTask(Context context, String benefit, String message, String sid) {
		this.context = context;
		this.opensPage = false;
		this.benefit = benefit;
		this.message = message;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (opensPage) {
					Intent intent = new Intent(context, AppManager.getInstance().getMainActivityClass());
					intent.putExtra("direct_link", loadUrl);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(0, id, 0));
					}
				} else {
					new AlertDialog.Builder(context).setTitle(R.string.benefit_title)
							.setMessage(message + "\n\n" + benefit)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			}
		});
	}
}
