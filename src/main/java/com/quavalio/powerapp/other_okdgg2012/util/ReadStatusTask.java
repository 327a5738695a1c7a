/*
 * An AsyncTask that POSTs to the share endpoint off the main thread. It sends admin_id and shop_id
 * from AppConfig, the given key, and the site index as "sns". Its result is whatever HttpHelper
 * returns for that request.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reports a share of a push to the shop server: the push key and the site index.
 */
public class ReadStatusTask extends AsyncTask<Void, Void, String> {

	private static final String SHARE_URL = "http://api.example/API/powerapp_share.html";

	private final String key;
	private final int siteIndex;

	public ReadStatusTask(String key, int siteIndex) {
		this.key = key;
		this.siteIndex = siteIndex;
	}

	@Override
	protected String doInBackground(Void... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.adminId));
		nameValuePairs.add(new BasicNameValuePair("shop_id", AppConfig.SHOP_ID));
		nameValuePairs.add(new BasicNameValuePair("key", key));
		// The index goes out as its decimal text, so 3 is sent as "3".
		nameValuePairs.add(new BasicNameValuePair("sns", String.valueOf(siteIndex)));
		// No onPostExecute is defined, so the response reaches only a caller that reads the task's
		// result, for example through get().
		return new HttpHelper().request(SHARE_URL, HttpHelper.POST, nameValuePairs);
	}
}
