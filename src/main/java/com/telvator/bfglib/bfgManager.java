package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;

import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.WhiteListManager;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Starts the SDK from the game's activity: keeps the base context, then initializes the settings,
 * the game token manager and the white list manager, in that order.
 */
public class bfgManager {
    private static final String TAG = bfgManager.class.getSimpleName();
    private static Context sBaseContext = null;

    public static Context getBaseContext() {
        return sBaseContext;
    }

    /**
     * Only the first activity starts the SDK; later calls are ignored.
     */
    public static synchronized void initializeWithActivity(Activity activity) {
        if (sBaseContext != null) {
            bfgLog.debug(TAG, "STARTUP: already initialized");
            return;
        }
        sBaseContext = activity.getApplicationContext();
        bfgSettings.initialize(sBaseContext);
        // WhiteListManager waits for the token manager, so the token manager starts first.
        bfgGameTokenManager.initialize();
        WhiteListManager.initialize();
    }
}
