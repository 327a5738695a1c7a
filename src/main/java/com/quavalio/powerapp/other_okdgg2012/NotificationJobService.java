/*
 * Background job that handles a push delivered as an intent. It first refills the AppManager
 * singleton with app type, solution name and activity classes, then reads the payload from the
 * intent extras when GoogleCloudMessaging classifies the intent as "gcm". Messages from
 * AppConfig.senderId with type "powerapp" are URL-decoded, stored in HistoryDb and shown through
 * showNotification when the alert, manager and quiet-hour preferences allow. The notification
 * builder, the history writer and the time-range check follow the same steps as in
 * MyFirebaseMessagingService, and receivedAction must be set before showNotification runs because
 * the pending intent carries it.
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
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quavalio.powerapp.other_okdgg2012.data.HistoryDb;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationJobService extends JobIntentService {

    /**
     * A fresh instance is assigned and closed inside each saveHistory call; nothing else reads it.
     */
    private static HistoryDb historyDb;
    /**
     * Recomputed for each intent: true when either manager time is unset, else from the range.
     */
    private boolean notifyEnabled = true;

    /**
     * Action of the broadcast fired when the notification is tapped; onHandleWork sets it from
     * AppManager's package name before any notification is built.
     */
    private String receivedAction;


    /**
     * Posts one notification under the fixed id 100, so each push replaces the previous one still
     * shown rather than stacking.
     */
    private void showNotification(Context context, String message, String url, String title) {
        //이미지 세팅 할 경우.
        Bitmap picture = AppUtil.loadBitmap(url);

        /* 새로 알림 부분을 나눈다. */
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = (title == null && title.isEmpty() ) ? context.getString(R.string.app_name) :title;
            CharSequence channelName = context.getString(R.string.app_name);
            // The channel id is the app name plus "_1"; because creation is skipped when the
            // channel exists, importance and vibration set below apply only on first creation.
            String channelId = context.getString(R.string.app_name) + "_1";
            String description = context.getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent i = new Intent(context, AppManager.getInstance().getNotificationReceiverClass());
            i.setAction(receivedAction);
            // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier pending intent for the
            // same receiver and action, leaving only the latest notification's tap live.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
            if (mChannel == null) {
                mChannel = new NotificationChannel(channelId, channelName, importance);
                mChannel.setDescription(description);
                mChannel.enableVibration(true);
                // Wait 100 ms, then vibrate 1000 ms; the builder below is given the same pattern.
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

            // When AppUtil.loadBitmap returned a picture it becomes the expanded view, with the
            // title and message as its heading and summary.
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
            // Pre-O path: no channel exists, so sound, vibration and maximum priority are set on
            // the builder instead.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = (title == null && title.isEmpty() ) ? context.getString(R.string.app_name) : title;
            // Unlike the Firebase service's pre-O branch, both branches here take the receiver
            // class from AppManager, which onHandleWork sets first.
            Intent i = new Intent(context, AppManager.getInstance().getNotificationReceiverClass());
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
     * Writes one history row stamped with the current local time; the database is opened and
     * closed around the single insert.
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
        // Only index 0 (hour) and index 1 (minute) are read, so "09:00:30" is treated as "09:00".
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
                // A leading "0" on the minute is cut to its second character: "07" gives "7" and
                // "00" gives "0".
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

        // Example for "22:00" to "07:00": start 79200 exceeds end 25200, so the first branch runs;
        // at 23:15 now is 83700, start > now fails and the result is false, while at 12:00 now is
        // 43200 and the result is true.
        long now = toSecondOfDay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        long quietStart = toSecondOfDay(Integer.parseInt(strStartHour), Integer.parseInt(strStartMin));
        long quietEnd = toSecondOfDay(Integer.parseInt(strEndHour), Integer.parseInt(strEndMin));

        // true when the current time lies outside the configured start..end range
        return quietStart > quietEnd ? quietStart > now && quietEnd < now : quietStart > now || quietEnd < now;
    }

    /**
     * Converts an hour and minute to seconds since midnight; example: 22 and 0 give 79200.
     */
    public int toSecondOfDay(int hour, int minutes) {
        return hour * 60 * 60 + (minutes * 60);
    }



    /**
     * 푸시 오면 무조건 처리
     */
    @Override
    protected void onHandleWork(Intent intent) {

        // Runs before any payload handling, so the notification receiver and package-dependent
        // values the code below reads come from this singleton.
        AppManager appManager = AppManager.getInstance();
        AppManager.AppSettings settings = appManager.getSettings();
        // This solution name differs from the one IntroActivity.onCreate stores, and
        // settings.enabled is left as found; whichever runs last decides the values held in the
        // singleton.
        settings.solutionName = "other_otherSolution"; // 자신의 솔루션 폴더명 입력
        appManager.setAppType(AppManager.AppType.ETC);
        appManager.setSettings(settings);

        appManager.setMainActivityClass(MainActivity.class);
        appManager.setIntroActivityClass(IntroActivity.class);
        appManager.setPushHistoryActivityClass(PushHistoryActivity.class);
        appManager.setCommonWebViewClass(CommonWebView.class);
        appManager.setPopupActivityClass(PopupActivity.class);
        appManager.setPopupWebViewClass(PopupWebView.class);

        // Unlike IntroActivity.onCreate, no share activity class and no package name are set here,
        // so receivedAction uses the package name already stored in AppManager.
        appManager.setNotificationReceiverClass(NotificationReceiver.class);
        appManager.setResizeBacodeClass(ResizeBacode.class);
        appManager.setOpenSourceActivityClass(OpenSourceActivity.class);

        Context context = getBaseContext();

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only the message type "gcm" is processed below; any other type is just logged.
        String messageType = gcm.getMessageType(intent);
        receivedAction = AppManager.getInstance().getPackageName() + ".noti.RECEIVED";

        AppUtil.log( AppUtil.LogLevel.ERROR, "GCMIntentService received message type : " + messageType);

        if (!extras.isEmpty())  // has effect of unparcelling Bundle
        {
            if ("gcm".equals(messageType)) {
                // Payload fields are string extras of the intent under the same keys the Firebase
                // service reads from its data map; "ctp" and "retry" are not read here.
                String from = intent.getStringExtra("from");
                String type = intent.getStringExtra("type");
                String msg = intent.getStringExtra("message");
                String title = intent.getStringExtra("title");
                String url = intent.getStringExtra("url");
                String mKey = intent.getStringExtra("key");
                String pLoadUrl = intent.getStringExtra("load_url");
                AppUtil.log(AppUtil.LogLevel.DEBUG, "mKey :" + mKey);
                AppUtil.log(AppUtil.LogLevel.DEBUG, "mUrl :" + url);
                AppUtil.log(AppUtil.LogLevel.DEBUG, "mLoadUrl :" + pLoadUrl);
                AppUtil.log(AppUtil.LogLevel.DEBUG, "mMessage :" + msg);
                AppUtil.log(AppUtil.LogLevel.DEBUG, "mTitle :" + title);

                // Only the normalized URLs are stored and used for the notification picture.
                String mUrl = AppUtil.normalizeUrl(url);
                String mLoadUrl = AppUtil.normalizeUrl(pLoadUrl);

                AppUtil.log(AppUtil.LogLevel.DEBUG, "Http Insert mUrl :" + mUrl);
                AppUtil.log(AppUtil.LogLevel.DEBUG, "Http Insert mLoadUrl :" + mLoadUrl);

                try {
                    // A null msg stays null and title is still decoded. On any failure the raw
                    // text is kept.
                    msg = msg == null ? null : java.net.URLDecoder.decode(msg, "EUC-KR");
                    title = java.net.URLDecoder.decode(title, "EUC-KR");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NullPointerException | IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Anything from another sender or of another type is dropped without a history row
                // or notification.
                if(from != null && type != null) {
                    if (from.equals(AppConfig.senderId) && type.equals("powerapp")) {
                        // A null or empty title becomes the app name before it is saved or shown.
                        title = (title == null || title.isEmpty()) ? context.getString(R.string.app_name) : title;
                        // Saved before any preference check, so history holds the message even
                        // when it is not shown.
                        saveHistory(context, msg, mUrl, title, mKey, mLoadUrl );

                        PrefStore prefStore = new PrefStore(this);
                        //앱 알림 값
                        String mAlimValue = prefStore.getString("PREF_ALIM_VALUE", "Y");
                        //관리자 설정 값
                        String mManageValue = prefStore.getString("PREF_MANAGER_VALUE", "Y");

                        //Notification 처리
                        String mStartDate = prefStore.getString("PREF_MANAGER_START_VALUE", "");
                        // Both default to empty, which skips the time check and leaves
                        // notifications allowed.
                        String mEndDate = prefStore.getString("PREF_MANAGER_END_VALUE", "");
                        Log.d("PushLog","mStartDate :"+mStartDate);
                        Log.d("PushLog","mEndDate :"+mEndDate);

                        // A malformed stored time makes isOutsideQuietHours throw out of
                        // onHandleWork, after the history row is written.
                        if (!mStartDate.isEmpty() && !mEndDate.isEmpty()) {
                            notifyEnabled = isOutsideQuietHours(mStartDate, mEndDate);
                        } else {
                            notifyEnabled = true;
                        }

                        // Alert "N" suppresses everything; alert "Y" with manager not "Y" always
                        // shows; both "Y" show only outside the quiet range. Example: both "Y",
                        // "22:00" to "07:00", 23:15 now, so nothing is shown.
                        if (mAlimValue.equals("Y")) {
                            if (mManageValue.equals("Y")) {
                                if (notifyEnabled) {
                                    showNotification(context, msg, mUrl, title);
                                }
                            } else {
                                showNotification(context, msg, mUrl, title);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Only calls the superclass; the history database is already closed after each save, so
     * nothing is left to release here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
