/*
 * Names the app store from the installer package recorded for this app.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;

import com.telvator.bfglib.bfgManager;

public class bfgAppUtils {
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    /**
     * "amazon" when the Amazon Appstore installed the app, else "google".
     */
    public static String getAppStoreName() {
        // bfgManager.initializeWithActivity must have run first, because the base context is null
        // before that.
        Context context = bfgManager.getBaseContext();
        // No recorded installer gives null, which falls to "google".
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return AMAZON_INSTALLER.equals(installer) ? "amazon" : "google";
    }
}
