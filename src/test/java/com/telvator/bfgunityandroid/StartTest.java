/*
 * Checks that launching BFGUnityPlayerNativeActivity starts the SDK. Launch records the activity
 * as the current instance and as UnityPlayer.currentActivity, sets the base context, initializes
 * settings with the game service identifier "bfg-game-android", and creates the local notification
 * manager. A later pause and resume then post "bfg_app_pause" and "bfg_app_resume", in that order.
 */
package com.telvator.bfgunityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvator.SdkTestSupport;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.localNotificationsHack.LocalNotificationManager;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void dropState() throws Exception {
        SdkTestSupport.dropSdkState();
    }

    @Test
    public void launchStartsTheSdkAndPostsPauseAndResume() throws Exception {
        ActivityController<BFGUnityPlayerNativeActivity> controller =
                Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
        BFGUnityPlayerNativeActivity activity = controller.get();

        assertSame(activity, BFGUnityPlayerNativeActivity.currentInstance());
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(bfgManager.getBaseContext());
        assertTrue(bfgSettings.isInitialized());
        assertEquals("bfg-game-android", bfgSettings.getString("game_service_identifier", null));
        assertNotNull(LocalNotificationManager.sharedInstance());

        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        // Observers are added after setup, so only the pause and resume below are recorded, not
        // any notifications from launch.
        NSNotificationCenter.AddObserver(recorder, "record", "bfg_app_pause", null);
        NSNotificationCenter.AddObserver(recorder, "record", "bfg_app_resume", null);
        controller.pause().resume();
        // Waits until both notifications arrive before checking their order.
        assertTrue(SdkTestSupport.settle(() -> recorder.names.size() == 2));
        assertEquals(Arrays.asList("bfg_app_pause", "bfg_app_resume"), recorder.names);
    }
}
