/*
 * Builds one status-bar notification from the given texts, icons and content intent, and posts it
 * under the caller's id. On Android O and later it first registers the SDK's single channel and
 * builds on that channel; earlier versions use the channel-less builder. The sound, vibration and
 * ticker are set only when they are given.
 */
package com.telvator.bfglib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.robinhoodlegendsgooglef2p.R;

/**
 * Posts the SDK's notifications to the status bar.
 */
public class bfgNotification {
    private static final String TAG = bfgNotification.class.getSimpleName();
    private static final String CHANNEL_ID = "bfg_notifications";

    /**
     * sound, vibrate and ticker are optional (null leaves the defaults).
     */
    public static void submitNotification(Context context, int id, String title, String msg, int smallIconId,
                                          int largeIconResId, Uri sound, long[] vibrate, CharSequence ticker,
                                          PendingIntent contentIntent, boolean autoCancel) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Creating a channel whose ID already exists makes no second channel; it only updates the
        // name, so doing this for every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.bfg_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(context);
        }
        // decodeResource gives null for a resource it can't decode, which leaves the notification
        // without a large icon.
        builder.setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId));
        if (sound != null) {
            builder.setSound(sound);
        }
        if (vibrate != null) {
            builder.setVibrate(vibrate);
        }
        if (ticker != null) {
            builder.setTicker(ticker);
        }
        // A later notification from this app with the same id replaces this one instead of adding
        // a second.
        manager.notify(id, builder.build());
        bfgLog.d(TAG, String.format("Notification %d posted: '%s' '%s'", id, title, msg));
    }
}
