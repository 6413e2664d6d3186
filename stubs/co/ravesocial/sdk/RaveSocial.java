// Plain stand-in for the Rave social sign-in SDK. Whoever plays the host sets its state: whether
// Rave is initialized and who the current user is. connectTo("Facebook") connects the current user
// to the Facebook account of the current Facebook access token.
package co.ravesocial.sdk;

import co.ravesocial.sdk.core.RaveUser;

import com.facebook.AccessToken;

public class RaveSocial {
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_NO_USER = 2;
    public static final int ERROR_UNKNOWN_PLUGIN = 3;
    public static final int ERROR_NOT_SIGNED_IN = 4;

    public static final UsersManager usersManager = new UsersManager();
    private static boolean sInitialized = false;

    public static class UsersManager {
        private RaveUser mCurrent;

        public RaveUser getCurrent() {
            return mCurrent;
        }

        public void setCurrent(RaveUser user) {
            mCurrent = user;
        }
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setInitialized(boolean initialized) {
        sInitialized = initialized;
    }

    public static void connectTo(String pluginKeyName, RaveCompletionListener listener) {
        RaveUser user = usersManager.getCurrent();
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (!sInitialized) {
            listener.onComplete(new RaveException(ERROR_NOT_INITIALIZED, "Rave is not initialized"));
        } else if (!"Facebook".equals(pluginKeyName)) {
            listener.onComplete(new RaveException(ERROR_UNKNOWN_PLUGIN, "Unknown plugin " + pluginKeyName));
        } else if (user == null) {
            listener.onComplete(new RaveException(ERROR_NO_USER, "No current user"));
        } else if (token == null) {
            listener.onComplete(new RaveException(ERROR_NOT_SIGNED_IN, "Not signed in to Facebook"));
        } else {
            usersManager.setCurrent(new RaveUser(token.getUserId(), user.getEmail()));
            listener.onComplete(null);
        }
    }
}
