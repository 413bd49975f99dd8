/*
 * Popup activity that shows a header and message taken from the launching intent's extras and asks
 * for an email address. Accept checks the typed text against EMAIL_ADDRESS_PATTERN: on a match it
 * returns RESULT_OK with the address in an extra, and otherwise it writes an error into the top
 * text view and lets the user try again. Cancel returns RESULT_CANCELED. The isLoading flag lets a
 * button act only once until the popup finishes or the check fails. An analytics session is
 * created in onCreate only when the Dashboard flag is 1, and it is then opened, closed, tagged and
 * uploaded across the lifecycle and click methods.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;
import com.obdenia.util.Dashboard;

import java.util.regex.Pattern;

public class LBGetMoreCardsPopup extends Activity {

	private ObdeNiaLogger llLogger;
	private SharedPreferences userInfo;
	private LocalyticsSession localyticsSession;
	private boolean isLoading;
	private MediaPlayer buttonClickSound;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile(".{1,256}\\@.{1,256}\\..{1,256}");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		llLogger = new ObdeNiaLogger(
				getString(R.string.LL) + this.getClass().getName());
		llLogger.debugLog("onCreate");
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		buttonClickSound = MediaPlayer.create(getApplicationContext(),
				R.raw.button_click);

		// Starts false so that the first click on either button is handled.
		isLoading = false;
		// The layout must be set before the findViewById calls below. The header and top text are
		// read from intent extras keyed by the confirm_header and confirm_message string values,
		// so the caller has to supply extras.
		setContentView(R.layout.get_more_cards_popup_view);
		((TextView) this.findViewById(R.id.get_more_cards_popup_header))
				.setText(this.getIntent().getExtras()
						.getString(getString(R.string.confirm_header)));
		((TextView) this.findViewById(R.id.get_more_cards_popup_top_textview))
				.setText(this.getIntent().getExtras()
						.getString(getString(R.string.confirm_message)));
		
		// Analytics runs only when the Dashboard integer for the LOCALYTICS key is 1. Any
		// exception is printed and the popup carries on; if construction throws, the field stays
		// null and the later null checks skip every session call.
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
		// The session is closed whatever the flag says, but it is uploaded only while the flag is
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
		// Runs after the sound is released and detaches every background drawable in the popup's
		// view tree from its view.
		unbindDrawables(findViewById(R.id.get_more_cards_popup_root_view));
		System.gc();
	}

	/**
	 * Depth-first walk. Children are visited before removeAllViews empties the group, because
	 * removing them first would make getChildCount return 0 and skip them.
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
		// The sound is started only when it isn't already playing, so rapid presses don't restart
		// it.
		if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
			buttonClickSound.start();
		}		
		
		super.onBackPressed();
	}


	public void cancelButtonClickHandler(View v) {
		llLogger.debugLog("cancelButtonClickHandler");
		// The first accepted click sets the flag, so further clicks do nothing until the flag is
		// reset after a failed check.
		if (isLoading == false) {
			isLoading = true;
			if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(this.getClass()
								.getName()
								+ ":" + "cancelButtonClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void acceptButtonClickHandler(View v) {
		llLogger.debugLog("acceptButtonClickHandler");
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

			String email = ((EditText) findViewById(R.id.get_more_cards_email_text_box))
					.getText().toString();

			if (EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
				Intent intent = new Intent();
				intent.putExtra(this.getString(R.string.EMAIL), email);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				((TextView) this
						.findViewById(R.id.get_more_cards_popup_top_textview))
						.setText(this
								.getString(R.string.login_view_invalid_email_message));
				// Cleared so the user can correct the address and press accept again.
				isLoading = false;
			}
		}
	}

}
