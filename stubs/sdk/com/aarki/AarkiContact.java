// Stand-in for the Aarki SDK's AarkiContact: only logs the user id.
package com.aarki;

import com.obdenia.util.LLLog;

public final class AarkiContact {
	private static final String TAG = "AarkiContact";

	/** Logs the user id the offer wall would be credited to. */
	public static void setUserId(String userId) {
		LLLog.d(TAG, "setUserId " + userId);
	}
}
