/*
 * Registers this device's push registration id with the app's push server. register builds a JSON
 * body from the stored device_id and the id, then sends it through sendToPushServer. Only on a
 * {"status":"success"} reply does it save registration_id in prefs and mark the registrar as
 * registered on the server. sendToPushServer turns a JSON object into a form-encoded POST with an
 * added access_key and returns the response body as a string, throwing on transport failures,
 * non-200 status or a zero user id.
 */
package com.obdenia.luckybingo.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.network.ApiException;
import com.obdenia.util.LLLog;
import com.obdenia.util.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMServerUtilities {
	private static final String TAG = "GCMServerUtilities";

	public static boolean register(Context context, String regId) {

		// Stays false on every path except a success reply, including a missing device_id, an
		// empty reply and every caught exception.
		boolean result = false;
		String json = "";

		LLLog.d(TAG, "Will now register device with ID: " + regId);
          
		try{
			String device_user_id = UserInfo.getSharedInstance().getSharedPrefs().getString("device_id", "");
			// Without a stored device_id nothing is sent; the empty default is what makes this
			// check catch a device that has none yet.
			if( !device_user_id.equals("") ){
				json = new JSONObject().put("device_id", device_user_id).put("registration_id", regId ).put( "gcm", true ).toString();
				String pushServerResult = sendToPushServer(json, GCMCommonUtilities.PUSH_REGISTRATION_PATH);
				/*
				 * a successful result from the push server looks like this:
				 * 
				 * {"status":"success"}
				 */
				if( pushServerResult != null && !pushServerResult.equals("") ){
					 LLLog.d(TAG, "pushServer result: " + pushServerResult);
					 JSONObject jsonResult = new JSONObject( pushServerResult );
					 // Any other status, or none, leaves registration_id unsaved and the registrar
					 // flag unchanged.
					 if( jsonResult.has(GCMCommonUtilities.STATUS) &&
						 jsonResult.getString(GCMCommonUtilities.STATUS).equals("success") ){
						 LLLog.d( TAG, "Saving registration_id");
						 UserInfo.getSharedInstance().getSharedPrefsEditor().putString("registration_id" ,regId  );
						 UserInfo.getSharedInstance().commitEditor();
						 GCMRegistrar.setRegisteredOnServer( context, true);
						 result = true;
					 }else{
						 result = false; 
				     }
				}
			}
		} catch( JSONException e ){
			LLLog.e(TAG, e);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		} catch ( NoUserDataException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Thrown by sendToPushServer when the body carries an ll_user_id of 0; its message is the JSON
	 * string it was given.
	 */
	public static class NoUserDataException extends Exception{
		private static final long serialVersionUID = 7907116447151802882L;
		public NoUserDataException( String msg ){
			super( msg );
		}
	}

	public static String sendToPushServer( String jsonString, String urlHost) throws ClientProtocolException, IOException, ApiException, JSONException, NoUserDataException{
		HttpResponse response = null;
    	HttpEntity entity = null;
		String returnValue;
		String params = "";
		JSONObject jsonParams = null;
		String key =  null;
		String param = null;
		LLLog.d(TAG, "POST " + Consts.getC2DMRegistrationUrl() + urlHost + " jsonString: " + jsonString );
		HttpPost request = new HttpPost( Consts.getC2DMRegistrationUrl() + urlHost );						
	    request.setHeader("Accept", "application/json");
	    request.setHeader("Accept-Charset", "UTF-8");
		jsonParams = new JSONObject( jsonString );
		// access_key is added to every request body, so callers never supply it themselves.
		jsonParams.put("access_key", Consts.getC2DMAccessKey());
		// Each key becomes key=value, with the value URL-encoded, joined by & in the order keys()
		// yields them. For example, device_id "d 1" and gcm true give
		// device_id=d+1&gcm=true&access_key=... . An ll_user_id of 0 aborts before any request is
		// made.
		Iterator<String> iter = jsonParams.keys();
        while (iter.hasNext())
        { 
        	key = iter.next();
        	if( key.equals("ll_user_id") && jsonParams.getInt(key) == 0 ){
        		throw new NoUserDataException( jsonString );
        	}
        	param = jsonParams.get( key ).toString();
            if (params.length() > 0)
            {
                params += "&";
            }
            params += key + "=" + URLEncoder.encode(param);
        }
        // the param string holds the access key, so it is not logged
        LLLog.d(TAG, "param string for post to " + Consts.getC2DMRegistrationUrl() + urlHost + " built");

        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    request.setEntity(new StringEntity(params));
	    
	    HttpParams httpParameters = new BasicHttpParams();
        // Connect and read timeouts are both 30 seconds, given in milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);

        /*
	     * sending the request
	     */
	    
	    HttpClient httpClient = new DefaultHttpClient(httpParameters);
	    try {
	    response = httpClient.execute(request);
        if (response == null) {
            throw ( new ApiException( ApiException.Code.HTTP_REQUEST_FAILED, "HTTP Request timed out" ));
        }
        // Any status other than 200 throws ApiException carrying the reason phrase, so the caller
        // never parses an error body.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw ( new ApiException( ApiException.Code.HTTP_REQUEST_FAILED, response.getStatusLine().getReasonPhrase()));
        }
        entity = response.getEntity();	    	
	    InputStream inputStream = entity.getContent();
	    BufferedInputStream bis = new BufferedInputStream(inputStream);
	    ByteArrayOutputStream buf = new ByteArrayOutputStream();
	    // The body is read one byte at a time until end of stream, then decoded with the platform
	    // default charset.
	    int result = bis.read();
	    while(result != -1) {
	      byte b = (byte)result;
	      buf.write(b);
	      result = bis.read();
	    }        
	    returnValue = buf.toString();
	    } finally {
	        // Runs on success and on every throw, releasing the connections of the client, which
	        // is created fresh for each call.
	        httpClient.getConnectionManager().shutdown();
	    }
	    
	    return returnValue;
	}
}
