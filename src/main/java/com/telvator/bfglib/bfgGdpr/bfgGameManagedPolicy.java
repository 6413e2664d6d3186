package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.bfgSettings;

/**
 * The game-managed privacy policy, kept in bfgSettings.
 */
public class bfgGameManagedPolicy {
    private static final String SETTING_TARGETED_ADVERTISING = "bfg_targeted_advertising_enabled";

    /**
     * @param writeSettings whether to save the settings now; otherwise the caller writes them.
     */
    public static void enableTargetedAdvertising(boolean enable, boolean writeSettings) {
        bfgSettings.set(SETTING_TARGETED_ADVERTISING, enable);
        if (writeSettings) {
            bfgSettings.write();
        }
    }
}
