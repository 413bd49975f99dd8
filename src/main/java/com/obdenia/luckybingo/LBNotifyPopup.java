/*
 * One-button notice popup. It shows a header and message from the launching intent's extras and,
 * when an ok-label extra is present, relabels the accept button. Accept finishes with RESULT_OK,
 * and the isLoading flag lets only the first accept act. The back press tags an event, plays the
 * sound and then falls through to the default handling. The analytics session is created only when
 * the Dashboard flag is 1, opened on resume, and closed and uploaded on pause.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;
import com.obdenia.util.Dashboard;

public class LBNotifyPopup extends Activity {

	private ObdeNiaLogger llLogger;
	private SharedPreferences userInfo;
	private LocalyticsSession localyticsSession;
	private boolean isLoading;
	private MediaPlayer buttonClickSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		llLogger = new ObdeNiaLogger(
				getString(R.string.LL) + this.getClass().getName());
		llLogger.debugLog("onCreate");
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		// Cleared so the first accept click is handled.
		isLoading = false;
		buttonClickSound = MediaPlayer.create(getApplicationContext(),
				R.raw.button_click);
		// The layout must be set before the lookups below. The header and message need intent
		// extras keyed by the confirm_header and confirm_message string values.
		setContentView(R.layout.notify_popup_view);
		((TextView) this.findViewById(R.id.confirm_popup_header))
				.setText(this.getIntent().getExtras()
						.getString(getString(R.string.confirm_header)));
		((TextView) this.findViewById(R.id.confirm_popup_top_textview))
				.setText(this.getIntent().getExtras()
						.getString(getString(R.string.confirm_message)));
		
		// The accept button keeps its layout label unless the caller passed an extra under the
		// confirm_ok_label string value.
		if (this.getIntent().hasExtra(getString(R.string.confirm_ok_label))) {
			((TextView) this.findViewById(R.id.confirm_popup_accept_button))
					.setText(this.getIntent().getExtras()
							.getString(getString(R.string.confirm_ok_label)));
		}
		
		// Analytics starts only when the Dashboard LOCALYTICS integer is 1. Failures are printed
		// and may leave the field null, which the later null checks skip.
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			try {
				localyticsSession = new LocalyticsSession(this.getApplicationContext(),
						this.getString(R.string.locallytics_key));
				localyticsSession.open();
				localyticsSession.tagScreen(this.getClass().getName());
				localyticsSession.upload();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession.open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// The session is closed whenever it exists, but it is uploaded only while the flag is
		// still 1.
		if (localyticsSession != null) {
			try {
				localyticsSession.close();
				if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
					localyticsSession.upload();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		llLogger.debugLog("onDestroy");
		llLogger = null;
		userInfo = null;		
		if (buttonClickSound != null) {
			buttonClickSound.release();
			buttonClickSound = null;
		}
		// Walks the popup's root view after the sound is released and detaches background
		// drawables from every view in the tree.
		unbindDrawables(findViewById(R.id.notify_popup_root_view));
		System.gc();
	}

	/**
	 * Recurses into children before removeAllViews empties the group, because removing them first
	 * would drop the child count to 0 and skip them.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

	@Override
	public void onBackPressed() {
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession.tagEvent(this.getClass().getName()
							+ ":" + "backClickHandler");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
			buttonClickSound.start();
		}		
		
		super.onBackPressed();
	}
	
	public void acceptButtonClickHandler(View v) {
		// The outer catch prints any exception from the handler instead of letting it reach the
		// click dispatch.
		try {
			llLogger.debugLog("acceptButtonClickHandler");
			// Only the first accept click tags, plays the sound and finishes the popup. Later
			// clicks find the flag already set.
			if (isLoading == false) {
				isLoading = true;
				if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
					if (localyticsSession != null) {
						try {
							localyticsSession
									.tagEvent(this.getClass().getName() + ":"
											+ "acceptButtonClickHandler");
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
	
				if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
					buttonClickSound.start();
				}
	
				setResult(RESULT_OK);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
