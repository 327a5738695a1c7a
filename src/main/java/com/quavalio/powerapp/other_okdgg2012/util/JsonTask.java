package com.quavalio.powerapp.other_okdgg2012.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Fetches a page's data from the address given; null when it does not load.
 */
public class JsonTask extends AsyncTask<String, Void, String> {

	public JsonTask(Context context) {
	}

	@Override
	protected String doInBackground(String... params) {
		return new HttpHelper().request(params[0], 1, null);
	}
}
