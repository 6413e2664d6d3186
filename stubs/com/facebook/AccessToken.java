// Plain stand-in for the Facebook SDK's access token. Whoever plays the host sets the current one.
package com.facebook;

import java.util.Date;
import java.util.Set;

/**
 * setCurrentAccessToken only holds the token in memory, unlike the Facebook SDK, which also caches
 * it.
 */
public class AccessToken {
    private static AccessToken sCurrentAccessToken = null;

    private final String mToken;
    private final String mUserId;
    private final Date mExpires;
    private final Set<String> mPermissions;

    public AccessToken(String token, String userId, Date expires, Set<String> permissions) {
        mToken = token;
        mUserId = userId;
        mExpires = expires;
        mPermissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrentAccessToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Date getExpires() {
        return mExpires;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
