/*
 * Tests the static bfgRaveUnityWrapperRobinHood methods that Unity calls for Rave and Facebook
 * values. Setup launches the activity, marks Rave initialized, sets a current user with no
 * Facebook id, and sets a Facebook access token for "fb-user" with two permissions. Teardown
 * clears all three. Messages sent to Unity are read back as log lines under the tag "Unity", which
 * shows that ConnectToFacebook posts its work to the main looper and reports success or an error
 * code and message as a JSON notification.
 */
package com.telvator.bfgunityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveUser;

import com.facebook.AccessToken;
import com.telvator.SdkTestSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RaveUnityWrapperTest {
    @Before
    public void start() throws Exception {
        SdkTestSupport.dropSdkState();
        Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
        RaveSocial.setInitialized(true);
        RaveSocial.usersManager.setCurrent(new RaveUser(null, "hood@example.com"));
        // new Date(1500000) is 1,500,000 ms after the epoch, which the expire-date getter reports
        // as "1500" seconds.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user", new Date(1500000),
                new LinkedHashSet<>(Arrays.asList("email", "public_profile"))));
    }

    @After
    public void signOut() {
        RaveSocial.setInitialized(false);
        RaveSocial.usersManager.setCurrent(null);
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Messages sent to Unity show up as log lines under this tag, in the order they were sent.
     */
    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void currentUserValuesAreNullWithoutRaveOrUser() {
        RaveSocial.usersManager.setCurrent(new RaveUser("fb-user", "hood@example.com"));
        assertEquals("fb-user", bfgRaveUnityWrapperRobinHood.CurrentFacebookId());
        assertEquals("hood@example.com", bfgRaveUnityWrapperRobinHood.CurrentRaveEmail());

        // The current-user getters return null both when there is no user and, in the next block,
        // when Rave is not initialized even though a user is set.
        RaveSocial.usersManager.setCurrent(null);
        assertNull(bfgRaveUnityWrapperRobinHood.CurrentFacebookId());
        assertNull(bfgRaveUnityWrapperRobinHood.CurrentRaveEmail());

        RaveSocial.usersManager.setCurrent(new RaveUser("fb-user", "hood@example.com"));
        RaveSocial.setInitialized(false);
        assertNull(bfgRaveUnityWrapperRobinHood.CurrentFacebookId());
        assertNull(bfgRaveUnityWrapperRobinHood.CurrentRaveEmail());
    }

    @Test
    public void connectToFacebookRunsOnTheUiThreadAndTellsUnity() throws Exception {
        // Called from a non-main thread. No message reaches Unity until the main looper runs, so
        // the connect work is posted to the UI thread.
        Thread unityThread = new Thread(bfgRaveUnityWrapperRobinHood::ConnectToFacebook);
        unityThread.start();
        unityThread.join();
        assertTrue(unityMessages().isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(
                "BFGNotificationCenter.HandleNotification({\"name\":\"BFG_RAVE_FACEBOOK_CONNECT\",\"data\":{\"error\":\"\"}})"),
                unityMessages());
        // The setup user had no Facebook id; after the connect it reads "fb-user", the access
        // token's user id.
        assertEquals("fb-user", bfgRaveUnityWrapperRobinHood.CurrentFacebookId());
    }

    @Test
    public void aFailedConnectSendsTheErrorCodeAndMessage() {
        // With Rave uninitialized, the notification's error text has the form "Error:" + code +
        // ":" + message, here code 1.
        RaveSocial.setInitialized(false);
        bfgRaveUnityWrapperRobinHood.ConnectToFacebook();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(
                "BFGNotificationCenter.HandleNotification({\"name\":\"BFG_RAVE_FACEBOOK_CONNECT\",\"data\":{\"error\":\"Error:1:Rave is not initialized\"}})"),
                unityMessages());
    }

    @Test
    public void accessTokenValuesAreEmptyWithoutAToken() {
        assertEquals("fb-token", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenTokenString());
        assertEquals("fb-user", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenUserId());
        assertEquals("1500", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenExpireDate());
        // Permissions are joined with commas in set order; the LinkedHashSet in setup keeps
        // "email" first.
        assertEquals("email,public_profile", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenPermissions());

        // A token with null permissions gives an empty string.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-user", new Date(), null));
        assertEquals("", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenPermissions());

        // With no token, all four getters return "" rather than null, unlike the current-user
        // getters.
        AccessToken.setCurrentAccessToken(null);
        assertEquals("", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenTokenString());
        assertEquals("", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenUserId());
        assertEquals("", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenExpireDate());
        assertEquals("", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenPermissions());
    }
}
