package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Map;

/**
 * Records the game's custom events, with their values and data, in the log under the tag
 * "bfgGameReporting".
 */
public class bfgGameReporting {
    private static final String TAG = bfgGameReporting.class.getSimpleName();
    private static final bfgGameReporting sInstance = new bfgGameReporting();

    public static bfgGameReporting sharedInstance() {
        return sInstance;
    }

    public void logCustomEvent(String name, long value, int level, String details, String details2,
                               String details3, Map<String, Object> data) {
        bfgLog.d(TAG, String.format("logCustomEvent: name=%s value=%d level=%d details=%s details2=%s details3=%s data=%s",
                name, value, level, details, details2, details3, data));
    }
}
