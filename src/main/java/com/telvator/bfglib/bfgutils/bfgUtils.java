package com.telvator.bfglib.bfgutils;

import android.content.Context;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfgunityandroid.localNotificationsHack.LocalNotificationSettings;
import com.telvator.robinhoodlegendsgooglef2p.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;

public class bfgUtils {
    private static final String TAG = bfgUtils.class.getSimpleName();

    /**
     * The language of the device's locale, e.g. "en".
     */
    public static String userPreferredLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getAppIdentifier() {
        return bfgManager.getBaseContext().getPackageName();
    }

    /**
     * A Boolean is taken as it is, a String as "true" or "false", a Number as true unless 0;
     * anything else gives the default.
     */
    public static boolean readBooleanFromDictionary(Hashtable<String, Object> dictionary, String key, boolean withDefault) {
        Object value = dictionary.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return withDefault;
    }

    /**
     * Reads res/raw/&lt;name&gt; as a JSON object; null when there is no such resource.
     */
    public static Hashtable<String, Object> getJSONObjectFromRes(String name) {
        Context context = bfgManager.getBaseContext();
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) {
            bfgLog.w(TAG, "No raw resource named " + name);
            return null;
        }
        try {
            byte[] bytes = dataFromInputStream(context.getResources().openRawResource(resId));
            return LocalNotificationSettings.readFromJSON(new String(bytes, "UTF-8"), null);
        } catch (IOException e) {
            bfgLog.e(TAG, "Cannot read raw resource " + name + ": " + e);
            return null;
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] dataFromInputStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }
}
