// Plain stand-in for the Rave social SDK's user.
package co.ravesocial.sdk.core;

public class RaveUser {
    private final String mFacebookId;
    private final String mEmail;

    public RaveUser(String facebookId, String email) {
        mFacebookId = facebookId;
        mEmail = email;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public String getEmail() {
        return mEmail;
    }
}
