/*
 * Receives Firebase push messages, acknowledges them to the university server and shows them to
 * the user. Both onMessageReceived and handleIntent pull a title, a body and an optional notify_no
 * from the message. When notify_no, the instance-ID token and the stored university URL are all
 * non-empty, they call GCMSendTask.responseGCMNotification, then pass title and body to
 * sendNotification. That method uses ForegroundCheckTask to choose between opening
 * PushAlertDialogActivity at once while the app is in the foreground and posting a system
 * notification that opens PushProcessSelectActivity when tapped. Links found in the body travel
 * with either intent as the URLS extra.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.PushAlertDialogActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplusstud_eulji.Gcm.task.GCMSendTask;
import com.elvinex.attendance.ucheckplusstud_eulji.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud_eulji.R;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){

        super.onMessageReceived(remoteMessage);
        ULog.e("removeMessage: " + (remoteMessage != null && remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getTitle() : null));

        // Messages without a notification part, or with a null title or body, are dropped
        // entirely: no acknowledgement and nothing shown.
        if(remoteMessage != null &&
                remoteMessage.getNotification() != null &&
                remoteMessage.getNotification().getTitle() != null &&
                remoteMessage.getNotification().getBody() != null){
            Map<String, String> data = remoteMessage.getData();
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
            String notify_no = null;
            // notify_no comes from the data payload and is optional; without it the message is
            // still shown but not acknowledged.
            if(data != null && data.size() > 0) {
                notify_no = data.get("notify_no");
            }
            String token = FirebaseInstanceId.getInstance().getToken();
            String universityUrl = UniversityInformation.getInstance(MyFirebaseMessagingService.this).getUniversityUrl();
            // The acknowledgement needs the device token, the university URL and notify_no; if any
            // is empty the server is simply not told.
            if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(universityUrl) && !TextUtils.isEmpty(notify_no)) {
                GCMSendTask responseNotificationTask = new GCMSendTask(MyFirebaseMessagingService.this);
                responseNotificationTask.responseGCMNotification(universityUrl, notify_no, token);
            }
            sendNotification(title, message);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        ULog.e("push message is received.");
        // Reads the raw extras instead of a RemoteMessage, so title and body come from the
        // notification keys of the bundle.
        if(intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString("gcm.notification.title");
            String message = bundle.getString("gcm.notification.body");
            String notify_no = bundle.getString("notify_no");

            ULog.e("번들 : " + bundle.toString());

            // If either notification field is empty, both are taken from the JSON in the "data"
            // extra; optString yields an empty string for a missing key. A parse failure is only
            // logged, and title and message keep whatever the extras gave, possibly null.
            if(TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
                try {
                    JSONObject data = new JSONObject(bundle.getString("data"));
                    title = data.optString("title");
                    message = data.optString("body");
                } catch (Exception e) {
                    ULog.e("data parse failed, bundle : " + bundle.toString());
                }
            }

            ULog.e("타이틀 : " + title);
            ULog.e("바디 : " + message);

            if(!TextUtils.isEmpty(notify_no)) {
                String token = FirebaseInstanceId.getInstance().getToken();
                String universityUrl = UniversityInformation.getInstance(MyFirebaseMessagingService.this).getUniversityUrl();
                if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(universityUrl) && !TextUtils.isEmpty(notify_no)) {
                    GCMSendTask responseNotificationTask = new GCMSendTask(MyFirebaseMessagingService.this);
                    responseNotificationTask.responseGCMNotification(universityUrl, notify_no, token);
                }
            }
            // Shown whenever the intent has extras, even if title or message ended up empty.
            sendNotification(title, message);
        }
    }

    private void sendNotification(String title, String message) {
        // Links are extracted before branching so both the dialog and the notification intent
        // carry them.
        String[] urls = CommonUtil.extractLinks(message);

        boolean isForeground = false;
        try {
            // execute().get() blocks the calling thread until the background check returns; if it
            // throws, isForeground stays false and the message is posted as a notification.
            isForeground = new ForegroundCheckTask().execute(this).get();
        } catch (Exception e) {
            ULog.e("[오류] foregroundCheck 실패");
        }

        ULog.e("foreground : " + isForeground);

        if(isForeground){
            Intent mainIntent = new Intent(this, PushAlertDialogActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainIntent.putExtra("TITLE", title);
            mainIntent.putExtra("MESSAGE", message);
            mainIntent.putExtra("URLS", urls);
            // Request code 0 with FLAG_UPDATE_CURRENT makes the pending intent carry the newest
            // extras; FLAG_ONE_SHOT lets it be used only once, and it is sent right away.
            PendingIntent pi = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
            try {
                pi.send();
            } catch (Exception e) {
                ULog.e("[오류] 다이얼로그 액티비티 이동 실패");
            }
        } else {
            Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // On Oreo and later this builder is replaced by one bound to the channel.
            Notification.Builder notificationBuilder = new Notification.Builder(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ULog.e("Android Oreo 이상");

                // Channel id, name and description come from string resources, so every push from
                // this service shares one high-importance channel.
                String channelId = getString(R.string.channel_id);
                String channelName = getString(R.string.channel_name);
                String channelDescription = getString(R.string.channel_desc);

                notificationBuilder = new Notification.Builder(getApplicationContext(), channelId);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                // Alternating off and on durations in milliseconds, as NotificationChannel
                // expects.
                channel.setVibrationPattern(new long[]{100, 200, 100, 200});
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channel);

                // BigTextStyle lets the full body expand on Oreo and later; older versions use
                // InboxStyle with the body as summary text.
                notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(message));
            } else {
                ULog.e("Android Oreo 미만");
                notificationBuilder.setStyle(new Notification.InboxStyle()
                        .setSummaryText(message));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.drawable.ucheck_plus_notification);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ucheck_plus_notification);
            }

            // Tapping the notification opens PushProcessSelectActivity with the extracted links;
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance.
            Intent intent = new Intent(this, PushProcessSelectActivity.class);
            intent.putExtra("URLS", urls);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Content text is set only for a non-empty body; the title is set regardless.
            if (!TextUtils.isEmpty(message)) {
                notificationBuilder.setContentText(message);
            }

            notificationBuilder.setColor(0x00000000);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setTicker(title);
            notificationBuilder.setOnlyAlertOnce(false);
            notificationBuilder.setUsesChronometer(false);
            // The notification is removed when tapped.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(notificationSoundUri);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            // Same request code 0 and flags as the foreground branch, so a new push replaces the
            // extras of any earlier pending intent.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT));
            // The id is always 0, so each new push replaces the previous notification instead of
            // adding another.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    /**
     * Runs the foreground test off the calling thread; sendNotification waits on its result.
     */
    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        /**
         * True only if a running process named after this package reports IMPORTANCE_FOREGROUND; a
         * null process list counts as background.
         */
        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
