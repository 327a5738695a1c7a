/*
 * In the background, POSTs the shop id and "ANDROID" to the config endpoint, then copies every
 * entry of the response's "config" and "settings" objects into AppConfig's two maps. The result is
 * true only when a response came back, its result flag is true and both objects were read. A null
 * response, a false flag or unreadable JSON gives false. On the main thread, onPostExecute shows
 * the configured splash image when asked and loading worked, then reports the outcome to the
 * callback.
 */
package com.quavalio.powerapp.other_okdgg2012.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavalio.powerapp.other_okdgg2012.loading.LoadCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the shop's config and share settings from the shop server into AppConfig behind the
 * splash, then tells the callback whether that worked.
 */
public class SplashTask extends AsyncTask<Void, Void, Boolean> {

	private static final String CONFIG_URL = "http://api.example/API/powerapp_config.html";

	private final ImageView splashImage;
	private final boolean showSplash;
	private LoadCallback callback;

	/** showSplash: the splash image of the config is shown once it has loaded. */
	public SplashTask(Context context, ImageView splashImage, boolean showSplash) {
		this.splashImage = splashImage;
		this.showSplash = showSplash;
	}

	public void setCallback(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("shop_id", AppConfig.SHOP_ID));
		nameValuePairs.add(new BasicNameValuePair("os", "ANDROID"));
		String response = new HttpHelper().request(CONFIG_URL, HttpHelper.POST, nameValuePairs);
		if (response == null) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(response);
			// optBoolean gives false when "result" is missing or not a boolean, so such an answer
			// counts as a failure.
			if (!json.optBoolean("result")) {
				return false;
			}
			// config is copied before settings. If "settings" is missing, the config entries
			// already copied stay in AppConfig even though false is returned.
			copy(json.getJSONObject("config"), AppConfig.getInstance().getConfig());
			copy(json.getJSONObject("settings"), AppConfig.settings);
			return true;
		} catch (JSONException e) {
			AppUtil.log(AppUtil.LogLevel.ERROR, "config unreadable : " + response);
			return false;
		}
	}

	private static void copy(JSONObject from, Map<String, String> to) throws JSONException {
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// getString turns numbers and booleans into text, so 3 is stored as "3". Copied keys
			// overwrite existing ones, and keys absent from the response are left as they were.
			to.put(key, from.getString(key));
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		String splashUrl = AppConfig.getInstance().getConfig().get(AppConfig.KEY_SPLASH_URL);
		// The splash URL is read even after a failure, but it is only used when success is true
		// and the URL is non-empty.
		if (success && showSplash && splashUrl != null && splashUrl.length() > 0) {
			ImageLoader.getInstance().displayImage(splashUrl, splashImage);
		}
		if (callback != null) {
			callback.onLoaded(success);
		}
	}
}
