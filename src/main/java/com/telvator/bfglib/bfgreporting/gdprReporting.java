/*
 * One shared instance writes each GDPR event's id and name as a debug log line; reportEvent stores
 * and sends nothing else.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Records GDPR events in the log under the tag "gdprReporting".
 */
public class gdprReporting {
    private static final String TAG = gdprReporting.class.getSimpleName();
    private static final gdprReporting sInstance = new gdprReporting();

    public static gdprReporting getInstance() {
        return sInstance;
    }

    public void reportEvent(String id, String eventName) {
        bfgLog.d(TAG, String.format("reportEvent: id=%s event=%s", id, eventName));
    }
}
