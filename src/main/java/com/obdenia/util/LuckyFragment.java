/*
 * FragmentActivity counterpart of LuckyActivity, with the same lifecycle behaviour. Its static
 * counter is separate from LuckyActivity's, so its first and last instances cancel and schedule
 * the reminder alarms independently. onStart and onStop use the LuckyFragment overloads of
 * MusicPlayer.register and unregister, which share one reference count with LuckyActivity. It also
 * provides the same payment-popup, toast and level-header helpers.
 */
package com.obdenia.util;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdenia.luckybingo.LocalNotificationAlarmReceiver;
import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.luckybingo.market.LBAmazonAccountPopup;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.network.ApiRequest;
import com.tapjoy.TapjoyConnect;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log tags reuse the "LuckyActivity" prefix, and getDebugTag adds the concrete subclass name.
 */
public class LuckyFragment extends FragmentActivity {
	private static final String TAG = "LuckyActivity";
	private static final int NOTIFY_NO_ACCOUNT = 101;
	private static final int NOTIFY_TOO_LONG_SINCE_LAUNCH = 102;
	private static final int NOTIFY_CHECK_IN_TO_PSB = 103;
	/**
	 * Counts live instances of this class and its subclasses only, so its zero crossings are
	 * independent of LuckyActivity's counter.
	 */
	private static int m_numActivities = 0;
	private MediaPlayer m_buttonClickSound;
	protected boolean m_destroyed = false;
	protected boolean m_killApp = false;

