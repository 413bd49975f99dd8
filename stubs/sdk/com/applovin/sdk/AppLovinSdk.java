// Stand-in for the AppLovin SDK entry point: only logs.
package com.applovin.sdk;

import android.content.Context;

import com.obdenia.util.LLLog;

public class AppLovinSdk {
	private static final String TAG = "AppLovinSdk";

	public static void initializeSdk(Context context) {
		LLLog.d(TAG, "initializeSdk");
	}
}
