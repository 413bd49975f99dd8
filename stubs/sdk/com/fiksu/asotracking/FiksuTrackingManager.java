// Stand-in for the Fiksu tracking SDK: events are only logged.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

import com.obdenia.util.LLLog;

public class FiksuTrackingManager {
	private static final String TAG = "FiksuTrackingManager";

	public static void initialize(Application app) {
		LLLog.d(TAG, "initialize");
	}

	/**
	 * Only logs the price and currency here; the Fiksu SDK uploads the event.
	 */
	public static void uploadPurchaseEvent(Context ctx, String username, double price, String currency) {
		LLLog.d(TAG, "purchase " + price + " " + currency);
	}

	public static void uploadRegistrationEvent(Context ctx, String username) {
		LLLog.d(TAG, "registration " + username);
	}
}
