/*
 * Handles push messages and token registration, but only below Android O. Each message first
 * reconfigures the AppManager singleton. A message from the configured sender with type powerapp
 * then has its text decoded, adds one to the stored badge count and is saved to the history
 * database. Depending on the opt-in and quiet-hours preferences, it may also post a notification
 * whose tap broadcasts notifyAction to the notification receiver. On registration the token is
 * saved if none was stored yet. The token is then posted to the push server on a background
 * thread, together with an encrypted device id and user preferences.
 */
package com.quavalio.powerapp.other_okdgg2012;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.quavalio.powerapp.other_okdgg2012.data.HistoryDb;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.Crypto;
import com.quavalio.powerapp.other_okdgg2012.util.HttpHelper;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GCMIntentServiceSDK extends GCMBaseIntentService {

	/**
	 * Broadcast action for notification taps. onMessage sets it from the package name before
	 * showNotification reads it.
	 */
	private String notifyAction;
	private static HistoryDb historyDb;
	private boolean notifyEnabled = true;

	private void showNotification(Context context, String msg, String path, String title) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String mTitle;
        if(title == null || title.isEmpty()) {
        	mTitle = context.getString(R.string.app_name);
        }else {
        	mTitle = title;
        }
		Intent intent = new Intent(context, AppManager.getInstance().getNotificationReceiverClass());
		intent.setAction(notifyAction);
	    // Request code 0 with FLAG_CANCEL_CURRENT replaces the pending intent of an earlier
	    // notification.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
	            PendingIntent.FLAG_CANCEL_CURRENT);

	    // The big-picture style is used only when a bitmap loads from the message URL; otherwise
	    // the plain text layout is kept.
	    Bitmap picture = AppUtil.loadBitmap(path);
	    
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setTicker(msg)
		.setContentTitle(mTitle)
		.setContentText(msg)
		.setAutoCancel(true);
	
		if(picture != null) {
		    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
		    style.setBigContentTitle(mTitle);
		    style.setSummaryText(msg);
		    style.bigPicture(picture);
			
			builder.setStyle(style);
		}
		
		builder.setContentIntent(pi);
		// Vibration, max priority and the default notification sound are applied. The notify call
		// below uses the fixed id 100, so each new message replaces the notification already on
		// screen.
		builder.setDefaults(Notification.DEFAULT_VIBRATE);
		builder.setPriority(Notification.PRIORITY_MAX);
		
		/** 사운드 설정 */
	    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	    
		/** Notification Display */
	    notificationManager.notify(100, builder.build());					
		
		
	}
    private static void saveMessageLog(Context context, String mMsg, String mUrl, String mTitle, String mKey, String mLoadUrl) {

		long lnow = System.currentTimeMillis();
		// In SimpleDateFormat three y letters still print the full year. The time part is 24-hour,
		// so 9:05:07 p.m. prints as 21:05:07.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy/MM/dd HH:mm:ss");
		Date date = new Date(lnow);
		String displaydate = dateFormat.format(date);

		// A new HistoryDb is opened and closed for every message; the static field keeps only the
		// latest instance.
		historyDb = new HistoryDb(context);
		historyDb.open();
		historyDb.insert(mMsg, mTitle, mUrl, displaydate, mKey, mLoadUrl);
		historyDb.close();

	}

	private void registerToken(Context context, String mRegId, boolean prefYn, boolean isLoading) {
		if(prefYn) { // 토큰값을 갱신해야 하는 경우.
			
			String deviceId = AppUtil.getDeviceId(context);

			// 프리퍼런스에서 받기동의 여부와 로그인아이디 값을 가져옴.
			PrefStore prefStore = new PrefStore(context);
			// An unset opt-in counts as N here, while onMessage treats an unset value as Y.
			String alim_Yn = prefStore.getString("PREF_ALIM_VALUE", "N");
			String user_Id = prefStore.getString("PREF_USER_ID", "").trim();
			String common_Id = "";

			String uuid = "";
			try {
				// If any crypto step throws, uuid stays empty and the request is still sent with
				// an empty uuid.
				uuid = Crypto.encrypt(deviceId, "YOUR_ENCRYPTION_KEY");
			} catch (InvalidKeyException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (NoSuchPaddingException e1) {
				e1.printStackTrace();
			} catch (InvalidAlgorithmParameterException e1) {
				e1.printStackTrace();
			} catch (IllegalBlockSizeException e1) {
				e1.printStackTrace();
			} catch (BadPaddingException e1) {
				e1.printStackTrace();
			}
			List<NameValuePair> postList = new ArrayList<NameValuePair>();
			postList.add(new BasicNameValuePair("uuid", uuid.replace("\n", "")));
			postList.add(new BasicNameValuePair("token", mRegId));
			postList.add(new BasicNameValuePair("app_id", "ANDROID"));
			postList.add(new BasicNameValuePair("shop_id", AppConfig.SHOP_ID));
			postList.add(new BasicNameValuePair("hp_num", user_Id));
			postList.add(new BasicNameValuePair("alim_yn", alim_Yn));
			
			postList.add(new BasicNameValuePair("user_name", ""));
			postList.add(new BasicNameValuePair("common_uuid", common_Id));

			// 서버 주소.
			String struri = "http://push.example/api/insert_token_new.html";
			// The request runs on its own thread, so the service callback does not wait on the
			// network.
			HttpPostThread post = new HttpPostThread(struri, postList);
			post.start();
		}

	}
	
	/**
	 * Returns seconds since midnight, at minute precision. For example, 22:30 gives 22*3600 +
	 * 30*60 = 81000.
	 */
	public int toSeconds(int hours, int minutes) {
		return hours * 60 * 60 + minutes * 60;
	}	
	
	/** 휴식시간과 현재 시간을 비교하는 부분 */
	private boolean isOutsideQuietHours(String mStart, String mEnd) {
		boolean return_flag = false;
		String mStartHour = null;
		String mStartMinute = null;		
		String mEndHour = null;
		String mEndMinute = null;

	    Calendar calendar = Calendar.getInstance();
	    // Both times are expected as HH:mm. A leading zero is stripped from each part before
	    // parsing, so 07:05 becomes hour 7 and minute 5.
	    String[] time_split_1 = mStart.split(":");
	    String[] time_split_2 = mEnd.split(":");	    
	    
	    for(int i = 0; i < time_split_1.length; i++) {
	    	if(i == 0) {
	    		mStartHour = time_split_1[0];
	    		if(mStartHour.startsWith("0") && mStartHour.length() > 1) {
	    			mStartHour = mStartHour.substring(1, 2);
	    		}
	    	}else {
	    		mStartMinute = time_split_1[1];
	    		if(mStartMinute.startsWith("0")) {
	    			mStartMinute = mStartMinute.substring(1, 2);
	    		}
	    	}
	    }

	    for(int i = 0; i < time_split_2.length; i++) {
	    	if(i == 0) {
	    		mEndHour = time_split_2[0];
	    		if(mEndHour.startsWith("0") && mEndHour.length() > 1) {
	    			mEndHour = mEndHour.substring(1, 2);
	    		}
	    	}else {
	    		mEndMinute = time_split_2[1];
	    		if(mEndMinute.startsWith("0")) {
	    			mEndMinute = mEndMinute.substring(1, 2);
	    		}
	    	}
	    }

	    int now = toSeconds(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	    int start = toSeconds(Integer.parseInt(mStartHour), Integer.parseInt(mStartMinute));
	    int end = toSeconds(Integer.parseInt(mEndHour), Integer.parseInt(mEndMinute));

	    if(start > end) { // a range across midnight, such as 22:00 to 07:00
	    	// For an overnight range, the result is true only when now lies strictly between end
	    	// and start. With 22:00 to 07:00, start is 79200 and end is 25200: noon (43200)
	    	// returns true, and 23:00 (82800) returns false.
	    	return_flag = start > now && end < now;
	    }else if(start > now) {
	    	 return_flag = true;
	    }else if(end < now) {
	    	return_flag = true;
	    }
	    
	    return return_flag;
	}	
	
	
	private void incrementBadgeCount(Context context) {
		PrefStore store = new PrefStore(context);
		// The count is kept in preferences so it builds up across messages. Each call adds one and
		// passes the new total to AppUtil.setBadgeCount.
		int badgeCount = store.getInt("PREF_BADGE_COUNT", 0);
		badgeCount += 1;
		store.putInt("PREF_BADGE_COUNT", badgeCount);
		AppUtil.setBadgeCount(context, badgeCount);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			AppUtil.log(AppUtil.LogLevel.ERROR, "++onMessage++");
			// The singleton is configured on every message. The package name must be set before
			// notifyAction is built from it below.
			AppManager iManager = AppManager.getInstance();
			AppManager.AppSettings settings = iManager.getSettings();
			settings.appId = "other_sampleshop";
			settings.testMode  = false;
			
			iManager.setAppType(AppManager.AppType.ETC);
			iManager.setSettings(settings);
			
			iManager.setMainActivityClass(MainActivity.class);
			iManager.setIntroActivityClass(IntroActivity.class);
			iManager.setPushHistoryActivityClass(PushHistoryActivity.class);
			iManager.setCommonWebViewClass(CommonWebView.class);
			iManager.setPopupActivityClass(PopupActivity.class);
			iManager.setPopupWebViewClass(PopupWebView.class);
			iManager.setNotificationReceiverClass(NotificationReceiver.class);
			iManager.setResizeBacodeClass(ResizeBacode.class);
			iManager.setShareActivityClass(ShareActivity.class);
			iManager.setOpenSourceActivityClass(OpenSourceActivity.class);
			
			iManager.setPackageName(getPackageName());
			
			notifyAction = AppManager.getInstance().getPackageName() + ".noti.RECEIVED";
	
			AppUtil.log(AppUtil.LogLevel.ERROR, "intent.getAction()" + intent.getAction());
	
			AppUtil.log(AppUtil.LogLevel.ERROR, "intent.getPackage() : " + intent.getPackage());
	
			if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
	
				String from = intent.getStringExtra("from");
				String type = intent.getStringExtra("type");
				String mMsg = intent.getStringExtra("message");
				String mTitle = intent.getStringExtra("title");
				String mUrl = intent.getStringExtra("url");
				String mKey = intent.getStringExtra("key");
				String mLoadUrl = intent.getStringExtra("load_url");
	
				AppUtil.log(AppUtil.LogLevel.DEBUG, "mKey :" + mKey);
				AppUtil.log(AppUtil.LogLevel.DEBUG, "mUrl :" + mUrl);
				AppUtil.log(AppUtil.LogLevel.DEBUG, "mLoadUrl :" + mLoadUrl);
				AppUtil.log(AppUtil.LogLevel.DEBUG, "mMessage :" + mMsg);
				AppUtil.log(AppUtil.LogLevel.DEBUG, "mTitle :" + mTitle);
	
				String mPath = AppUtil.normalizeUrl(mUrl);
				String mLoadPath = AppUtil.normalizeUrl(mLoadUrl);
	
				AppUtil.log(AppUtil.LogLevel.DEBUG, "Http Insert mUrl :" + mPath);
				AppUtil.log(AppUtil.LogLevel.DEBUG, "Http Insert mLoadUrl :" + mLoadPath);
	
				try {
	
					// Any exception from decoding is printed. Because the message is decoded
					// first, a failure there leaves the title undecoded.
					mMsg = mMsg == null ? null : URLDecoder.decode(mMsg, "EUC-KR");
					mTitle = URLDecoder.decode(mTitle, "EUC-KR");
					
				} catch (UnsupportedEncodingException e) {
	
					e.printStackTrace();
	
				} catch (NullPointerException | IllegalArgumentException e) {
					
					e.printStackTrace();
				}
	
				if (from != null && type != null) {
	
					// Only messages from the configured sender id with type powerapp are counted,
					// logged and possibly shown.
					if (from.equals(AppConfig.senderId) && type.equals("powerapp")) {
	
						String mNotiTitle = mTitle;
						
						if (mNotiTitle == null || mNotiTitle.isEmpty()) {
	
							mNotiTitle = context.getString(R.string.app_name);
	
						}
						/** Meassge Badge Count */
						incrementBadgeCount(context);
	
						/** Message Log */
						saveMessageLog(context, mMsg, mPath, mNotiTitle, mKey, mLoadPath);
	
						/** Message 받으면 푸시창 띄움 */
						
						/** 알림설정여부 체크 */
						PrefStore prefStore = new PrefStore(GCMIntentServiceSDK.this);
						String mAlimValue = prefStore.getString("PREF_ALIM_VALUE", "Y");
		
						String mManagerYn = prefStore.getString("PREF_MANAGER_VALUE", "Y");
						String mStartDate = prefStore.getString("PREF_MANAGER_START_VALUE", "");
						String mEndDate = prefStore.getString("PREF_MANAGER_END_VALUE", "");
						
						Log.d("push", "mStartDate :" + mStartDate);
						Log.d("push", "mEndDate :" + mEndDate);
						
						// Quiet hours apply only when both a start and an end are saved; otherwise
						// notifications stay enabled.
						if(!mStartDate.isEmpty() && !mEndDate.isEmpty()) {
							notifyEnabled = isOutsideQuietHours(mStartDate,mEndDate);
						}else {
							notifyEnabled = true;
						}
						        			
						// The opt-in must be Y. When the manager setting is Y, the quiet-hours
						// result also decides; any other manager value shows the notification
						// directly. The message is counted and logged even when nothing is shown.
						if(mAlimValue.equals("Y")) {
							if(mManagerYn.equals("Y")) {
								if(notifyEnabled) {
									showNotification(context, mMsg, mPath, mNotiTitle);
								}
							}else {
								showNotification(context, mMsg, mPath, mNotiTitle);
							}
						}
					}
				}
			}
			AppUtil.log(AppUtil.LogLevel.ERROR, "--onMessage--");
		 }
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// The single sender id returned here is the same id that onMessage checks in the from
		// field.
		return new String[] {AppConfig.senderId};
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// The token is stored only when none was saved before, and it is sent to the server again
		// in every branch.
		PrefStore prefStore = new PrefStore(GCMIntentServiceSDK.this);
		String mToken = prefStore.getString("PREF_TOKEN_VALUE", "");
		if(!mToken.equals(regId)) {
			if(mToken.isEmpty()) {
				prefStore.putString("PREF_TOKEN_VALUE", regId);
		      	registerToken(context, regId, true, true);	
		    	
			}else {
				registerToken(context, regId, true, false);
			}
		}else {
			registerToken(context, regId, true, false);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}
	
	
	/**
	 * Sends a form POST through HttpHelper on a worker thread. Any exception is discarded, and the
	 * response, or null after a failure, is only logged.
	 */
	private class HttpPostThread extends Thread {

		private String url;
		private List<NameValuePair> params;

		public HttpPostThread(String url, List<NameValuePair> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void run() {
			String mResponse = null;
			HttpHelper mHttpHelper = new HttpHelper();
			try {
				mResponse = mHttpHelper.request(url, HttpHelper.POST, params);
				
				AppUtil.log(AppUtil.LogLevel.ERROR, "response : " +	mResponse);
			
			} catch (Exception e) {
			}
			AppUtil.log(AppUtil.LogLevel.WARN, "Success :" + mResponse);
		}
	}	
}
