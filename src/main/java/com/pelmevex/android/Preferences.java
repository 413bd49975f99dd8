/*
 * Stores, reads and removes a device identifier in the app's default shared preferences under one
 * fixed key, so the value survives restarts and is shared by every caller using the same Context's
 * package.
 */
package com.pelmevex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    private static final String DEVICE_ID_KEY = "deviceId";

    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(DEVICE_ID_KEY, deviceId);
        // commit() writes synchronously, so a getDeviceId call right after this returns the new
        // value.
        editor.commit();
    }

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Yields null when no identifier has been stored yet or after it was removed.
        return prefs.getString(DEVICE_ID_KEY, null);
    }

    public void removeDeviceId(Context context, String deviceid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(DEVICE_ID_KEY);
        editor.commit();
    }

} // class
