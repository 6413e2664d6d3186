/*
 * Handles a fired notification alarm. It first hands the context to LocalNotificationHelper and
 * LocalNotificationManager and lets the manager process the intent. For alarms whose data
 * authority matches this package, it then turns the data path into a notification id and a
 * LocalNotificationType. The day types form a chain in which each fired stage cancels the previous
 * one and schedules the next: Day1, then Day3, then Day5, then Day15. The Life and Unknown cases
 * only log.
 */
package com.telvator.bfgunityandroid.localNotificationsHack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import neskinsoft.core.common.Logger;

public class LocalNotificationBroadcastReciever extends BroadcastReceiver
{
    public LocalNotificationBroadcastReciever()
    {
        Logger.d("LocalNotificationBroadcastReciever: CTOR");
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Logger.d("LocalNotificationBroadcastReciever: onReceive: " + intent);
        
        // SetContext also reparses the stored notification definitions, so the Schedule calls
        // below use the current ones.
        LocalNotificationHelper.SetContext(context);
        LocalNotificationManager.initializeWithContext(context);
        // The manager processes the intent before the authority check below, so it also sees
        // alarms from other packages.
        LocalNotificationManager.sharedInstance().processAlarmIntent(intent);

        final String myNotificationAuthority = context.getPackageName();
        final Uri intentData = intent.getData();
        final String notificationOriginator = intentData.getAuthority();
        
        // The comparison ignores case; an alarm whose authority differs is only logged.
        if (myNotificationAuthority.equalsIgnoreCase(notificationOriginator))
        {
            // the notification id is the path of the intent data without the leading slash
            String idString = intentData.getPath().substring(1);
            // A path of "/10002" yields id 10002, which GetTypeByNotificationId maps to the
            // constant at index 2 of LocalNotificationType.values().
            long id = Long.parseLong(idString);

            final LocalNotificationType type = LocalNotificationHelper.GetTypeByNotificationId((int)id); 
            // A null type means the id, after its 10000 offset is removed, fell outside the enum's
            // range.
            if(type == null)
            {
                Logger.e("LocalNotificationBroadcastReciever: onReceive: type == null");
                return;
            }

            switch (type)
            {
                case Unknown:
                {
                    Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Unknown");
                    break;
                }
                case Life:
                {
                    Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Life");
                    break;
                }
                case Day1:
                {
                    Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Day1");
                    // Cancels the Life notification and schedules Day3 with no extra delay, so
                    // Day3's timing comes only from its stored definition.
                    LocalNotificationHelper.Dismiss(LocalNotificationType.Life);
                    LocalNotificationHelper.Schedule(LocalNotificationType.Day3, 0);
                    break;
                }
                case Day3:
                {
                    Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Day3");
                    LocalNotificationHelper.Dismiss(LocalNotificationType.Day1);
                    LocalNotificationHelper.Schedule(LocalNotificationType.Day5, 0);
                    break;
                }
                case Day5:
                {
                    Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Day5");
                    LocalNotificationHelper.Dismiss(LocalNotificationType.Day3);
                    LocalNotificationHelper.Schedule(LocalNotificationType.Day15, 0);
                    break;
                }
                case Day15:
                {
                    Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Day15");
                    // Day15 ends the chain: it only cancels Day5 and schedules nothing further.
                    LocalNotificationHelper.Dismiss(LocalNotificationType.Day5);
                    break;
                }
                default:
                    break;
            }
        }
        else
        {
            Logger.d("LocalNotificationBroadcastReciever: onReceive: Skipping processing of alarm intent: The alarm was not set by this application.");
        }
    }
}
