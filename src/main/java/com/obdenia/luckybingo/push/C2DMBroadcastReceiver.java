package com.obdenia.luckybingo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;

public class C2DMBroadcastReceiver extends BroadcastReceiver{
	
	public final void onReceive(Context context, Intent intent) {
		ObdeNiaLogger llLogger = new ObdeNiaLogger(context.getString(R.string.LL) + getClass().getName());
		if(context.getString(R.string.RECEIVED_REGISTRATION_ID_FROM_GOOGLE).equals(intent.getAction())){
			llLogger.debugLog("Received a registration Intent from Google.");
			// Forward the broadcast on to the IntentService
			// but first set the appropriate class name,
			// since registration events will be sent directly
			// to this receiver, but we want a service to handle them.
			intent.setAction(context.getString(R.string.REGISTRATION_INTENT));
			intent.setClassName(context, C2DMRegistrationIDReceiver.class.getName());
		}else if(context.getString(R.string.RECEIVED_C2DM_MESSAGE_FROM_GOOGLE).equals(intent.getAction())){
			llLogger.debugLog("Received a C2DM message from Google.");
			intent.setAction(context.getString(R.string.START_C2DM_SERVICE));
			intent.setClassName(context, C2DMService.class.getName());
		}
		
		// Start the appropriate Service
		context.startService(intent);
	}
}
