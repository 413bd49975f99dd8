// Stand-in for MoPub's banner view: shows a placeholder creative and reports it loaded. A tap on the creative
// opens its click-through URI (the setting mopub.click; by default the app's "buy sku" deep link of the store
// flavour, a coin pack that also turns ads off).
package com.mopub.mobileads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
			text.setText("Ad " + m_adUnitId + ": 2000 coins and no more ads for $1.99");
			setOnClickListener(v -> getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUri()))));
			addView(text);
			if (m_loadedListener != null) {
				m_loadedListener.OnAdLoaded(this);
			}
		});
	}

	private static String clickUri() {
		String host = "amazon".equals(System.getProperty("luckybingo.store")) ? "amazonpurchase" : "purchase";
		return System.getProperty("mopub.click", "luckybingo://" + host + "?sku=coins_2000&price=1.99");
	}

	public void destroy() {
		m_loadedListener = null;
		m_failedListener = null;
		removeAllViews();
	}
}
