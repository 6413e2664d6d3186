package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;

import com.telvator.robinhoodlegendsgooglef2p.R;

public class bfgViewUtil {
    /**
     * The status bar icon of the SDK's notifications.
     */
    public static int getNotificationSmallIconId(Context context) {
        return R.drawable.bfg_notification_small_icon;
    }
}
