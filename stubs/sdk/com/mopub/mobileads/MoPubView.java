// Stand-in for MoPub's banner view: shows a placeholder text and reports it loaded.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdenia.util.LLLog;

public class MoPubView extends FrameLayout {
	private static final String TAG = "MoPubView";

	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView v);
	}

	public interface OnAdFailedListener {
		void OnAdFailed(MoPubView v);
	}

	private String m_adUnitId;
	private OnAdLoadedListener m_loadedListener;
	private OnAdFailedListener m_failedListener;

	public MoPubView(Context c) {
		super(c);
	}

	public MoPubView(Context c, AttributeSet a) {
		super(c, a);
	}

	public void setAdUnitId(String id) {
		m_adUnitId = id;
	}

	public void setKeywords(String keywords) {
		LLLog.d(TAG, m_adUnitId + " keywords " + keywords);
	}

	public void setOnAdLoadedListener(OnAdLoadedListener l) {
		m_loadedListener = l;
	}

	public void setOnAdFailedListener(OnAdFailedListener l) {
		m_failedListener = l;
	}

	/** Puts a placeholder "Ad" text in the view, then posts OnAdLoaded on the main looper. */
	public void loadAd() {
		LLLog.d(TAG, "loadAd " + m_adUnitId);
		new Handler(Looper.getMainLooper()).post(() -> {
			removeAllViews();
			TextView text = new TextView(getContext());
			text.setText("Ad " + m_adUnitId);
			addView(text);
			if (m_loadedListener != null) {
				m_loadedListener.OnAdLoaded(this);
			}
		});
	}

	public void destroy() {
		m_loadedListener = null;
		m_failedListener = null;
		removeAllViews();
	}
}
