/*
 * Reacts to a broadcast by initializing LocalNotificationManager with the received context and
 * then asking its shared instance to set all notification alarms, so the initialization precedes
 * any use of the shared instance.
 */
package com.telvator.bfgunityandroid.localNotificationsHack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationAutostartReciever extends BroadcastReceiver 
{
	protected static final String TAG = "LocalNotificationAutostartReciever";


	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		Log.d("LNAutostartReciever","LocalNotificationAutostartReciever.onReceive called.");
		LocalNotificationManager.initializeWithContext(context);
		LocalNotificationManager.sharedInstance().setAllNotificationAlarms();
		
	}
}
