/*
 * Robolectric tests of the game token manager against a local GameServiceStandIn server that
 * issues tokens. Each test drops SDK state, writes a settings file that points
 * "bfg_game_token_service" at the server or at a closed port, and launches the Unity activity,
 * whose setup starts the first fetch. The tests check that waitForToken delivers the token the
 * server issued, that the cached token outlives a restart but not a locale change, and that a
 * failed request is retried ten seconds later on the main looper up to MAX_RETRIES_ALLOWED times.
 * When the retries run out, queued listeners receive an error. Results go into one shared list,
 * which the tests poll through SdkTestSupport.settle.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.SdkTestSupport;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;

import gameservice.GameServiceStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTokenTest {
    private GameServiceStandIn server;
    /**
     * Captured when the test instance is built, so stopServer can restore the default locale that
     * one test switches to French; without this, later tests in the same JVM would run under that
     * locale.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Synchronized because listener callbacks can arrive on other threads while settle polls the
     * list from the test thread.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Stores each outcome as a single string, either the token or "error: " plus the exception
     * message, so one list comparison checks both kinds of outcome.
     */
    private final bfgGameTokenManager.TokenListener listener = new bfgGameTokenManager.TokenListener() {
        public void onCompletion(String token) {
            results.add(token);
        }

        public void onError(Exception exception) {
            results.add("error: " + exception.getMessage());
        }
    };

    @Before
    public void startServer() throws Exception {
        SdkTestSupport.dropSdkState();
        server = new GameServiceStandIn(Collections.<String>emptyList());
    }

    @After
    public void stopServer() {
        server.stop();
        Locale.setDefault(locale);
    }

    /**
     * The settings file must be written before setup(), because the launch reads the settings and
     * starts the first token fetch.
     */
    private ActivityController<BFGUnityPlayerNativeActivity> start(String serviceUrl) {
        SdkTestSupport.writeSettingsFile(Map.<String, Object>of("bfg_game_token_service", serviceUrl));
        return Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
    }

    @Test
    public void waitForTokenGetsTheTokenIssuedForThisGame() throws Exception {
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        // Registered before launch so the refresh notification posted during startup is recorded;
        // the assertion below expects exactly one.
        NSNotificationCenter.AddObserver(recorder, "record", bfgGameTokenManager.REFRESHING_TOKEN_NOTIFICATION, null);
        start(server.baseUrl());

        bfgGameTokenManager.waitForToken(listener);
        assertTrue(SdkTestSupport.settle(() -> results.size() == 1));
        // Comparing the server's set of issued tokens with a one-element set proves that exactly
        // one token was issued and that it is the one delivered, so the launch fetch and
        // waitForToken shared one request.
        assertEquals(server.issuedTokens(), Collections.singleton(results.get(0)));
        assertEquals(Collections.singletonList(bfgGameTokenManager.REFRESHING_TOKEN_NOTIFICATION), recorder.names);
        assertEquals("bfg-game-android", bfgGameTokenManager.getGameServiceId());
    }

    @Test
    public void cachedTokenSurvivesARestartOnlyInTheSameEnvironment() throws Exception {
        ActivityController<BFGUnityPlayerNativeActivity> controller = start(server.baseUrl());
        assertTrue(SdkTestSupport.settle(() -> bfgGameTokenManager.getCachedToken() != null));
        String token = bfgGameTokenManager.getCachedToken();
        controller.pause().stop();

        // After the activity stops and SDK state is dropped, a fresh activity still returns the
        // same token while the server count stays at 1. The token was therefore read back, not
        // fetched again; settleFor(500) gives any unwanted fetch time to show up.
        SdkTestSupport.dropSdkState();
        controller = Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
        SdkTestSupport.settleFor(500);
        assertEquals(token, bfgGameTokenManager.getCachedToken());
        assertEquals(1, server.issuedTokens().size());

        // Changing the default locale makes the cached token unreadable at once. The following
        // resume fetches a second, different token.
        Locale.setDefault(Locale.FRENCH);
        assertNull(bfgGameTokenManager.getCachedToken());
        controller.pause().resume();
        assertTrue(SdkTestSupport.settle(() -> bfgGameTokenManager.getCachedToken() != null));
        assertNotEquals(token, bfgGameTokenManager.getCachedToken());
        assertEquals(2, server.issuedTokens().size());
    }

    /**
     * Binds port 0 to get a free port, then closes the socket on return, so requests to this URL
     * fail instead of reaching a server.
     */
    private static String closedServiceUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Waits for each failed request's retry and runs it, until no retry is left. */
    private static void useUpTheRetries() throws Exception {
        // One pass per allowed retry. Each pass waits until a failure has posted its delayed
        // retry, then advances the main looper clock 10 s so the retry runs.
        for (int i = 0; i < bfgGameTokenManager.MAX_RETRIES_ALLOWED; i++) {
            // getNextScheduledTaskTime is zero while nothing is pending, so a positive value means
            // the retry has been posted.
            assertTrue(SdkTestSupport.settle(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
    }

    @Test
    public void failedRequestIsRetriedTenSecondsLaterForTheQueuedListener() throws Exception {
        start(closedServiceUrl());
        // Waits for the launch fetch to fail and post its retry before queuing the listener, so
        // the URL change below affects only that retry.
        assertTrue(SdkTestSupport.settle(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0));
        bfgGameTokenManager.waitForToken(listener);
        bfgSettings.set("bfg_game_token_service", server.baseUrl());

        // 9 s is short of the retry delay, so nothing may be fetched yet. The extra 1 s below
        // brings the total to 10 s, and the retry then reaches the live server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        SdkTestSupport.settleFor(500);
        assertTrue(results.isEmpty());
        assertTrue(server.issuedTokens().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(SdkTestSupport.settle(() -> results.size() == 1));
        assertEquals(server.issuedTokens(), Collections.singleton(results.get(0)));
    }

    @Test
    public void whenTheRetriesRunOutQueuedListenersHearOfItAndResumeFetchesAgain() throws Exception {
        ActivityController<BFGUnityPlayerNativeActivity> controller = start(closedServiceUrl());
        bfgGameTokenManager.waitForToken(listener);
        useUpTheRetries();
        assertTrue(SdkTestSupport.settle(() -> results.size() == 1));
        // After the last retry fails, the queued listener receives exactly one error, with the
        // message "Token refresh failed".
        assertEquals("error: Token refresh failed", results.get(0));

        bfgSettings.set("bfg_game_token_service", server.baseUrl());
        // Resume starts a new fetch even after the retries ran out, and this time it goes to the
        // working server.
        controller.pause().resume();
        assertTrue(SdkTestSupport.settle(() -> bfgGameTokenManager.getCachedToken() != null));
    }

    @Test
    public void aListenerAskingAgainFromAnotherThreadWhileTheFailureIsReportedGetsTheNextToken() throws Exception {
        start(closedServiceUrl());
        // This listener re-queues the shared listener from another thread while its own error is
        // being delivered. join(300) waits at most 300 ms, so the callback returns even if the
        // other thread's call is still blocked.
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
            public void onCompletion(String token) {
            }

            public void onError(Exception exception) {
                bfgSettings.set("bfg_game_token_service", server.baseUrl());
                Thread again = new Thread(() -> bfgGameTokenManager.waitForToken(listener));
                again.start();
                try {
                    again.join(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        useUpTheRetries();
        assertTrue(SdkTestSupport.settle(() -> results.size() == 1));
        // The re-queued listener is served by the next fetch rather than by the failure that was
        // being reported.
        assertEquals(server.issuedTokens(), Collections.singleton(results.get(0)));
    }

    @Test
    public void withoutAGameServiceIdentifierWaitForTokenAnswersAnError() throws Exception {
        start(server.baseUrl());
        // Clearing the identifier after launch makes waitForToken answer at once. The assertion
        // does not wait, so the error must arrive before the call returns.
        bfgSettings.set("game_service_identifier", null);
        bfgGameTokenManager.waitForToken(listener);
        assertEquals(Collections.singletonList("error: No game service identifier"), results);
    }
}
