package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfgunityandroid.localNotificationsHack.LocalNotificationSettings;

import java.util.Hashtable;
import java.util.Map;

/**
 * The SDK's key/value settings. They are kept in memory and saved with write() as JSON in the
 * file "bfg_settings" in the app's private directory. Keys missing from that file take their
 * values from the shipped res/raw/bfg_default_settings.json.
 */
public class bfgSettings {
    private static final String SETTINGS_FILE = "bfg_settings";
    private static final String DEFAULTS_RESOURCE = "bfg_default_settings";

    private static bfgSettings sharedInstance;
    private final Context mContext;
    private final Hashtable<String, Object> settings;

    private bfgSettings(Context context, Hashtable<String, Object> settings) {
        mContext = context;
        this.settings = settings;
    }

    /**
     * Only the first call builds the store from the file and the defaults.
     */
    public static synchronized void initialize(Context context) {
        if (sharedInstance == null) {
            Hashtable<String, Object> stored = LocalNotificationSettings.readFromPrefs(context, SETTINGS_FILE, new Hashtable<String, Object>());
            Hashtable<String, Object> defaults = bfgUtils.getJSONObjectFromRes(DEFAULTS_RESOURCE);
            if (defaults != null) {
                for (Map.Entry<String, Object> entry : defaults.entrySet()) {
                    if (!stored.containsKey(entry.getKey())) {
                        stored.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            sharedInstance = new bfgSettings(context, stored);
        }
    }

    public static boolean isInitialized() {
        return sharedInstance != null;
    }

    public static void write() {
        if (sharedInstance != null) {
            LocalNotificationSettings.writeToPrefs(sharedInstance.mContext, SETTINGS_FILE, sharedInstance.settings);
        }
    }

    /**
     * A null value removes the key.
     */
    public static void set(String key, Object value) {
        if (sharedInstance != null) {
            if (value != null) {
                sharedInstance.settings.put(key, value);
            }
            else {
                sharedInstance.settings.remove(key);
            }
        }
    }

    public static Object get(String key) {
        return (sharedInstance != null) ? sharedInstance.settings.get(key) : null;
    }

    public static String getString(String key, String withDefault) {
        Object value = get(key);
        return (value != null) ? value.toString() : withDefault;
    }

    public static boolean getBoolean(String key, boolean withDefault) {
        return (sharedInstance != null) ?
                bfgUtils.readBooleanFromDictionary(sharedInstance.settings, key, withDefault) : withDefault;
    }
}
