// Stand-in for the Chartboost SDK: a shared instance that only logs.
package com.chartboost.sdk;

import android.app.Activity;

import com.obdenia.util.LLLog;

public class Chartboost {
	private static final String TAG = "Chartboost";
	private static final Chartboost s_shared = new Chartboost();

	public static Chartboost sharedChartboost() {
		return s_shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		LLLog.d(TAG, "onCreate appId=" + appId);
	}

	public void startSession() {
		LLLog.d(TAG, "startSession");
	}
}
