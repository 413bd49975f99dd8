// Stand-in for the Tapjoy SDK: a lazily made instance whose offer wall is a plain stub screen.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obdenia.util.LLLog;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect s_instance;

	/** Set by requestTapjoyConnect; the offer wall is started from it. */
	Context m_context;

	/** True once requestTapjoyConnect has been called. */
	public static synchronized boolean hasTapjoyConnectInstance() {
		return s_instance != null && s_instance.m_context != null;
	}

	public static synchronized void requestTapjoyConnect(Context ctx, String appId, String secretKey) {
		LLLog.d(TAG, "requestTapjoyConnect " + appId);
		getTapjoyConnectInstance().m_context = ctx;
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (s_instance == null) {
			s_instance = new TapjoyConnect();
		}
		return s_instance;
	}

	public void setUserID(String userId) {
		LLLog.d(TAG, "setUserID " + userId);
	}

	/** Starts the offer-wall stub screen; does nothing before requestTapjoyConnect. */
	public void showOffers() {
		if (m_context == null) {
			LLLog.d(TAG, "showOffers: not connected");
			return;
		}
		Intent intent = new Intent(m_context, TJCOffersWebView.class);
		if (!(m_context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		m_context.startActivity(intent);
	}

	public void actionComplete(String actionId) {
		LLLog.d(TAG, "actionComplete " + actionId);
	}
}
