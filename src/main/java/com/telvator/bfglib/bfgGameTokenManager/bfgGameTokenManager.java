package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 bfgGameTokenManager is responsible for managing the game token lifecycle. This class generates and caches the game token
 locally so that it will not need to be retrieved from the server more than necessary. It allows whoever needs the token
 to be notified when it is available, but only after blocking client requests until the manager is initialized. In case of
 any errors trying to generate a new game token, this class will attempt retries for a specified quantity.
 */
public class bfgGameTokenManager {
    /**
     * Used as the Volley timeout with zero Volley retries, so one attempt fails after 2 seconds
     * and goes to retryToken.
     */
    private static final int TOKEN_REQUEST_TIMEOUT = 2000;               // ms to wait for token request to complete
    private static final int TOKEN_RETRY_DELAY = 10000;                  // ms to wait before attempting retrying a failed token request
    /**
     * With a 10-second delay between attempts, a run of failures stops after 10 delayed
     * re-requests, about 100 seconds of waiting. Any successful fetch resets the count.
     */
    public static final int MAX_RETRIES_ALLOWED = 10;

    /**
     * Posted when a refresh starts, not when the token arrives. It is not posted again for
     * retries, because mActiveTokenRequest is still set then.
     */
    public static final String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    public static final String TAG = "bfgGameTokenManager";

    private static bfgGameTokenManager sInstance = null;
    private static final Gateway sGateway = new Gateway(TAG);

    private boolean mInitialized = false;
    private RequestQueue mRequestQueue;
    private MockableStringRequest mActiveTokenRequest = null;
    private List<TokenListener> mTokenListeners = new ArrayList<>();

    /**
     * Decremented once per scheduled retry and reset to MAX_RETRIES_ALLOWED after a successful
     * fetch.
     */
    private int mRetriesAvailable = MAX_RETRIES_ALLOWED; // Number of token retries allowed before giving up

    /* Notification listeners */
    public void notificationAppResume(NSNotification notification) {
        // Initiate token fetch only if there's no cached token and no token request already in progress.
        if (getCachedToken() == null && mActiveTokenRequest == null) {
            // getCachedToken is also null when the language or app version changed since the token
            // was cached, so resuming after such a change starts a refresh.
            requestToken();
        }
    }

    /* Token listener interface. Should be implemented by whoever requires to be aware of game token availability. */
    public interface TokenListener {
        void onCompletion(String token);
        void onError(Exception exception);
    }

    /**
     * Only the first call has an effect; later calls just log. mInitialized and the started queue
     * are set before sGateway opens, so callers waiting in getInstance find a ready instance.
     */
    public static void initialize() {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (sInstance == null) {
            sInstance = new bfgGameTokenManager();
            sInstance.mInitialized = true;
            sInstance.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sInstance.mRequestQueue.start();
            // The observer method is named by string, so renaming notificationAppResume stops
            // resume handling.
            NSNotificationCenter.AddObserver(sInstance, "notificationAppResume", "bfg_app_resume", null);
            bfgLog.debug(TAG, "STARTUP: initialize completed");
            sGateway.open();

            // If there's no valid cached token for the current environment - request one
            String cachedToken = bfgGameTokenManager.getCachedToken();
            // This must run after sGateway.open(), because getCachedToken goes through
            // getInstance, which waits for the gateway to open.
            if (cachedToken == null)
                sInstance.requestToken();
        }
        else {
            bfgLog.w(TAG, "STARTUP: initialize skipped - already initialized");
        }
    } /* STARTUP: initialize */

