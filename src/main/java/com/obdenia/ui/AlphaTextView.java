package com.obdenia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.TextView;

import com.obdenia.util.LLLog;

/**
 * A TextView for animated values. Its shared listener goes on the coins-decrease animation.
 */
public class AlphaTextView extends TextView {
	private static final String TAG = "AlphaTextView";

	private static final Animation.AnimationListener m_listener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			LLLog.d(TAG, "value animation start");
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			LLLog.d(TAG, "value animation end");
		}
	};

	public AlphaTextView(Context context) {
		super(context);
	}

	public AlphaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * One listener shared by every screen; it only logs start and end.
	 */
	public static Animation.AnimationListener getListener() {
		return m_listener;
	}
}