	protected String getDebugTag() {
		return this.getClass().getSimpleName();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initSingletons();
		m_buttonClickSound = MediaPlayer.create(getApplicationContext(), R.raw.button_click);
		
		// Only the instance that raises the count from 0 to 1 cancels the three reminder alarms.
		if (m_numActivities++ == 0) {
			LLLog.d(String.format("%s (%s)", TAG, getDebugTag()), "First LuckyActivity created");
			//clear any notifications
			LocalNotificationAlarmReceiver.stopAlarms(getApplicationContext(), NOTIFY_NO_ACCOUNT);
			LocalNotificationAlarmReceiver.stopAlarms(getApplicationContext(), NOTIFY_TOO_LONG_SINCE_LAUNCH);
			LocalNotificationAlarmReceiver.stopAlarms(getApplicationContext(), NOTIFY_CHECK_IN_TO_PSB);
		}
		
		// initialize tapjoy connect
		if ( Dashboard.getSharedInstance().getInt("tapjoy_advertiser", 0) == 1 || Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) == 1 ) {
			// A failure while setting up Tapjoy is logged rather than rethrown, so onCreate still
			// finishes.
			try {
				if (!TapjoyConnect.hasTapjoyConnectInstance()) {
					TapjoyConnect.requestTapjoyConnect(getApplicationContext(),Consts.getTapjoyAppId(), Consts.getTapjoyAppSecret());					
				}
			} catch (Exception ex) {
				LLLog.e(TAG, ex);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initSingletons();
	}

	@Override
	protected void onPause() {
		LLLog.d(String.format("%s (%s)", TAG, getDebugTag()), "onPause - isFinishing() is " + isFinishing());
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		LLLog.d(getDebugTag(), "onDestroy");
		
		if (m_buttonClickSound != null) {
			m_buttonClickSound.release();
			m_buttonClickSound = null;
		}
		
		// Unbinding runs before the counter update. A missing root view yields null, which
		// unbindDrawables skips.
		unbindDrawables(findViewById(getRootViewId()));
		System.gc();
		
		m_destroyed = true;
		// The instance that brings the count to zero saves the last-launch date and starts the
		// reminder alarms.
		if (--m_numActivities == 0) {
			LLLog.d( String.format("%s (%s)", TAG, getDebugTag()), "Last LuckyActivity destroyed");
			//last activity just destroyed, schedule some alarms
			UserInfo.getSharedInstance().setLastLaunch(new Date());
			LocalNotificationAlarmReceiver notify = new LocalNotificationAlarmReceiver();
			notify.startAlarms(getApplicationContext());
		}

		// System.exit inside killApp means super.onDestroy is skipped whenever this flag is set.
		if (m_killApp) {
			killApp();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MusicPlayer.getSharedInstance().register(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		MusicPlayer.getSharedInstance().unregister(this);
	}
	
	protected int getRootViewId() {
		return R.id.popup_root_view;
	}
	
	/**
	 * Recursively detaches background drawable callbacks, then removes the children of each group
	 * once they have been processed.
	 */
	protected void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)view;
				for (int i = 0; i < viewGroup.getChildCount(); ++i) {
					unbindDrawables(viewGroup.getChildAt(i));
				}
				// removeAllViews throws UnsupportedOperationException on an AdapterView, so such
				// groups keep their children.
				if (!(viewGroup instanceof AdapterView)) {
					viewGroup.removeAllViews();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		playButtonClickSound();
		
		super.onBackPressed();
	}

	
	//play sound if sound pref is set
	protected synchronized void playSound(MediaPlayer player) {
		// The preference defaults to true when it is unset.
		boolean playSounds = UserInfo.getSharedInstance().getSharedPrefs().getBoolean("all_sound_effects", true);
		
		// A null player or one already playing is left untouched.
		if (null != player &&
			!player.isPlaying() &&
			playSounds)
		{
			player.start();
		}
	}
	
	protected void playButtonClickSound() {
		playSound(m_buttonClickSound);
	}
	
	//---------------------------------------private functions----------------------------
	private void initSingletons() {
		// Repeated on every onResume so the shared API and player state is set again each time a
		// screen comes back.
		ApiRequest.setDefaultServer(Consts.getBackendURL());
		ApiRequest.setDefaultAccessKey(Consts.getAccessKey());
		UserInfo.getSharedInstance().init(getApplicationContext());
		MusicPlayer.getSharedInstance().init(getApplicationContext());
	}
	
	/**
	 * Clears the flag, runs pending finalizers and stops the process. Nothing after this call
	 * runs.
	 */
	private void killApp() {
		m_killApp = false;
		System.runFinalization();
		System.exit(0);
	}
	
	/**
	 * The product id is passed only to the Google Play popup.
	 */
	protected void startPaymentActivityForResult(String defaultProductId, int requestCode) {
		Intent intent; 
		if (Consts.isGooglePlayApp()) {
			intent = new Intent(this, LBAccountPopup.class);
			if (defaultProductId != null) {
				intent.putExtra("product_id", defaultProductId);
			}
		} else { 
			intent  = new Intent(this, LBAmazonAccountPopup.class);
		}
		startActivityForResult(intent, requestCode);		 
	}
	
	/**
	 * Adds a "type" extra on top of the same popup choice and still starts the popup for a result.
	 */
	public void startPaymentActivity(String defaultProductId, int requestCode) {
		Intent intent; 
		if (Consts.isGooglePlayApp()) {
			intent = new Intent(this, LBAccountPopup.class);
			if (defaultProductId != null) {
				intent.putExtra("product_id", defaultProductId);
			}
		} else {
			intent  = new Intent(this, LBAmazonAccountPopup.class);
		}
		// This extra is set for both store popups.
		intent.putExtra("type","no_carot");
		startActivityForResult(intent, requestCode);		 
	}
	public boolean isLuckyActivityDestroyed(){
		return m_destroyed;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Shows the message in the custom toast_view layout for Toast.LENGTH_LONG.
	 */
	public void toast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view,
		(ViewGroup) findViewById(R.id.toast_layout_id));

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	protected void updateLevelText(JSONObject jsonAccount) throws JSONException {
		
		final int level = jsonAccount.optInt("level", 0);
		final int xp = jsonAccount.optInt("xp", 0);
		// A target of 1 stands in when the key is missing. For example, xp 500 and target 2000
		// give a bar of 25.
		final int xpToNextLevel = jsonAccount.optInt("xp_to_next_level", 1);

		DecimalFormat formatter = new DecimalFormat("#,###");
		
		((TextView)findViewById(R.id.xp_value)).setText(formatter.format(jsonAccount.optInt("xp", 0))+"/"+formatter.format(jsonAccount.optInt("xp_to_next_level", 1)));
		((TextView)findViewById(R.id.level_value)).setText(Integer.toString(level));
		
		// From 100000 upward, the XP text uses font size 11.
		if( xpToNextLevel >= 100000){
			((TextView)findViewById(R.id.xp_value)).setTextSize(11);
		}

		ProgressBar xp_bar =  (ProgressBar) findViewById(R.id.header_account_xp_powerbar);

		// The percentage is truncated, not rounded, by the cast to int.
		int xp_bar_progress = (int)(100 * ((double)xp / (double)xpToNextLevel));
		xp_bar.setProgress(xp_bar_progress); 
	}
}
