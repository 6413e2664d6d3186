// Plain stand-in for the Unity engine's UnityPlayer: holds the current activity, and logs each
// message sent to a Unity game object under the tag "Unity" instead of delivering it to a script.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
