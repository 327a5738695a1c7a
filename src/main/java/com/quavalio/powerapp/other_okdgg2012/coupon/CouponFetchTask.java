/*
 * Posts the admin id, device key and a success flag to a push API in the background and reads back
 * whether a coupon benefit still needs applying. doInBackground sets couponCode as a side effect,
 * so getCouponCode is meaningful only after the task finishes. A loading dialog is shown in
 * onPreExecute and dismissed in onPostExecute.
 */
package com.quavalio.powerapp.other_okdgg2012.coupon;

import android.content.Context;
import android.os.AsyncTask;

import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil.LogLevel;
import com.quavalio.powerapp.other_okdgg2012.util.HttpHelper;
import com.quavalio.powerapp.other_okdgg2012.util.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponFetchTask extends AsyncTask<Void, Void, Boolean> {
	private final String apiUrl = "https://api.example/API/powerapp_push.html";
	
	/**
	 * Stays null when the request or parsing fails or when result is not true; an empty string
	 * means there is nothing to apply.
	 */
	private String couponCode = null;
	private Context context;
	private boolean successFlag;
	private LoadingDialog progressDialog;
	
	public CouponFetchTask(Context context, boolean success) {
		this.context = context;
		this.successFlag = success;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean isSuccess = false;
		
		HttpHelper httpHelper = new HttpHelper();
		
		AppUtil.log(LogLevel.ERROR, "API URL : " + apiUrl);
		
		// Add request parameters
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
		nameValuePairs.add(new BasicNameValuePair("admin_id", AppConfig.adminId));
		nameValuePairs.add(new BasicNameValuePair("ddk", AppUtil.getDeviceKey(context)));
		// The flag given to the constructor is always sent, as the text true or false.
		nameValuePairs.add(new BasicNameValuePair("success", String.valueOf(successFlag)));

		String response = httpHelper.request(apiUrl, HttpHelper.POST, nameValuePairs);
		AppUtil.log(LogLevel.ERROR, "Response Data : " + response);
		
		// With no response, or on a JSONException, the method returns false and couponCode is left
		// unset.
		if (response != null) {
			try {
				JSONObject jsonResult = new JSONObject(response);
				// result arrives as a string, so only the text true, in any letter case, counts as
				// success.
				if (Boolean.parseBoolean(jsonResult.getString("result"))) {
					JSONObject dataObject = jsonResult.getJSONObject("data");
					isSuccess = dataObject.getBoolean("success");
					
					if (isSuccess) {
						couponCode = "";
					} else {
						couponCode = dataObject.getString("down_benefit");
					}
					
					// No coupon code to apply: treat as successful
					if (couponCode == null || couponCode.length() == 0) {
						isSuccess = true;
					}
					
					AppUtil.log(LogLevel.ERROR, "CouponCode : " + couponCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return isSuccess;
	}
	
	public String getCouponCode() {
		return couponCode;
	}
	
	/**
	 * The result argument is not used; the dialog is closed whatever the outcome.
	 */
	protected void dismissProgress(Boolean result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		dismissProgress(result);
	}
	
	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = LoadingDialog.show(context, "", "", true, false, null);
	}
}
