/*
 * Tests the GDPR age gate through bfgAgeGate once the Unity activity has launched. Before any
 * answer, the requirement reads as met. The first answer given after settings are initialized is
 * the one kept: it is logged once under "gdprReporting" and once as an age_gate custom event, and
 * it still holds after a relaunch, where a "not met" answer has also turned targeted advertising
 * off. An answer given before the activity sets up the settings is ignored.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.SdkTestSupport;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AgeGateTest {
    @Before
    public void dropState() throws Exception {
        SdkTestSupport.dropSdkState();
    }

    /**
     * ShadowLog captures android.util.Log calls; this returns just the message texts for one tag.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void firstAnswerNotMetIsKeptReportedAndTurnsTargetedAdvertisingOff() throws Exception {
        Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
        assertTrue(bfgAgeGate.ageRequirementHasBeenMet());

        bfgAgeGate.ageRequirementHasBeenMet(false);
        // A later answer does not replace the first, so the state stays "not met" and only one
        // report of each kind is logged.
        bfgAgeGate.ageRequirementHasBeenMet(true);
        assertFalse(bfgAgeGate.ageRequirementHasBeenMet());
        assertEquals(1, logs("gdprReporting").size());
        assertTrue(logs("gdprReporting").get(0).endsWith("event=ageRequirementNotMet"));
        assertEquals(1, logs("bfgGameReporting").size());
        assertTrue(logs("bfgGameReporting").get(0).matches("logCustomEvent: name=age_gate .*data=\\{ageRequirementMet=0\\}"));

        // Dropping SDK state and relaunching shows that the answer and the advertising setting
        // survive a restart.
        SdkTestSupport.dropSdkState();
        Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
        assertFalse(bfgAgeGate.ageRequirementHasBeenMet());
        assertFalse(bfgSettings.getBoolean("bfg_targeted_advertising_enabled", true));
    }

    @Test
    public void anAnswerBeforeTheSettingsAreInitializedIsIgnored() {
        // No activity has been set up yet, so settings are not initialized and this answer must
        // leave no trace.
        bfgAgeGate.ageRequirementHasBeenMet(false);
        Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
        assertTrue(bfgAgeGate.ageRequirementHasBeenMet());
        assertTrue(logs("gdprReporting").isEmpty());
    }
}
