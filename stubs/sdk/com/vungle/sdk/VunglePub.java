// Stand-in for the Vungle video-ad SDK: a "video" is always available; how much of it is watched
// is the setting vungle.watched (a fraction of the 30 s video, default 1.0).
package com.vungle.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obdenia.util.LLLog;

public class VunglePub {
	private static final String TAG = "VunglePub";
	private static final double VIDEO_SECONDS = 30;

	public interface EventListener {
		void onVungleAdEnd();
		void onVungleAdStart();
		void onVungleView(double watchedSeconds, double totalAdSeconds);
	}

	private static volatile EventListener s_listener;

	public static boolean init(Context ctx, String appId, int age, int gender) {
		LLLog.d(TAG, "init " + appId + " age " + age + " gender " + gender);
		return true;
	}

	public static void setEventListener(EventListener l) {
		s_listener = l;
	}

	public static void onResume() {
		LLLog.d(TAG, "onResume");
	}

	public static void onPause() {
		LLLog.d(TAG, "onPause");
	}

	public static boolean isVideoAvailable() {
		return true;
	}

	/** Posts start, view (watched, total) and end to the listener on the main looper. */
	public static boolean displayIncentivizedAdvert(boolean showClose) {
		final double watched = VIDEO_SECONDS * Double.parseDouble(System.getProperty("vungle.watched", "1.0"));
		LLLog.d(TAG, "displayIncentivizedAdvert: watched " + watched + " of " + VIDEO_SECONDS);
		final EventListener l = s_listener;
		if (l != null) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(l::onVungleAdStart);
			h.post(() -> l.onVungleView(watched, VIDEO_SECONDS));
			h.post(l::onVungleAdEnd);
		}
		return true;
	}
}
