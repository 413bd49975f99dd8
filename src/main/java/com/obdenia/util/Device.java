package com.obdenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * Gives this install a stable device id.
 */
public class Device {
	private static final String TAG = "Device";
	private static final String GENERATED_ID_KEY = "generated_device_id";
	/** The ANDROID_ID that many old devices share. */
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	/**
	 * ANDROID_ID when it is usable; otherwise a random UUID made once and kept in the default
	 * prefs, so every call gives the same id.
	 */
	public static String getDeviceID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() > 0 && !BROKEN_ANDROID_ID.equals(androidId)
				&& !"unknown".equalsIgnoreCase(androidId)) {
			return androidId;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = prefs.getString(GENERATED_ID_KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(GENERATED_ID_KEY, id).commit();
			LLLog.d(TAG, "generated device id " + id);
		}
		return id;
	}
}
