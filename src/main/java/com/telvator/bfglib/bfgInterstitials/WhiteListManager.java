/*
 * Keeps WhiteList up to date by fetching the active-placements list every five minutes while the
 * app is in the foreground. initialize must run first: it creates the scheduler, the Volley queue
 * and the in-flight counter, and it registers the notification observers. A token notification, or
 * an existing cached token, starts a fixed-rate job. Its first run is delayed by whatever is left
 * of the period since WhiteList last changed. Pause cancels the job and resume reschedules it.
 * Each run sends at most one GET, with the cached game token in the URL, and stores the lowercased
 * result in WhiteList.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// WhiteListManager periodically fetches the white list of active placements from the server
// and stores it in WhiteList.
public enum WhiteListManager {
    /**
     * Single enum constant used as the singleton. Its fields are null until initialize runs, and
     * every instance method depends on them.
     */
    INSTANCE;

    private static final String TAG = WhiteListManager.class.getSimpleName();
    private static final long MS_PER_MINUTE = 60*1000;

    private static final String DEFAULT_ACTIVE_PLACEMENTS_SERVICE_URL = "https://api.example/scenario/v1/scenario/gametoken/{GAME_TOKEN}/placements";
    private static final String SETTINGS_ACTIVE_PLACEMENTS_SERVICE_URL = "bfg_active_placements_service_url";
    private static final int NETWORK_TIMEOUT_MS = 30 * 1000;
    private static final int NETWORK_RETRY_CNT = 0;
    private static final long WHITE_LIST_UPDATE_INTERVAL_MINUTES = 5;

    private ScheduledExecutorService mScheduler;
    private RequestQueue mVolleyRequestQueue;
    /**
     * Number of requests in flight: 0 when idle, 1 while a fetch is running.
     */
    private AtomicInteger mNetworkRequestCount;
    /**
     * Handle of the latest periodic job, null until the first schedule. A cancelled handle is
     * kept, not cleared.
     */
    private ScheduledFuture mScheduledJob = null;

    private final Runnable periodicWhiteListUpdate = new Runnable() {
        public void run() {
            updateWhiteListFromServer();
        }
    };

    public static void initialize() {
        // A single thread, so periodic runs never overlap one another. The network call itself
        // runs on Volley's threads.
        INSTANCE.mScheduler = Executors.newScheduledThreadPool(1);
        INSTANCE.mVolleyRequestQueue = Volley.newRequestQueue(bfgManager.getBaseContext());
        INSTANCE.mNetworkRequestCount = new AtomicInteger(0);

        // This observes the notification posted when a token refresh starts, so scheduling can
        // begin before the token exists. Runs made without a token only log and wait for the next
        // period.
        NSNotificationCenter.AddObserver(INSTANCE, "gameTokenAvailable", bfgGameTokenManager.REFRESHING_TOKEN_NOTIFICATION, null);
        NSNotificationCenter.AddObserver(INSTANCE, "onPause", "bfg_app_pause", null);
        NSNotificationCenter.AddObserver(INSTANCE, "onResume", "bfg_app_resume", null);

        // Start the ball rolling if we already have a game token
        String cachedToken = bfgGameTokenManager.getCachedToken();
        // With no cached token, scheduling waits for the refresh notification.
        if (cachedToken != null)
            INSTANCE.gameTokenAvailable(null);
    }

    // Cancel any outstanding update, then schedule periodic updates after the given delay.
    private void scheduleNextBackgroundUpdate(long startIntervalMs, long repeatingIntervalMins) {
        // Cancelling first keeps a single periodic job alive, even when resume and token
        // notifications both arrive.
        cancelBackgroundTimer();

        // The period is 5 × 60000 = 300000 ms.
        mScheduledJob = mScheduler.scheduleAtFixedRate(periodicWhiteListUpdate, startIntervalMs,
                repeatingIntervalMins*MS_PER_MINUTE, TimeUnit.MILLISECONDS);
    }

    private void cancelBackgroundTimer() {
        if (mScheduledJob != null)
            mScheduledJob.cancel(false);
    }

    private long delayBeforeNextUpdate() {
        // Example: a last update 2 minutes ago gives 120000 ms elapsed, so the delay is 300000 −
        // 120000 = 180000 ms. At 7 minutes the remainder is negative, so the value is clamped to 0
        // and the next run is immediate.
        long msSinceLastUpdate = (new Date()).getTime() - WhiteList.getWhiteListUpdatedDtm();
        long msRemainingInPeriod = WHITE_LIST_UPDATE_INTERVAL_MINUTES*MS_PER_MINUTE - msSinceLastUpdate;
        return (msRemainingInPeriod < 0) ? 0 : msRemainingInPeriod;
    }

    private void updateWhiteListFromServer() {
        String gameToken = bfgGameTokenManager.getCachedToken();
        // With no token, nothing is sent. The fixed-rate job tries again on the next period.
        if (gameToken != null) {
            // Create request
            MockableStringRequest whiteListRequest = new MockableStringRequest(Request.Method.GET, activePlacementsUrl(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The counter is released before parsing, so the next periodic run can
                            // send again.
                            reportNetworkRequestComplete();
                            List<String> newWhiteList = processWhiteListJson(response);
                            // A null list (bad or missing JSON) is passed on to WhiteList
                            // unchanged.
                            WhiteList.setWhiteList(newWhiteList);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error path must release the counter too. Otherwise every later
                            // run would be skipped as already in flight.
                            reportNetworkRequestComplete();
                            if (error != null) {
                                bfgLog.d(TAG, String.format("Error when attempting to receive white list from server. Status=%d, Error='%s'",
                                        (error.networkResponse != null) ? error.networkResponse.statusCode : 0,
                                        error.getMessage()));
                            } else {
                                bfgLog.d(TAG, "Unidentified error when attempting to receive white list from server");
                            }
                        }
                    }) {
                @Override
                public Map getHeaders() throws AuthFailureError {
                    String hardcodedCredentials = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
                    Map headers = new HashMap();
                    // NO_WRAP keeps the encoded credentials on one line, as a header value
                    // requires.
                    String base64encodedCredentials = "Basic " + Base64.encodeToString(hardcodedCredentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Authorization", base64encodedCredentials);
                    return headers;
                }
            };

            // Send request to server; if already in flight, skip it.
            whiteListRequest.setRetryPolicy(new DefaultRetryPolicy(NETWORK_TIMEOUT_MS, NETWORK_RETRY_CNT, 0)); // No immediate retries.
            whiteListRequest.setShouldCache(false);
            // The retry count is 0, so the next periodic run is the only retry.
            queueNetworkRequestIfIdle(whiteListRequest);
        }
        else {
            bfgLog.d(TAG, "No game token available when attempting to receive white list from server. Will try again soon.");
        }
    }

    private String activePlacementsUrl() {
        String gameToken = bfgGameTokenManager.getCachedToken();
        String urlTemplate = bfgSettings.getString(SETTINGS_ACTIVE_PLACEMENTS_SERVICE_URL, DEFAULT_ACTIVE_PLACEMENTS_SERVICE_URL);
        // String.replace swaps every occurrence of the placeholder, so a settings-supplied
        // template may contain it more than once.
        return urlTemplate.replace("{GAME_TOKEN}", gameToken);
    }

    // Process JSON list of keys, or null on error
    List<String> processWhiteListJson(String whiteListJson) {
        // Stays null for null input, a syntax error or a JSON null. "[]" gives an empty list.
        List<String> whiteList = null;

        if (whiteListJson != null) {
            try {
                Type listType = new TypeToken<List<String>>(){}.getType();
                whiteList = new Gson().fromJson(whiteListJson, listType);

                if (whiteList != null) {
                    // Convert to lower case. Screen out null strings
                    List<String> normalizedList = new ArrayList<>();
                    for (String key : whiteList) {
                        if (key != null) {
                            // Example: ["Main_Menu", null] becomes ["main_menu"], and the null
                            // entry is dropped with a warning.
                            normalizedList.add(key.toLowerCase());
                        }
                        else {
                            bfgLog.w(TAG, String.format("Null entry found in white list JSON: %s", whiteListJson));
                        }
                    }
                    whiteList = normalizedList;
                }
                else
                    bfgLog.w(TAG, "No list definition provided (not even an empty [] list)");

            }
            catch (JsonSyntaxException e) {
                whiteList = null;
                bfgLog.d(TAG, String.format("JSON syntax exception on '%s'", whiteListJson));
            }
        }
        else {
            bfgLog.debug(TAG, "Null white list received from server");
        }

        return whiteList;
    }

    private void queueNetworkRequestIfIdle(StringRequest request) {
        // The increment is atomic, so only the caller that moves the count from 0 to 1 sends. Any
        // other caller undoes its increment.
        if (mNetworkRequestCount.incrementAndGet() == 1) {
            mVolleyRequestQueue.add(request);
        }
        else {
            mNetworkRequestCount.decrementAndGet(); // Request did not actually start
            bfgLog.debug(TAG, "Ignoring network request when one is already in flight");
        }
    }

    private void reportNetworkRequestComplete() {
        mNetworkRequestCount.decrementAndGet();
    }

    public void gameTokenAvailable(NSNotification notification) {
        // A fresh delay is computed, so a run that is already due happens at once.
        scheduleNextBackgroundUpdate(delayBeforeNextUpdate(), WHITE_LIST_UPDATE_INTERVAL_MINUTES);
    }

    public void onPause(NSNotification notification) {
        // Only the timer stops. A request already queued still completes and updates WhiteList.
        cancelBackgroundTimer();
    }

    public void onResume(NSNotification notification) {
        // Time spent paused counts toward the period, so a long pause leads to an immediate
        // update.
        scheduleNextBackgroundUpdate(delayBeforeNextUpdate(), WHITE_LIST_UPDATE_INTERVAL_MINUTES);
    }
}
