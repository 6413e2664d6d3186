// Replacement for the outside neskinsoft core library's Logger: writes to Android's log under the
// tag "Logger".
package neskinsoft.core.common;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Exception exception) {
        Log.e(TAG, String.valueOf(exception));
    }
}
