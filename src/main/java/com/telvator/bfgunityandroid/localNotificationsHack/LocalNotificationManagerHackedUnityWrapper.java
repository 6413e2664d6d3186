/*
 * Static entry points that forward to the shared LocalNotificationManager, which
 * initializeWithContext must have set up first. Both schedule methods build a launch intent for
 * BFGUnityPlayerNativeActivity with the VIEW action. The manager stores that intent as a URI
 * string and parses it again when the alarm fires.
 */
package com.telvator.bfgunityandroid.localNotificationsHack;

import android.content.Context;
import android.content.Intent;

import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;

public class LocalNotificationManagerHackedUnityWrapper {

    public static void cancelNotification(long notificationId) {
        LocalNotificationManager.sharedInstance().cancelNotification(notificationId);
    }

    /**
     * Replaces any notification already scheduled under notificationId and returns that same id.
     */
    public static long scheduleNotification( Context context, String title, String content, int icon_resource_id, long notificationId, long epochTimeInMilliseconds, boolean autoCancel) {
        // Use the java APIs to invoke the LocalNotificationManager
        Intent launchIntent = new Intent(context, BFGUnityPlayerNativeActivity.class);
        launchIntent.setAction("android.intent.action.VIEW");
        return LocalNotificationManager.sharedInstance().scheduleNotification(title,content,icon_resource_id,notificationId,launchIntent,epochTimeInMilliseconds, autoCancel);
    }

    /**
     * Lets the manager pick the id from its countdown sequence (-1, then -2, and so on) and
     * returns it, so the caller can cancel it later.
     */
    public static long scheduleNotification( Context context, String title, String content, int icon_resource_id, long epochTimeInMilliseconds, boolean autoCancel) {
        // Use the java APIs to invoke the LocalNotificationManager
        Intent launchIntent = new Intent(context, BFGUnityPlayerNativeActivity.class);
        launchIntent.setAction("android.intent.action.VIEW");
        return LocalNotificationManager.sharedInstance().scheduleNotification(title,content,icon_resource_id,launchIntent,epochTimeInMilliseconds, autoCancel);
    }
}
