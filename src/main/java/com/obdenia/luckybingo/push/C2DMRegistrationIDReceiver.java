package com.obdenia.luckybingo.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;

import org.json.JSONObject;

public class C2DMRegistrationIDReceiver extends IntentService {
	
	private static final String C2DM_APPLICATION_SERVER_ID = "push-server@example.com";
	private ObdeNiaLogger llLogger;
	
	public C2DMRegistrationIDReceiver(){
		super(C2DM_APPLICATION_SERVER_ID);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		llLogger = new ObdeNiaLogger(getString(R.string.LL) + getClass().getName());
		llLogger.debugLog("Received registration intent");
		
		String registration = intent.getStringExtra(getString(R.string.EXTRA_REGISTRATION_ID));
		String error = intent.getStringExtra(getString(R.string.EXTRA_ERROR));
		
		if(error == null){
			// Is this a request to unregister from the cloud?
			String unregistered = intent.getStringExtra(getString(R.string.UNREGISTERED));
			if(unregistered ==  null){
				registerDevice(registration);
			}else{
				llLogger.debugLog("Received unregistration confirmation");
			}
		}else{
			// An error has occurred. Receive the error value and handle properly
			handleRegistrationError(error);
		}
	}
	
	private void registerDevice(String registration_id){
		
		llLogger.debugLog("Will now register device with ID: "+ registration_id);
		
		// Let's register the registration id on backend
		// Get the user_id from preferences(shared prefs) file
		try{
			SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
			int ll_user_id = userInfo.getInt(getString(R.string.LL_USER_ID), 0);
			if(ll_user_id != 0){
				SharedPreferences.Editor userInfoEditor = userInfo.edit();
				C2DMRegistrationIDRegistrar pushServer = new C2DMRegistrationIDRegistrar(getString(R.string.LL));
				String result = pushServer.sendToPushServer((new JSONObject().put(getString(R.string.LL_USER_ID), ll_user_id)
						.put(getString(R.string.EXTRA_REGISTRATION_ID), registration_id).toString()), getString(R.string.PUSH_REGISTRATION_PATH));
				if(result != null && !result.equals("")){
					
					llLogger.debugLog("pushServer result: "+ result);
					
					// Parse the result to a JSONObject
					JSONObject json = new JSONObject(result);
					
					// Check if a status resides in the JSONObject
					if(json.has(getString(R.string.STATUS))){
						// Check for a SUCCESS value
						if(json.getString(getString(R.string.STATUS)).equals(getString(R.string.SUCCESS))){
							// Save this value in the shared preferences file
							llLogger.debugLog("Saving registration_id");
							userInfoEditor.putString(getString(R.string.EXTRA_REGISTRATION_ID), registration_id);
							userInfoEditor.commit();
						}
					}
					
				}
			}
		}catch (Exception e) {
			e.printStackTrace();	
			handleRegistrationError(e.toString());
		}
		
	}
	
	private void handleRegistrationError(String error){
		llLogger.debugLog("Registration error "+ error);
	}
}
