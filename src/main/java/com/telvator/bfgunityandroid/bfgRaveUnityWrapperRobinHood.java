/*
 * Exposes static string getters and one connect call for Unity code, reading the current Rave user
 * and the current Facebook access token. The Rave getters return null until the SDK is initialized
 * and a current user exists. The token getters instead return an empty string when there is no
 * current token. ConnectToFacebook does not return a result: it runs the Rave connect on the UI
 * thread and later reports the outcome as a notification passed to NotificationCenterUnityWrapper.
 */
package com.telvator.bfgunityandroid;

import android.app.Activity;

import co.ravesocial.sdk.RaveCompletionListener;
import co.ravesocial.sdk.RaveException;
import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveUser;

import com.telvator.bfglib.NSNotification;
import com.facebook.AccessToken;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class bfgRaveUnityWrapperRobinHood
{
	public static String CurrentFacebookId()
	{
		String fbid = null;
		
		if(RaveSocial.isInitialized())
		{
			RaveUser currUser = RaveSocial.usersManager.getCurrent();
			if(currUser != null)
			{
                fbid = currUser.getFacebookId();
            }
		}
		
		return fbid;
	}

    public static String CurrentRaveEmail()
    {
        String email = null;
        
        if(RaveSocial.isInitialized())
        {
            RaveUser currUser = RaveSocial.usersManager.getCurrent();
            if(currUser != null)
            {
                email = currUser.getEmail();
            }
        }
        
        return email;
    }
	
	/**
	 * A null exception, which is how a successful connect arrives, gives an empty string;
	 * otherwise, for example, code 3 with message "timeout" gives "Error:3:timeout".
	 */
	private static String ErrorToString(RaveException ex)
	{
		String ret = "";
		
		if(ex != null)
		{
		    ret = String.format("Error:%d:%s", ex.getErrorCode(), ex.getLocalizedMessage());
		}  
		
		return ret;
	}
	
	
	public static void ConnectToFacebook()
	{
		Activity activity = UnityPlayer.currentActivity;
		// The connect is posted to the UI thread and this method returns at once, so callers must
		// wait for the notification.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				RaveSocial.connectTo("Facebook", new RaveCompletionListener(){

					@Override
					public void onComplete(RaveException raveEx) {
						Map<String, String> dict = new HashMap<String, String>();
						// The error key is always present and holds an empty string on success.
						dict.put("error", ErrorToString(raveEx));
						
						NSNotification notification = NSNotification.notificationWithName("BFG_RAVE_FACEBOOK_CONNECT", dict);
						
						NotificationCenterUnityWrapper.GetInstance().HandleNotification(notification);
						
					}
					
				});
				
			}
		});
	}
	
	public static String GetFBAccessTokenTokenString()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		String tokenString = "";
		
		if(token != null)
		{
			tokenString = token.getToken();
		}
		
		return tokenString;
	}
	
	public static String GetFBAccessTokenUserId()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		String userId = "";
		
		if(token != null)
		{
			userId = token.getUserId();
		}
		
		return userId;
	}
	
	public static String GetFBAccessTokenExpireDate()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		String dateString = "";
		
		if(token != null)
		{
			Date date = token.getExpires();
			// Milliseconds since the epoch are truncated to whole seconds, so 1500000000999
			// becomes "1500000000".
			long longWholeSeconds = date.getTime()/1000;
			dateString = Long.toString(longWholeSeconds);
		}
		
		return  dateString; 
	}
	
	public static String GetFBAccessTokenPermissions()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		String permsString = "";
		Set<String> perms = null;
		
		if(token != null)
		{
			perms = token.getPermissions();
			// A null or empty permission set leaves the empty string; otherwise the names are
			// joined with commas, as in "email,public_profile".
			if((perms != null) && (perms.size() != 0))
			{
				permsString = StringUtils.join(perms,",");
			}
		}
		
		return  permsString; 
	}
}
