/*
 * Legal and help popup activity that works only through its click handlers. Cancel finishes once
 * with RESULT_CANCELED. The other handlers open a web page or an email chooser and leave the popup
 * open. Every click handler, and the back press, tags an analytics event when the session exists
 * and the Dashboard flag is 1, and plays the click sound when it is not already playing. The
 * contact handler builds a feedback email whose subject carries a random number plus user, device
 * and app details, and it shows a custom toast when no app can send it. The lifecycle methods
 * open, close and upload the session, and on destroy they release the sound and detach view
 * drawables.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.LocalyticsSession;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;
import com.obdenia.util.Dashboard;

public class LBLegalPopup extends Activity {

	private ObdeNiaLogger llLogger;
	private SharedPreferences userInfo;
	private LocalyticsSession localyticsSession;
	/**
	 * Read and set only by cancelButtonClickHandler. The link and contact handlers ignore it.
	 */
	private boolean isLoading;
	private MediaPlayer buttonClickSound;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		llLogger = new ObdeNiaLogger(
				getString(R.string.LL) + this.getClass().getName());
		llLogger.debugLog("onCreate");
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		buttonClickSound = MediaPlayer.create(getApplicationContext(),
				R.raw.button_click);
		// Cleared so the first cancel click is handled.
		isLoading = false;
		setContentView(R.layout.legal_popup_view);

		// A session is created only when the Dashboard LOCALYTICS integer is 1. If anything here
		// throws, the error is printed and the field may stay null, which the null checks
		// elsewhere allow for.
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
		// The session is closed whenever it exists, and it is uploaded only if the flag is still
		// 1.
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
		// Must run while the content view still exists, because it looks up the root view by id
		// and walks its whole tree.
		unbindDrawables(findViewById(R.id.legal_popup_root_view));
		System.gc();
	}

	/**
	 * Clears each view's background callback and recurses into children before removeAllViews, so
	 * no child is skipped by a child count that has already dropped to 0.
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
	
	/**
	 * Inflates the custom toast_view layout, using the view found under toast_layout_id in the
	 * current layout as the inflate root, puts the text into toast_text and shows it as a long
	 * toast.
	 */
	private void toast(String remarks) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view,
				(ViewGroup) findViewById(R.id.toast_layout_id));
		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(remarks);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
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


	public void cancelButtonClickHandler(View v) {
		llLogger.debugLog("cancelButtonClickHandler");
		// Only the first click finishes the activity, which returns RESULT_CANCELED.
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

	/**
	 * Sends feedback through whichever app the user picks from a chooser. It doesn't touch
	 * isLoading or finish the popup, so each click starts a new chooser.
	 */
	public void contactUsClickHandler(View v) {
		llLogger.debugLog("contactUsClickHandler");
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession
							.tagEvent(this.getClass().getName() + ":"
									+ "contactUsClickHandler");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
			buttonClickSound.start();
		}
		// Starts with a space so the details stay separate from the subject text they are appended
		// to.
		String moreDetails = " ";

		moreDetails = moreDetails
				+ "UserName: "
				+ userInfo.getString(getString(R.string.LL_USER_NAME), "NoUserNameFound");
		
		// The os.version system property, followed by the build's incremental value in
		// parentheses.
		moreDetails = moreDetails + ", OS Version: "
				+ System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		moreDetails = moreDetails + ", OS API Level: "
				+ android.os.Build.VERSION.SDK;
		moreDetails = moreDetails + ", Device: " + android.os.Build.DEVICE;
		moreDetails = moreDetails + ", Model (and Product): "
				+ android.os.Build.MODEL + " (" + android.os.Build.PRODUCT
				+ ")";
		// If the package lookup throws, the error is printed and the version part is left out of
		// the details.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
			String version = pInfo.versionName;
			moreDetails = moreDetails + ", LuckyBingo Version: " + version;
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		// EXTRA_EMAIL takes an array of recipients, here one address from resources.
		i.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { this
						.getString(R.string.main_screen_email_recipient) });
		// Math.random() is in [0, 1), so the cast gives 0 to 9999999. For example, 0.12345678
		// gives "[1234567] " followed by the subject resource and the details.
		i.putExtra(
				android.content.Intent.EXTRA_SUBJECT,
				"["
						+ (int) (Math.random() * 10000000)
						+ "] "
						+ this.getString(R.string.main_screen_email_subject)
						+ moreDetails);
		try {
			// If no activity can handle the send intent, ActivityNotFoundException is caught and a
			// toast shows the error text.
			startActivity(Intent.createChooser(i, this
					.getString(R.string.main_screen_send_feedback_header)));
		} catch (android.content.ActivityNotFoundException ex) {
			toast(this.getString(R.string.main_screen_email_error));
			return;
		}
	}

	/**
	 * Opens the how-to-play page with an ACTION_VIEW intent after tagging and playing the sound.
	 * Like the other link handlers, it leaves the popup open.
	 */
	public void learnToPlayClickHandler(View v) {
		llLogger.debugLog("learnToPlayClickHandler");
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession
							.tagEvent(this.getClass().getName() + ":"
									+ "learnToPlayClickHandler");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
			buttonClickSound.start();
		}
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://company.example/luckybingo-howtoplay"));
		startActivity(browserIntent);

	}
	
	/**
	 * Follows the learnToPlayClickHandler pattern with its own event name, opening the terms page.
	 */
	public void termsOfServiceClickHandler(View v) {
		llLogger.debugLog("termsOfServiceClickHandler");
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession
							.tagEvent(this.getClass().getName() + ":"
									+ "termsOfServiceClickHandler");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
			buttonClickSound.start();
		}
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://company.example/tos"));
		startActivity(browserIntent);
	}	
	
	/**
	 * Follows the same tag, sound and ACTION_VIEW pattern for the privacy page.
	 */
	public void privacyPolicyClickHandler(View v) {
		llLogger.debugLog("privacyPolicyClickHandler");
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession
							.tagEvent(this.getClass().getName() + ":"
									+ "privacyPolicyClickHandler");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
			buttonClickSound.start();
		}
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://company.example/privacy"));
		startActivity(browserIntent);
	}
	
	/**
	 * Follows the same tag, sound and ACTION_VIEW pattern for the DMCA page.
	 */
	public void dmcaClickHandler(View v) {
		llLogger.debugLog("dmcaClickHandler");
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession.tagEvent(this.getClass().getName()
							+ ":" + "dmcaClickHandler");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
			buttonClickSound.start();
		}
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://company.example/dmca"));
		startActivity(browserIntent);
	}
	
	/**
	 * Follows the same tag, sound and ACTION_VIEW pattern for the EULA page.
	 */
	public void eulaClickHandler(View v) {
		llLogger.debugLog("eulaClickHandler");
		if (Dashboard.getSharedInstance().getInt(this.getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession.tagEvent(this.getClass().getName()
							+ ":" + "eulaClickHandler");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
			buttonClickSound.start();
		}
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://company.example/eula"));
		startActivity(browserIntent);
	}	

}
