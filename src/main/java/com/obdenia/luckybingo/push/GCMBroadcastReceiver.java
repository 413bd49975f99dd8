package com.obdenia.luckybingo.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdenia.util.LLLog;

/**
 * Manifest receiver for com.google.android.c2dm.intent.RECEIVE and REGISTRATION. It passes each
 * intent on to GCMIntentService, which takes a wake lock first.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "GCMBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		LLLog.d(TAG, "onReceive: " + intent.getAction());
		GCMIntentService.runIntentInService(context, intent);
		// Only an ordered broadcast (as GCM sends) takes a result code.
		if (isOrderedBroadcast()) {
			setResultCode(Activity.RESULT_OK);
		}
	}
}
