// Stand-in for Tapjoy's TapjoyConnectCore: the device id is the ANDROID_ID, null before connect.
package com.tapjoy;

import android.content.Context;
import android.provider.Settings;

public class TapjoyConnectCore {

	public static String getDeviceID() {
		Context ctx = TapjoyConnect.getTapjoyConnectInstance().m_context;
		return ctx == null ? null : Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
