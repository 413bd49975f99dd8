package com.obdenia.luckybingo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdenia.util.LLLog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps the pairs of its "referrer" extra
 * (e.g. utm_source=a&utm_campaign=b) in prefs of its own.
 */
public class ReferralReceiver extends BroadcastReceiver {
	private static final String TAG = "ReferralReceiver";
	private static final String PREFS_NAME = "referral_params";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		LLLog.d(TAG, "referrer: " + referrer);
		if (referrer == null) {
			return;
		}
		try {
			// The extra may itself be URL-encoded once more.
			if (!referrer.contains("=")) {
				referrer = URLDecoder.decode(referrer, "UTF-8");
			}
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			for (String pair : referrer.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					editor.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			editor.commit();
		} catch (Exception e) {
			LLLog.e(TAG, e);
		}
	}

	/**
	 * A new, mutable map of the stored pairs; empty when none were received.
	 */
	public static Map<String,String> retrieveReferralParams(Context context) {
		Map<String,String> params = new HashMap<String,String>();
		Map<String,?> stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String,?> entry : stored.entrySet()) {
			params.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return params;
	}
}
