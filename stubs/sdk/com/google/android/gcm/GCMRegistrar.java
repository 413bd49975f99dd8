// Stand-in for the GCM client library's GCMRegistrar: registration state kept in SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFS = "gcm_stand_in";
	private static final String KEY_REG_ID = "reg_id";
	private static final String KEY_ON_SERVER = "on_server";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The stored registration id, "" when not registered. */
	public static String getRegistrationId(Context ctx) {
		return prefs(ctx).getString(KEY_REG_ID, "");
	}

	public static void setRegistrationId(Context ctx, String regId) {
		prefs(ctx).edit().putString(KEY_REG_ID, regId).commit();
	}

	/**
	 * Unlike GCMRegistrar, whose on-server flag expires after a set lifespan, this flag stays
	 * until cleared.
	 */
	public static boolean isRegisteredOnServer(Context ctx) {
		return prefs(ctx).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context ctx, boolean flag) {
		prefs(ctx).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}
}
