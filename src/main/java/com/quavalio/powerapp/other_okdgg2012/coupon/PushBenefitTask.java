/*
 * Fetches in the background the benefit text for each push key from a push info API, then signals
 * a MarkReadHandler. The keys are sent joined by | as rkey, and the data object of the reply is
 * read back one key at a time into benefitMap. onPreExecute shows a loading dialog; onPostExecute
 * closes it and sends the message set through setHandler, which must be called before the task
 * runs for any message to go out.
 */
package com.quavalio.powerapp.other_okdgg2012.coupon;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.quavalio.powerapp.other_okdgg2012.PushHistoryActivity;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil.LogLevel;
import com.quavalio.powerapp.other_okdgg2012.util.HttpHelper;
import com.quavalio.powerapp.other_okdgg2012.util.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBenefitTask extends AsyncTask<Void, Void, HashMap<String, String>> {

	private final String apiUrl = "http://api.example/API/powerapp_info.html";
	
	/**
	 * Stays null when pushKeys is empty or an exception occurs before the map is created;
	 * otherwise it holds one entry for each key read.
	 */
	private HashMap<String, String> benefitMap = null;
	
	private Context context;
	private boolean successFlag;
	private LoadingDialog progressDialog;
	
	private ArrayList<String> pushKeys;
	
	private PushHistoryActivity.MarkReadHandler handler;
	private int messageArg;
	
	public PushBenefitTask(Context context, ArrayList<String> pushKeys, boolean success) {
		this.context = context;
		this.successFlag = success;
		this.pushKeys = pushKeys;
	}
	
	@Override
	protected HashMap<String, String> doInBackground(Void... params) {
		if (pushKeys.size() > 0) {
			String keyString = "";
			String benefit;
			
			for (int i = 0; i < pushKeys.size(); i++) {
				// Example: keys a and b build |a|b, and the leading bar is then cut to give a|b.
				keyString += "|" + pushKeys.get(i);
			}
			
			if (keyString.length() > 1) {
				keyString = keyString.substring(1);
			}

			HttpHelper httpHelper = new HttpHelper();
			
			// Add request parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.adminId));
			nameValuePairs.add(new BasicNameValuePair("type", "GET_PUSH_BENEFIT"));
			nameValuePairs.add(new BasicNameValuePair("ddk", AppUtil.getDeviceKey(context)));
			
			// Unlike CouponFetchTask, the success parameter is sent only when the flag is true.
			if (successFlag) {
				nameValuePairs.add(new BasicNameValuePair("success", String.valueOf(successFlag)));		
			}
			
			try {
				nameValuePairs.add(new BasicNameValuePair("rkey", keyString));
				
				AppUtil.log(LogLevel.ERROR, "rkey : " + keyString);

				String response = httpHelper.request(apiUrl, HttpHelper.POST, nameValuePairs);
				
				AppUtil.log(LogLevel.ERROR, "response : " + response);

				JSONObject resObject = new JSONObject(response);

				boolean result = resObject.getBoolean("result");
				
				benefitMap = new HashMap<String, String>();
				
				if (result) {
					JSONObject bObject = resObject.getJSONObject("data");

					if (bObject.length() > 0) {
						for (int i = 0; i < pushKeys.size(); i++) {
							// getString throws for a key absent from data, which ends the loop
							// with only the earlier keys stored.
							benefit = bObject.getString(pushKeys.get(i));
							
							// A JSON null read as a string comes back as the text null; it is
							// stored as empty.
							if (benefit.equals("null")) {
								benefit = "";
							}
							
							benefitMap.put(pushKeys.get(i), benefit);
						}
					}
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
		}
		
		return benefitMap;
	}
	
	public void setHandler(PushHistoryActivity.MarkReadHandler handler, int arg1) {
		this.handler = handler;
		this.messageArg = arg1;
	}
	
	protected void notifyBenefitsLoaded(HashMap<String, String> result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if (handler != null) {
			Message msg = new Message();
			// The message carries only what set to 0 and the arg1 given to setHandler; the map is
			// not passed, so the receiver cannot read benefits from it.
			msg.what = 0;
			msg.arg1 = messageArg;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onPostExecute(HashMap<String, String> result) {
		notifyBenefitsLoaded(result);
	}
	
	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		progressDialog = LoadingDialog.show(context, "", "", true, false, null);
	}
}
