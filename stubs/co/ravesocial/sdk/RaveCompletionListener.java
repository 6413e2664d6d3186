// Plain stand-in for the Rave social SDK's completion callback.
package co.ravesocial.sdk;

public interface RaveCompletionListener {
    /**
     * @param exception null on success
     */
    void onComplete(RaveException exception);
}