    private static bfgGameTokenManager getInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    /* Make sure whoever is waiting for the token gets notified only when it's available.
    If token is available notify immediately; otherwise, request a new one and create a listener
    so each of the interested parties get notified when it's ready*/
    public synchronized static void waitForToken(TokenListener listener) {
        // This waits for initialize() even when listener is null.
        bfgGameTokenManager instance = bfgGameTokenManager.getInstance();

        if (listener == null) {
            return;
        }

        if (getGameServiceId() == null) {
            listener.onError(new Exception("No game service identifier"));
            return;
        }

        // While a request is in flight, the cache was cleared by requestToken, so the listener is
        // simply queued for that request's result.
        if (instance.mActiveTokenRequest == null) {
            String cachedToken = getCachedToken();
            if (cachedToken != null) {
                listener.onCompletion(cachedToken);
                return;
            }

            // Reaching here means no token with a matching environment. Since the environment is
            // stored only alongside a token, the token was cleared by an earlier refresh that did
            // not succeed.
            if (bfgGameTokenManager.getEnvironmentMatch()) {
                // If cached environment matches, there's no point in retrying since the call will
                // just fail again.
                listener.onError(new Exception("Token refresh failed"));
                return;
            }

            instance.requestToken();
        }

        // If we're here - it means token is not available and is waiting for it along with other listeners - add it to
        // the list of listeners for notification (after the token has finished loading).
        instance.mTokenListeners.add(listener);
    } /* waitForToken */

    @Nullable
    public static String getGameServiceId() {
        return bfgSettings.getString("game_service_identifier", null);
    } /* getGameServiceId */

    /**
     * For example, language "en" and version name "2.0" give "en_2.0". A change to either
     * invalidates the cached token.
     */
    private static String getTokenEnvironment() {
        return bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionName();
    } /* getTokenEnvironment */

    private static boolean getEnvironmentMatch() {
        String currentEnviron = getTokenEnvironment();
        String cachedEnviron = bfgSettings.getString("game_service_token_environment", null);

        // A never-stored environment is null, and equals(null) is false, so it counts as a
        // mismatch.
        return currentEnviron.equals(cachedEnviron);

    } /* getEnvironmentMatch */

    // Cached game token, or null if absent or requested for a different environment
    @Nullable
    public static String getCachedToken() {
        bfgGameTokenManager instance = getInstance();
        if (instance.mInitialized) {
            // The token is only valid if it was requested for the current token environment
            if (bfgGameTokenManager.getEnvironmentMatch()) {
                return bfgSettings.getString("game_service_token", null);
            }
        }
        return null;
    } /* getCachedToken */

    private void flushTokenListeners() {
        // The cache is read once, so every listener gets the same result; the list is emptied
        // afterwards so each listener is notified once. It holds the lock of waitForToken, so a
        // listener added from another thread is not lost or added while the list is walked.
        synchronized (bfgGameTokenManager.class) {
            String cachedToken = bfgGameTokenManager.getCachedToken(); // Could be null in case of failure
            for (TokenListener listener : mTokenListeners) {
                if (cachedToken == null) {
                    listener.onError(new Exception("Token refresh failed"));
                }
                else {
                    listener.onCompletion(cachedToken);
                }
            }
            mTokenListeners.clear();
        }
    } /* flushTokenListeners */

    /**
     * Clearing the token first makes getCachedToken return null during the refresh, so
     * waitForToken queues callers instead of handing out the old token.
     */
    private void requestToken() {
        // Remove cached token. If we need to generate a new one - it's because the cached one is no longer valid
        bfgSettings.set("game_service_token", null);

        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        if (mActiveTokenRequest == null && notificationCenter != null) {
            // Notify observers that we're about to begin the token refresh - but only if we did not start the refresh
            // yet.
            notificationCenter.postNotification(NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION,
                    null), 0);
        }

        String serviceIdentifier = getGameServiceId();
        if (serviceIdentifier == null) {
            bfgLog.e(TAG, "Token request failed due to absence of service identifier");
            mActiveTokenRequest = null;
            flushTokenListeners(); // Make sure listeners are notified of the failure.
            return;
        }

        String store;
        // Any store name other than "amazon" is reported as "play".
        switch (bfgAppUtils.getAppStoreName()) {
            case "amazon": store = "amazon";
                break;
            default: store = "play";
                break;
        }

        final String marketplace = store;
        final String versionCode = bfgUtils.getAppVersionName();
        final String locale = bfgUtils.userPreferredLanguage();
        // Captured at request time so the response can detect a language or version change made
        // while the request was running.
        final String environment = bfgGameTokenManager.getTokenEnvironment();

