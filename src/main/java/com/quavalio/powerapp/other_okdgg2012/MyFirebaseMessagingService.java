/*
 * Receives data push messages. For those whose sender equals AppConfig.senderId and whose type is
 * "powerapp" it URL-decodes the text, records the message in HistoryDb, and then decides from
 * stored preferences whether to post a system notification. The app alert preference must be "Y";
 * when the manager preference is also "Y", the stored start and end times further limit it through
 * isOutsideQuietHours. showNotification builds the notification with an optional large picture and
 * a broadcast to the notification receiver, using receivedAction, which onMessageReceived sets
 * first. onNewToken keeps the current and previous token in PrefStore.
 */
package com.quavalio.powerapp.other_okdgg2012;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavalio.powerapp.other_okdgg2012.data.HistoryDb;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Replaced by a new instance on every saveHistory call and closed at its end, so no connection
     * stays open between messages.
     */
    private static HistoryDb historyDb;
    /**
     * Recomputed for each message: true when either manager time is unset, else from the range.
     */
    private boolean notifyEnabled = true;

    /**
     * Broadcast action built from the package name held in AppManager; onMessageReceived sets it
     * before calling showNotification, whose pending intent carries it.
     */
    private String receivedAction;

    /**
     * Posts one notification. Every call uses id 100, so a new push replaces the one still shown
     * instead of adding another entry.
     */
    private void showNotification(Context context, String message, String url, String title) {
        //이미지 세팅 할 경우.
        Bitmap picture = AppUtil.loadBitmap(url);

        /* 새로 알림 부분을 나눈다. */
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = (title == null && title.isEmpty() ) ? context.getString(R.string.app_name) :title;
            CharSequence channelName = context.getString(R.string.app_name);
            // Channel id is the app name plus "_1". The channel is created only when none with
            // this id exists, so the settings below take effect only the first time.
            String channelId = context.getString(R.string.app_name) + "_1";
            String description = context.getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent i = new Intent(context, AppManager.getInstance().getNotificationReceiverClass());
            i.setAction(receivedAction);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier pending intent for the
            // same receiver and action, so only the newest notification's tap intent stays valid.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
            if (mChannel == null) {
                mChannel = new NotificationChannel(channelId, channelName, importance);
                mChannel.setDescription(description);
                mChannel.enableVibration(true);
                // Pattern alternates wait and vibrate times in milliseconds: wait 100 ms, then
                // vibrate 1000 ms.
                mChannel.setVibrationPattern(new long[]{100, 1000});
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
            //gcm 메시지 보여주는 것.
            notiBuilder
                    .setContentTitle(name) //제목
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(message) //gcm으로 전달된 메시지
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(message) //상단바바로 보이는 gcm 메시지
                    .setVibrate(new long[]{100, 1000}); //진동세팅

            // The picture comes from AppUtil.loadBitmap on the normalized message URL; when it is
            // null the notification keeps the plain text style.
            if( picture != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle( name );
                bigPictureStyle.setSummaryText( message );
                bigPictureStyle.bigPicture( picture );
                notiBuilder.setStyle(bigPictureStyle);
            }
            //알림 생성
            notificationManager.notify(100, notiBuilder.build());
        } else {
            // Before O there are no channels, so vibration, priority and the default notification
            // sound are set on the builder itself.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = (title == null && title.isEmpty() ) ? context.getString(R.string.app_name) : title;
            // This branch names NotificationReceiver directly, while the O branch asks AppManager
            // for the receiver class.
            Intent i = new Intent(context, NotificationReceiver.class);
            i.setAction(receivedAction);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notiBuilder = new android.support.v7.app.NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(message)
                    .setContentTitle(name)
                    .setContentText(message)
                    .setAutoCancel(true);

            if( picture != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle( name );
                bigPictureStyle.setSummaryText( message );
                bigPictureStyle.bigPicture( picture );
                notiBuilder.setStyle(bigPictureStyle);
            }

            notiBuilder.setContentIntent(pendingIntent);
            notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            notiBuilder.setPriority(Notification.PRIORITY_MAX);

            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notiBuilder.setSound(defaultRingtoneUri);
            notificationManager.notify(100, notiBuilder.build());
        }
    }

    /**
     * Stamps the message with the current local time and writes one row of message, title, URL,
     * time, key and load URL, opening the database just before the insert and closing it right
     * after.
     */
    private static void saveHistory(Context context, String msg, String url, String title, String mKey, String mLoadUrl) {
        String now = new SimpleDateFormat("yyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
        historyDb = new HistoryDb(context);
        historyDb.open();
        historyDb.insert(msg, title, url, now, mKey, mLoadUrl);
        historyDb.close();
    }

    /**
     * Expects "H:mm" or "HH:mm". Returns true when now is before start or after end; only hours
     * and minutes are compared. Example: start "09:00" and end "18:00" at 08:30 give now 30600,
     * which is below start 32400, so true. A start later than the end is a range across midnight:
     * "22:00" to "07:00" gives true only between 07:00 and 22:00.
     */
    private boolean isOutsideQuietHours(String StartTime, String EndTime) {
        Calendar calendar = Calendar.getInstance();
        String[] strStartArray = StartTime.split(":");
        String[] strEndArray = EndTime.split(":");

        /* 시간 첫자리 0인경우 한자리로 표시되도록 제거. */
        String strStartHour = null, strEndHour = null, strStartMin = null, strEndMin = null;
        // Index 0 is the hour; for any later index the code reads index 1, so parts after a second
        // ":" are ignored.
        for (int i = 0; i < strStartArray.length; i++){
            if( i == 0 ) {
                strStartHour = strStartArray[ 0 ];
                // Drops a leading "0", so "09" becomes "9"; a lone "0" stays. A value with no ":"
                // leaves the minute null so parseInt throws.
                if( strStartHour.startsWith( "0" ) && strStartHour.length() > 1 ){
                    strStartHour = strStartHour.substring( 1, 2 );
                }
            }
            else {
                strStartMin = strStartArray[ 1 ];
                // A minute such as "05" becomes "5" and "00" becomes "0"; substring(1, 2) keeps
                // only the second character.
                if( strStartMin.startsWith( "0" ) ){
                    strStartMin = strStartMin.substring( 1, 2 );
                }
            }
        }

        for (int i = 0; i < strEndArray.length; i++){
            if( i == 0 ) {
                strEndHour = strEndArray[ 0 ];
                if( strEndHour.startsWith( "0" ) && strEndHour.length() > 1 ){
                    strEndHour = strEndHour.substring( 1, 2 );
                }
            }
            else {
                strEndMin = strEndArray[ 1 ];
                if( strEndMin.startsWith( "0" ) ){
                    strEndMin = strEndMin.substring( 1, 2 );
                }
            }

        }

        // Seconds since midnight from the device's local clock; seconds within the minute are
        // dropped, so 08:30:59 gives 30600.
        long now = toSecondOfDay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        long quietStart = toSecondOfDay(Integer.parseInt(strStartHour), Integer.parseInt(strStartMin));
        // Equal start and end take the second branch, which returns true at every minute except
        // that one; at exactly the start or end minute the result is false.
        long quietEnd = toSecondOfDay(Integer.parseInt(strEndHour), Integer.parseInt(strEndMin));

        // true when the current time lies outside the configured start..end range
        return quietStart > quietEnd ? quietStart > now && quietEnd < now : quietStart > now || quietEnd < now;
    }

    /**
     * Example: 9 and 30 give 9*3600 + 30*60 = 34200. Inputs are not range-checked.
     */
    public int toSecondOfDay(int hour, int minutes) {
        return hour * 60 * 60 + (minutes * 60);
    }

    /**
     * Handles data messages only; a message whose data map is null or empty is dropped without
     * being saved or shown.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data != null && data.size() > 0) {
            Context context = getBaseContext();
            String from = remoteMessage.getFrom();
            String type = data.get("type");
            String message = data.get("message");
            String title = data.get("title");
            String url = data.get("url");
            String mKey = data.get("key");
            String pLoadUrl = data.get("load_url");
            String ctp = data.get("ctp");
            // ctp and retry are read only for the log lines below.
            String retry = data.get("retry");

            // Both URLs pass through AppUtil.normalizeUrl, and only the normalized values are
            // logged, stored and used for the picture.
            String mUrl = AppUtil.normalizeUrl(url);
            String mLoadUrl = AppUtil.normalizeUrl(pLoadUrl);

            // Set on every message before showNotification uses it, so it follows the package name
            // currently held in AppManager.
            receivedAction = AppManager.getInstance().getPackageName() + ".noti.RECEIVED";

            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mKey :" + mKey);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mUrl :" + mUrl);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mLoadUrl :" + mLoadUrl);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mMessage :" + message);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mTitle :" + title);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mCTP :" + ctp);
            AppUtil.log(AppUtil.LogLevel.DEBUG, "==>mRetry :" + retry);

            try {
                // A null message stays null and title is still decoded. On any failure the raw
                // text is kept.
                message = message == null ? null : java.net.URLDecoder.decode(message, "EUC-KR");
                title = java.net.URLDecoder.decode(title, "EUC-KR");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NullPointerException | IllegalArgumentException e) {
                e.printStackTrace();
            }

            if(from != null && type != null) {
                // A message from another sender or of another type is ignored: it is neither saved
                // nor shown.
                if (from.equals(AppConfig.senderId) && type.equals("powerapp")) {
                    // A null or empty title falls back to the app name here, before both saving
                    // and showing.
                    title = (title == null || title.isEmpty()) ? context.getString(R.string.app_name) : title;
                    // The row is written before the preference checks, so a message stays in
                    // history even when no notification is shown.
                    saveHistory(context, message, mUrl, title, mKey, mLoadUrl );

                    PrefStore prefStore = new PrefStore(this);
                    //앱 알림 값
                    String mAlimValue = prefStore.getString("PREF_ALIM_VALUE", "Y");
                    //관리자 설정 값
                    String mManageValue = prefStore.getString("PREF_MANAGER_VALUE", "Y");

                    //Notification 처리
                    String mStartDate = prefStore.getString("PREF_MANAGER_START_VALUE", "");
                    // Both times default to empty; the quiet-hour check runs only when both are
                    // set.
                    String mEndDate = prefStore.getString("PREF_MANAGER_END_VALUE", "");
                    Log.d("PushLog","mStartDate :"+mStartDate);
                    Log.d("PushLog","mEndDate :"+mEndDate);

                    // A stored value that isOutsideQuietHours cannot parse throws out of this
                    // method, after the history row is already written.
                    if (!mStartDate.isEmpty() && !mEndDate.isEmpty()) {
                        notifyEnabled = isOutsideQuietHours(mStartDate, mEndDate);
                    } else {
                        notifyEnabled = true;
                    }

                    // Alert value other than "Y" shows nothing; alert "Y" with manager not "Y"
                    // always shows; both "Y" shows only when notifyEnabled. Example: both "Y",
                    // range 09:00 to 18:00 and 12:00 now give false, so nothing is shown.
                    if (mAlimValue.equals("Y")) {
                        if (mManageValue.equals("Y")) {
                            if (notifyEnabled) {
                                showNotification(context, message, mUrl, title);
                            }
                        } else {
                            showNotification(context, message, mUrl, title);
                        }
                    }
                }
            }
        }
    }

    /**
     * PREF_TOKEN_VALUE_PREV always receives the value stored before this call, and
     * PREF_TOKEN_VALUE changes only when the new token differs. Example: stored "a", new "b" gives
     * prev "a", current "b"; a repeat of "b" gives prev "b", current "b". Any exception is printed
     * and swallowed.
     */
    @Override
    public void onNewToken(String token) {
        try {
            if (FirebaseInstanceId.getInstance() != null) {
                // A null argument falls back to asking FirebaseInstanceId for a token for
                // AppConfig.senderId with scope "FCM".
                String newToken = token != null ? token : FirebaseInstanceId.getInstance().getToken(AppConfig.senderId, "FCM");
                if(newToken != null) {
                    PrefStore prefStore = new PrefStore(this);
                    String updateTokenPrevValue = prefStore.getString("PREF_TOKEN_VALUE", "");
                    prefStore.putString("PREF_TOKEN_VALUE_PREV", updateTokenPrevValue);
                    //값이 다를경우 세팅하지만 같으면 이전값을 진행...
                    if(!updateTokenPrevValue.equals(newToken)) {
                        prefStore.putString("PREF_TOKEN_VALUE", newToken);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
