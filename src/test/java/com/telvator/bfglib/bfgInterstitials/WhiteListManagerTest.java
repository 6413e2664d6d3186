/*
 * Tests how WhiteListManager fetches active placements from a GameServiceStandIn server that
 * serves the list "Main_Menu", null, "LEVEL_End". Setup waits for a game token while the
 * placements URL points at a path the server does not serve. It then switches the URL, so each
 * test controls when a real fetch happens, which it triggers with pause and resume. The tests
 * check that names are lower-cased and nulls dropped, that the next update is scheduled for about
 * five minutes and cancelled on pause, that a 404 is logged without setting a list, and that
 * malformed JSON gives null. Private state is read by reflection through SdkTestSupport.
 */
package com.telvator.bfglib.bfgInterstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.SdkTestSupport;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;

import gameservice.GameServiceStandIn;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WhiteListManagerTest {
    private GameServiceStandIn server;
    private ActivityController<BFGUnityPlayerNativeActivity> controller;

    /**
     * Starts with a token, and a placements URL that the stand-in does not serve, so that whether
     * or not a fetch ran while the token came, no list is set before a test points the URL at it.
     */
    @Before
    public void startWithAToken() throws Exception {
        SdkTestSupport.dropSdkState();
        server = new GameServiceStandIn(Arrays.asList("Main_Menu", null, "LEVEL_End"));
        SdkTestSupport.writeSettingsFile(Map.<String, Object>of(
                "bfg_game_token_service", server.baseUrl(),
                "bfg_active_placements_service_url", server.baseUrl() + "/none/{GAME_TOKEN}"));
        controller = Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
        // First wait for the token, then 300 ms more, so that any fetch started when the token
        // arrived finishes against the unserved URL before the URL is switched.
        assertTrue(SdkTestSupport.settle(() -> bfgGameTokenManager.getCachedToken() != null));
        SdkTestSupport.settleFor(300);
        bfgSettings.set("bfg_active_placements_service_url", server.placementsUrlTemplate());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads the private static field sWhiteList by reflection; tests compare it with the expected
     * list of names.
     */
    private static Object whiteList() throws Exception {
        return SdkTestSupport.getStatic(WhiteList.class, "sWhiteList");
    }

    /**
     * Reads the private mScheduledJob field of the WhiteListManager singleton, which holds the
     * pending periodic update.
     */
    private static ScheduledFuture<?> scheduledJob() throws Exception {
        return (ScheduledFuture<?>) SdkTestSupport.getField(WhiteListManager.INSTANCE, "mScheduledJob");
    }

    @Test
    public void resumeFetchesThePlacementsLowerCased() throws Exception {
        controller.pause().resume();
        assertTrue(SdkTestSupport.settle(() -> WhiteList.getWhiteListUpdatedDtm() > 0));
        // "Main_Menu" becomes "main_menu", the null entry is dropped, and "LEVEL_End" becomes
        // "level_end".
        assertEquals(Arrays.asList("main_menu", "level_end"), whiteList());
    }

    @Test
    public void resumeWaitsForThePeriodAndPauseCancelsTheUpdate() throws Exception {
        controller.pause().resume();
        assertTrue(SdkTestSupport.settle(() -> WhiteList.getWhiteListUpdatedDtm() > 0));

        // Pause must cancel the pending job. The resume that follows, only moments after an
        // update, schedules the next one with nearly the full period left, so the delay must fall
        // between 4 and 5 minutes.
        controller.pause();
        assertTrue(SdkTestSupport.settle(() -> scheduledJobCancelled()));
        controller.resume();
        SdkTestSupport.settleFor(100);
        long delay = scheduledJob().getDelay(TimeUnit.MILLISECONDS);
        assertTrue("delay " + delay, delay > 4 * 60 * 1000 && delay <= 5 * 60 * 1000);
    }

    /**
     * Wraps the reflection's checked exception so the check fits inside the settle lambda.
     */
    private boolean scheduledJobCancelled() {
        try {
            return scheduledJob().isCancelled();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anErrorStatusIsLoggedAndTheNextRunStillFetches() throws Exception {
        String token = bfgGameTokenManager.getCachedToken();
        long errorsBefore = errorStatusLogs();
        // The server did not issue this token, so its request fails with a 404 status that
        // WhiteListManager logs.
        bfgSettings.set("game_service_token", "not-issued");
        controller.pause().resume();
        assertTrue(SdkTestSupport.settle(() -> errorStatusLogs() > errorsBefore));
        // A failed fetch sets no list, so the update time stays at 0.
        assertEquals(0, WhiteList.getWhiteListUpdatedDtm());

        bfgSettings.set("game_service_token", token);
        controller.pause().resume();
        assertTrue(SdkTestSupport.settle(() -> WhiteList.getWhiteListUpdatedDtm() > 0));
        assertEquals(Arrays.asList("main_menu", "level_end"), whiteList());
    }

    private static long errorStatusLogs() {
        // Counts "Status=404" lines under the WhiteListManager tag. The test compares the count
        // with one taken beforehand, so logs from earlier fetches are not counted.
        return ShadowLog.getLogsForTag("WhiteListManager").stream().filter(log -> log.msg.contains("Status=404")).count();
    }

    @Test
    public void malformedJsonGivesNoList() {
        // A truncated array gives null and logs a "JSON syntax exception" line. The literal null
        // also gives null, and the test does not check the log for that case.
        assertNull(WhiteListManager.INSTANCE.processWhiteListJson("[\"a\", "));
        assertTrue(ShadowLog.getLogsForTag("WhiteListManager").stream()
                .anyMatch(log -> log.msg.startsWith("JSON syntax exception")));
        assertNull(WhiteListManager.INSTANCE.processWhiteListJson("null"));
    }
}
