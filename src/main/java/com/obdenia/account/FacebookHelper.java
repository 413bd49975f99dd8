/*
 * Holds process-wide Facebook SDK objects, created on first use, and keeps the Facebook access
 * token and its expiry in the shared preferences exposed by UserInfo. The async runner wraps the
 * same Facebook instance that getSharedFacebook returns, so any session state set on that instance
 * is what the runner uses. saveSession, restoreSession and forgetSession share the two preference
 * keys fb_access_token and fb_access_expires.
 */
package com.obdenia.account;

import android.content.Context;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.UserInfo;

public class FacebookHelper
{
	private static final String TAG = "FacebookHelper";
	
	private static Facebook m_facebook;
	private static AsyncFacebookRunner m_asyncRunner;
    private static FriendsGetProfilePics m_friendsGetProfilePics;

    public static Facebook getSharedFacebook()
    {
    	if (m_facebook == null)
    		m_facebook = new Facebook(Consts.getFacebookAppId());
    	return m_facebook;
    }
    
	public static AsyncFacebookRunner getSharedAsyncRunner()
	{
		if (m_asyncRunner == null)
			m_asyncRunner = new AsyncFacebookRunner(getSharedFacebook());
		return m_asyncRunner;
	}
	
	public static FriendsGetProfilePics getSharedFriendsGetProfilePics() {
		if (m_friendsGetProfilePics == null) {
			m_friendsGetProfilePics = new FriendsGetProfilePics();
		}
		return m_friendsGetProfilePics;
	}
	
	/**
	 * Drops the cached instance, so the next getSharedFriendsGetProfilePics call builds a fresh
	 * one.
	 */
	public static void releaseSharedFriendsGetProfilePics() {
		m_friendsGetProfilePics = null;
	}
	
    /**
     * Save the current Facebook session variables to be restored later
     */
    public static void saveSession() {
        // save the session variables
    	UserInfo.getSharedInstance().getSharedPrefsEditor().putString("fb_access_token", 	getSharedFacebook().getAccessToken());
    	UserInfo.getSharedInstance().getSharedPrefsEditor().putLong("fb_access_expires", 	getSharedFacebook().getAccessExpires());
    	UserInfo.getSharedInstance().commitEditor();
    }

    /**
     * Restore the Facebook session variables
     */
    public static void restoreSession(Context context) {
        // restore the session variables
        String access_token =		UserInfo.getSharedInstance().getSharedPrefs().getString("fb_access_token", null);
        // A missing token reads back as null and a missing expiry as 0, and both are passed to the
        // SDK unchanged.
        long expires = 				UserInfo.getSharedInstance().getSharedPrefs().getLong("fb_access_expires", 0);

        getSharedFacebook().setAccessToken(access_token);
        getSharedFacebook().setAccessExpires(expires);
        // Runs after both setters so the SDK checks the restored session; with a null listener
        // nothing reports whether the token was extended.
        getSharedFacebook().extendAccessTokenIfNeeded(context, null);
    }

    /**
     * Clears only the stored copy; the token held in memory by the shared Facebook instance is
     * left as it is.
     */
    public static void forgetSession() {
    	UserInfo.getSharedInstance().getSharedPrefsEditor().remove("fb_access_token");
    	UserInfo.getSharedInstance().getSharedPrefsEditor().remove("fb_access_expires");
    	UserInfo.getSharedInstance().commitEditor();
    }
	
}
