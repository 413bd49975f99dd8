// Stand-in for the Heyzap SDK: check-ins are only logged.
package com.heyzap.sdk;

import android.content.Context;

import com.obdenia.util.LLLog;

public class HeyzapLib {
	private static final String TAG = "HeyzapLib";

	public static void checkin(Context ctx, String message) {
		LLLog.d(TAG, "checkin: " + message);
	}
}