        // The base URL can be overridden in settings; "/identity/gameTokens" is always appended.
        String serviceURL = bfgSettings.getString("bfg_game_token_service", "https://platform-identity.example") + "/identity/gameTokens";

        // Define what's going to happen when some sort of error happens getting the token
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // mActiveTokenRequest is left set here, so queued listeners stay queued until a
                // later attempt succeeds or the retries run out.
                bfgGameTokenManager.this.retryToken();
            }
        }; /* errorListener */

        // Define what to do when we get the token
        final String gsi = serviceIdentifier;
        Response.Listener<String> gameTokenResponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!bfgGameTokenManager.getTokenEnvironment().equals(environment)) {
                    // If the environment changed while doing the request, retry and try to get the token again
                    // with the environment the client wants from now on.
                    bfgGameTokenManager.this.retryToken();
                    return;
                }
                else {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // getString throws JSONException when the key is absent, so only an empty
                        // value reaches the check below.
                        String token = responseObject.getString("token");
                        if (TextUtils.isEmpty(token)) {
                            bfgLog.e(TAG, "Missing 'token' element from JSON: " + response);
                            bfgGameTokenManager.this.retryToken();
                            return;
                        }
                        // Cache new token
                        bfgSettings.set("game_service_token", token);
                        // Also cache the environment in which the token was requested
                        bfgSettings.set("game_service_token_environment", environment);

                        bfgGameTokenManager.this.resetRetriesAvailable(); // Successful token retrieval resets token retries availability
                    } catch (JSONException exception) {
                        bfgGameTokenManager.this.retryToken(); // Retry getting the token when there's a JSON exception
                        return;
                    }

                    //Success - flush listeners to report success
                    mActiveTokenRequest = null;
                    bfgGameTokenManager.this.flushTokenListeners();
                }
            }
        }; /* gameTokenResponseListener */

        mActiveTokenRequest = new MockableStringRequest(Request.Method.POST, serviceURL, gameTokenResponseListener, errorListener) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Compose post body with all required info. All string as per API requirements
                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("bundleExternalId", bfgUtils.getAppIdentifier());
                    paramsMap.put("gameExternalId", gsi);
                    paramsMap.put("languageCode", locale);
                    paramsMap.put("marketplace", marketplace);
                    paramsMap.put("version", versionCode);
                    paramsMap.put("platform", "android");

                    JSONObject jsonObject = new JSONObject(paramsMap);

                    // getBytes() uses the platform default charset, which is UTF-8 on Android,
                    // matching the declared content type.
                    return jsonObject.toString().getBytes();
                }
            };
        // Arguments are timeout, Volley retry count and backoff multiplier.
        mActiveTokenRequest.setRetryPolicy(new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0)); // Don't do immediate retries - retryToken handles retries
        mActiveTokenRequest.setShouldCache(false); // We do not want to cache the request result; the token is cached in settings
        mRequestQueue.add(mActiveTokenRequest);
    } /* requestToken */

    /*
    Re-requests the game token after a delay when the previous attempt failed.
    */
    private void retryToken() {
        /* Retry the current token retrieval operation if there are retries still available.
        Otherwise just log an error.
         */
        if (mRetriesAvailable > 0) {
            mRetriesAvailable--;
            // Handler() binds to the calling thread's looper. Volley delivers responses on the
            // main thread, so the delayed requestToken runs there as well.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    bfgGameTokenManager.this.requestToken();
                }
            }, TOKEN_RETRY_DELAY);
        }
        else {
            bfgLog.e(TAG, "No more retries available. Won't retry getting Game Token anymore");
            mActiveTokenRequest = null;
            flushTokenListeners(); // Make sure listeners are notified of the failure.
        }
    } /* retryToken */

    private void resetRetriesAvailable() {
        mRetriesAvailable = MAX_RETRIES_ALLOWED; // All retries back in place
    } /* resetRetriesAvailable */
} /* bfgGameTokenManager */
