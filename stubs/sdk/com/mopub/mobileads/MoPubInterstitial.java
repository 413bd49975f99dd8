// Stand-in for MoPub's interstitial ad: loads report success, but no interstitial is ever ready.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obdenia.util.LLLog;

public class MoPubInterstitial {
	private static final String TAG = "MoPubInterstitial";

	public interface MoPubInterstitialListener {
		void OnInterstitialLoaded();
		void OnInterstitialFailed();
	}

	private final String m_adUnitId;
	private volatile MoPubInterstitialListener m_listener;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		m_adUnitId = adUnitId;
	}

	public void setKeywords(String keywords) {
		LLLog.d(TAG, m_adUnitId + " keywords " + keywords);
	}

	public void setListener(MoPubInterstitialListener listener) {
		m_listener = listener;
	}

	/** Posts OnInterstitialLoaded to the main looper. */
	public void load() {
		LLLog.d(TAG, "load " + m_adUnitId);
		new Handler(Looper.getMainLooper()).post(() -> {
			MoPubInterstitialListener l = m_listener;
			if (l != null) {
				l.OnInterstitialLoaded();
			}
		});
	}

	/** There is no ad to show here, so this is always false. */
	public boolean isReady() {
		return false;
	}

	public boolean show() {
		LLLog.d(TAG, "show: nothing to show");
		return false;
	}

	public void destroy() {
		m_listener = null;
	}
}
