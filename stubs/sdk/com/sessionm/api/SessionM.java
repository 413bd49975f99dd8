// Stand-in for the SessionM SDK: there is no SessionM service here, so every presentation is
// reported unavailable.
package com.sessionm.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obdenia.util.LLLog;

public class SessionM {
	private static final String TAG = "SessionM";

	public enum ActivityType { ACHIEVEMENT, PORTAL }

	private volatile ActivityListener m_listener;

	protected SessionM() {
	}

	/** The same singleton as com.sessionm.api.ext.SessionM.getInstance(). */
	public static SessionM getInstance() {
		return com.sessionm.api.ext.SessionM.getInstance();
	}

	public void startSession(Activity a, String appId) {
		LLLog.d(TAG, "startSession " + appId);
	}

	public void setAutopresentMode(boolean b) {
		LLLog.d(TAG, "setAutopresentMode " + b);
	}

	public void logAction(String action) {
		LLLog.d(TAG, "logAction " + action);
	}

	/** Presents nothing; posts onUnavailable to the listener, when one is set, on the main looper. */
	public boolean presentActivity(ActivityType t) {
		LLLog.d(TAG, "presentActivity " + t + ": unavailable");
		final ActivityListener l = m_listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(() -> l.onUnavailable(this));
		}
		return false;
	}

	public void setActivityListener(ActivityListener l) {
		m_listener = l;
	}

	public void onActivityStart(Activity a) {
		LLLog.d(TAG, "onActivityStart " + a.getClass().getSimpleName());
	}

	public void onActivityResume(Activity a) {
		LLLog.d(TAG, "onActivityResume " + a.getClass().getSimpleName());
	}

	public void onActivityPause(Activity a) {
		LLLog.d(TAG, "onActivityPause " + a.getClass().getSimpleName());
	}

	public void onActivityStop(Activity a) {
		LLLog.d(TAG, "onActivityStop " + a.getClass().getSimpleName());
	}
}
