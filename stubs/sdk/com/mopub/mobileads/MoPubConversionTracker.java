// Stand-in for MoPub's conversion tracker: only logs.
package com.mopub.mobileads;

import android.content.Context;

import com.obdenia.util.LLLog;

public class MoPubConversionTracker {
	private static final String TAG = "MoPubConversionTracker";

	public void reportAppOpen(Context ctx) {
		LLLog.d(TAG, "reportAppOpen");
	}
}
