// Stand-in for the Localytics SDK session: tags are only logged.
package com.localytics.android;

import android.content.Context;

import com.obdenia.util.LLLog;

public class LocalyticsSession {
	private static final String TAG = "LocalyticsSession";

	public LocalyticsSession(Context appContext, String appKey) {
		LLLog.d(TAG, "new session " + appKey);
	}

	public void open() {
		LLLog.d(TAG, "open");
	}

	public void close() {
		LLLog.d(TAG, "close");
	}

	/**
	 * Only logs here; Localytics' upload sends stored session data to its servers.
	 */
	public void upload() {
		LLLog.d(TAG, "upload");
	}

	public void tagScreen(String name) {
		LLLog.d(TAG, "tagScreen " + name);
	}

	public void tagEvent(String name) {
		LLLog.d(TAG, "tagEvent " + name);
	}
}
