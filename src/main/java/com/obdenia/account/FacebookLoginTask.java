/*
 * Sends a request to the "login" API endpoint, built from a Facebook profile JSON plus the token
 * and expiry of the shared Facebook session. The parameters are added in onPreExecute, after the
 * ApiTask base has run its own setup.
 */
package com.obdenia.account;

import android.content.Context;

import com.obdenia.network.ApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginTask extends ApiTask
{
	private final JSONObject m_json;

    public FacebookLoginTask(Context context, JSONObject json)
    {
        super(context, "login");

        m_json = json;
    }
    
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
				
        try
        {            	 
        	// email and id are required; if either is absent, getString throws, the catch only
        	// prints the trace, and the names, token and expiry are then never added.
        	String email = 		m_json.getString("email");
        	String fbId = 		m_json.getString("id");
        	
            m_apiRequest.setParameter("email", 		email.toLowerCase());
            m_apiRequest.setParameter("fb_id", 		fbId);
            if (m_json.has("first_name"))
            	m_apiRequest.setParameter("first_name", 	m_json.getString("first_name"));
            if (m_json.has("last_name"))
            	m_apiRequest.setParameter("last_name", 	m_json.getString("last_name"));

        	String fbAccessToken = FacebookHelper.getSharedFacebook().getAccessToken();
        	// The SDK holds expiry in milliseconds and the request sends seconds, so 1500000000000
        	// becomes 1500000000.
        	long fbAccessExpires = FacebookHelper.getSharedFacebook().getAccessExpires() / 1000; // milliseconds to seconds
        	m_apiRequest.setParameter("fb_access_token", 	fbAccessToken);
            m_apiRequest.setParameter("fb_access_expires", 	fbAccessExpires);
        	 
        	m_apiRequest.setLog(true);
        }
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }

}
