/*
 * Handles incoming push messages and new push tokens. Each message's data map is read for a badge
 * count, a channel ID and name, and an optional deep link. A silent badge notification is posted
 * whenever the badge value parses as an integer. A grouped summary notification is posted as well
 * when the message carries a notification part. Both kinds share the same channel and tap intent.
 * Before each post, the channel is created through getNotificationManagerWithChannel, and the
 * latest token is kept in the default shared preferences.
 */
package com.zenrivo.easysquare.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.usecases.common.SplashActivity;
import com.zenrivo.easysquare.util.ESQLinkUtil;

import java.util.Map;
import java.util.Random;

public class ESQFirebaseMessagingService extends FirebaseMessagingService {

    private static final String DATA_KEY_TITLE = "title";
    private static final String DATA_KEY_BODY = "body";
    private static final String DATA_KEY_BADGE = "badge";

    /**
     * Removes every notification this app has posted, including both the badge and the summary
     * notifications built below.
     */
    public void cancelAll() {
        EasysquareApplication application = EasysquareApplication.getInstance();

        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }



    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        Context context = getApplicationContext();
        Map<String, String> data = message.getData();


        // handle app icon badge message
        int badge = getNotificationBadge(data);


        String notificationChannelId = "tag"; // default channel ID
        // A present but null channel_id falls back to "tag", so the channel ID handed to the
        // builders is never null.
        if (data.containsKey("channel_id") && data.get("channel_id") != null) {
            notificationChannelId = data.get("channel_id");
        }


        String notificationChannelName;
        // Unlike channel_id, this only checks that the key exists, so a key mapped to null passes
        // null on as the channel name.
        if (data.containsKey("channel_name")) {
            notificationChannelName = data.get("channel_name");
        } else {
            notificationChannelName = getString(R.string.notification_channelnamedefault);
        }

        // app will be opened with this link on tap on the notification
        PendingIntent contentIntent = getResultPendingIntent(context, data);


        // Only a badge value that fails to parse yields -1 and skips this block. A missing badge
        // key yields 0, so a silent notification with count 0 is still posted.
        if (badge != -1) {

            String title = getResources().getString(R.string.notification_title);
            if (data.containsKey(DATA_KEY_TITLE) && data.get(DATA_KEY_TITLE) != null) {
                title = data.get(DATA_KEY_TITLE);
            }

            // The default text appends the count to a string resource; for badge 5 it becomes the
            // resource text, a space, then "5".
            String text = getResources().getString(R.string.notification_text) + " " + badge;
            if (data.containsKey(DATA_KEY_BODY) && data.get(DATA_KEY_BODY) != null) {
                text = data.get(DATA_KEY_BODY);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);

            builder
                    .setNumber(badge)
                    .setSilent(true)
                    .setSmallIcon(R.drawable.notifications_icon)
                    .setContentText(text)
                    .setContentTitle(title)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))


            ;

            // The tap intent is attached only when present, and auto-cancel goes with it so that
            // tapping dismisses the notification.
            if (contentIntent != null) {
                builder
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);
            }

            // Each badge notification gets a random ID, so a later one is normally posted
            // alongside the earlier ones instead of replacing them.
            Notification notification = builder.build();

            // Automatically configure a Notification Channel for devices running Android O+
            int notificationID = new Random().nextInt();
            NotificationManager notificationManager = getNotificationManagerWithChannel(context, notificationChannelId, notificationChannelName);
            notificationManager.notify(notificationID, notification);

        }



        // regular notification tap(s)
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {

            // group summary notification
            NotificationCompat.Builder builderGroupSummary = new NotificationCompat.Builder(context, notificationChannelId);
            builderGroupSummary.setSmallIcon(R.drawable.notifications_icon)
                    .setContentText(notification.getBody())
                    .setContentTitle(notification.getTitle())
                    .setAutoCancel(true)
                    .setGroup(notificationChannelName)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setChannelId(notificationChannelId)
                    .setContentIntent(contentIntent)
                    .setGroupSummary(true)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            ;

            // The ID comes from the message ID's hash, so a redelivered message with the same ID
            // replaces its earlier notification rather than adding another.
            int notificationID =  message.getMessageId().hashCode();
            NotificationManager notificationManager = getNotificationManagerWithChannel(context, notificationChannelId, notificationChannelName);
            notificationManager.notify(notificationID, builderGroupSummary.build());


        }

    }

    @NonNull
    private PendingIntent getResultPendingIntent(Context context, Map<String, String> data) {
        // Every tap opens SplashActivity; the attached URI, if any, decides where the app goes
        // from there.
        Intent intent = new Intent(context, SplashActivity.class);

        // Pass a valid deep link from the payload along as the intent data
        if (data.containsKey("link")) {
            Uri link = Uri.parse(data.get("link"));

            // Validate the link
            if (link != null && link.getPath() != null && ESQLinkUtil.getAppEntryType(link) != ESQLinkUtil.LinkEntryType.unknown) {
                intent.setData(link);                                                              // the data determines the target activity
            }

        }

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);         // reuse the existing activity instance if present

        // The intent can fire on every tap. FLAG_IMMUTABLE stops receivers from
        // changing it and is required when targeting Android 12 or later.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the parsed badge count. A missing or null badge value yields 0 and non-numeric text
     * yields -1; for example "7" gives 7 and "seven" gives -1.
     */
    private int getNotificationBadge(Map<String, String> data) {

        String badgeString = "0";
        if (data.containsKey(DATA_KEY_BADGE) && data.get(DATA_KEY_BADGE) != null) {
            badgeString = data.get(DATA_KEY_BADGE);
        }

        int badge = -1;
        try {
            badge = badgeString != null ? Integer.parseInt(badgeString) : 0;
        } catch (NumberFormatException e) {
            badge = -1;
        }

        return badge;
    }

    private NotificationManager getNotificationManagerWithChannel(Context context, String notificationChannelId, String notificationChannelName) {
        // Automatically configure a Notification Channel for devices running Android O+
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O onward, a notification posted to a channel that doesn't exist is not
        // shown, so the channel is created before every post. All channels created here get low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    notificationChannelId,
                    notificationChannelName,
                    importance
            );
            notificationManager.createNotificationChannel(channel);

            return notificationManager;
        }
        return notificationManager;
    }



    @Override
    public void onNewToken(@NonNull String token) {
        // apply() writes the preference asynchronously; the token is stored under the key
        // "FCM_TOKEN" and overwrites any earlier value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("FCM_TOKEN", token);
        editor.apply();
    }
}
