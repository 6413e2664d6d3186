/*
 * Passes messages straight to android.util.Log under the caller's tag. d and debug both log at
 * debug level, w at warning and e at error.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

/**
 * The SDK's logging, written to Android's log.
 */
public class bfgLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
