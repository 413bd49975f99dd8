// Stand-in for the Kontagent analytics SDK: events are only logged.
package com.kontagent;

import android.content.Context;

import com.obdenia.util.LLLog;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Kontagent {
	private static final String TAG = "Kontagent";
	private static final SecureRandom s_random = new SecureRandom();

	/**
	 * Only logs the config here; the Kontagent SDK opens a session that sends tracked events to
	 * its servers.
	 */
	public static void startSession(Context ctx, HashMap<String, Object> config) {
		LLLog.d(TAG, "startSession " + config);
	}

	public static void customEvent(String eventName, Map<String, String> params) {
		LLLog.d(TAG, "customEvent " + eventName + " " + params);
	}

	public static void applicationAdded(Map<String, String> params) {
		LLLog.d(TAG, "applicationAdded " + params);
	}

	public static void undirectedCommunicationClick(boolean appInstalled, String type, Map<String, String> params) {
		LLLog.d(TAG, "undirectedCommunicationClick " + type + " " + params);
	}

	public static void sendDeviceInformation(Map<String, String> params) {
		LLLog.d(TAG, "sendDeviceInformation " + params);
	}

	public static void heartbeat() {
		LLLog.d(TAG, "heartbeat");
	}

	/** A fresh random 8-digit hex tag. */
	public static String generateShortUniqueTrackingTag() {
		return String.format("%08x", s_random.nextInt());
	}
}
