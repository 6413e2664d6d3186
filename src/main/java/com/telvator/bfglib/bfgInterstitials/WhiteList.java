package com.telvator.bfglib.bfgInterstitials;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Date;
import java.util.List;

/**
 * The white list of active placements, as last received from the server.
 */
public class WhiteList {
    private static final String TAG = WhiteList.class.getSimpleName();
    private static List<String> sWhiteList = null;
    private static long sWhiteListUpdatedDtm = 0;

    public static synchronized void setWhiteList(List<String> whiteList) {
        bfgLog.d(TAG, "White list received: " + whiteList);
        sWhiteList = whiteList;
        sWhiteListUpdatedDtm = new Date().getTime();
    }

    /**
     * When the list was last set, in ms since the epoch; 0 before any.
     */
    public static synchronized long getWhiteListUpdatedDtm() {
        return sWhiteListUpdatedDtm;
    }
}
