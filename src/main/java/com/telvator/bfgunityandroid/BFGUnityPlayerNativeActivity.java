package com.telvator.bfgunityandroid;

import android.app.Activity;
import android.os.Bundle;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.localNotificationsHack.LocalNotificationManager;
import com.unity3d.player.UnityPlayer;

/**
 * The activity that Android launches and the Unity player runs in. It starts the SDK and posts
 * the app's pause and resume to it.
 */
public class BFGUnityPlayerNativeActivity extends Activity {
    private static BFGUnityPlayerNativeActivity sCurrentInstance = null;

    public static BFGUnityPlayerNativeActivity currentInstance() {
        return sCurrentInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrentInstance = this;
        UnityPlayer.currentActivity = this;
        bfgManager.initializeWithActivity(this);
        LocalNotificationManager.initializeWithContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0);
    }

    @Override
    protected void onPause() {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_pause", null), 0);
        // The cached game token and the other settings must survive the app being stopped.
        bfgSettings.write();
        super.onPause();
    }
}
