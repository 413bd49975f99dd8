/*
 * Holds the string constants shared by the push classes: the sender id, the keys read from a push
 * payload, the registration intent extras, the intent actions that onHandleIntent routes on, and
 * the paths appended to the push server URL.
 */
package com.obdenia.luckybingo.push;

public class GCMCommonUtilities {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // Google project id

	/**
	 * Keys into the JSON held in the data extra of a push message.
	 */
	static final String PUSH_TITLE = "title";
	static final String PUSH_MESSAGE = "message";
	static final String PUSH_HEADER = "header";
	static final String PUSH_URL = "url";
	static final String PUSH_DATA = "data";
	
	/**
	 * Payload key whose value, compared case-insensitively with GIFT, marks a gift push.
	 */
	static final String TAG = "tag";
	static final String GIFT = "gift";
	static final String REGISTRATION_ID = "registration_id";
	static final String UNREGISTERED = "unregistered";
	static final String ERROR = "error";
	static final String STATUS = "status";
	
	static final String RECEIVED_C2DM_MESSAGE_FROM_GOOGLE = "com.google.android.c2dm.intent.RECEIVE";
	static final String RECEIVED_REGISTRATION_ID_FROM_GOOGLE = "com.google.android.c2dm.intent.REGISTRATION";
	static final String START_C2DM_SERVICE = "com.obdenia.luckybingo.intent.START_SERVICE";
	static final String REGISTRATION_INTENT = "com.obdenia.luckybingo.intent.REGISTER";
	public static final String UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	
	public static final String PUSH_REGISTRATION_PATH = "/register";
	public static final String PUSH_UNREGISTRATION_PATH = "/unregister";
}
