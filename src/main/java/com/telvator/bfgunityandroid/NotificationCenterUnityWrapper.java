package com.telvator.bfgunityandroid;

import com.telvator.bfglib.NSNotification;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

/**
 * Hands SDK notifications to the game: each one goes to the Unity game object
 * "BFGNotificationCenter", method "HandleNotification", as JSON {"name": ..., "data": {...}}.
 */
public class NotificationCenterUnityWrapper {
    public static final String UNITY_GAME_OBJECT = "BFGNotificationCenter";
    public static final String UNITY_METHOD = "HandleNotification";

    private static final NotificationCenterUnityWrapper sInstance = new NotificationCenterUnityWrapper();

    public static NotificationCenterUnityWrapper GetInstance() {
        return sInstance;
    }

    public void HandleNotification(NSNotification notification) {
        JSONObject message = new JSONObject();
        try {
            message.put("name", notification.getName());
            Object object = notification.getObject();
            message.put("data", (object instanceof Map) ? new JSONObject((Map<?, ?>) object) : new JSONObject());
        } catch (org.json.JSONException e) {
            // put only throws for a null name
        }
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, message.toString());
    }
}
