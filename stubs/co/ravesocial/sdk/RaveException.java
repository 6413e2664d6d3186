// Plain stand-in for the Rave social SDK's error, with its error code.
package co.ravesocial.sdk;

public class RaveException extends Exception {
    private final int mErrorCode;

    public RaveException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
