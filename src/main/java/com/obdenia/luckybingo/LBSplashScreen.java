package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.localytics.android.LocalyticsSession;
import com.obdenia.luckybingo.utils.LBBackgroundMusicService;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;
import com.obdenia.util.Dashboard;

/**
 * LBSplashScreen shows the splash screen layout, optionally with a message
 * passed in the starting intent, and creates a Localytics session tagged with
 * LBSplashScreen's class name. The session is closed when the activity gets paused.
 */
public class LBSplashScreen extends Activity {

	private MediaPlayer buttonClickSound;
	private ObdeNiaLogger llLogger;
	private SharedPreferences userInfo;
	private LocalyticsSession localyticsSession;

	/**
	 * Used for binding the Background Music Service
	 */
	boolean mBound = false;
	private boolean mBindRequested = false;
	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};
	
	/**
	 * Initialize the buttonClickSound MediaPlayer, initialize the shared preferences
	 * variable userInfo, start the updateSplashScreen and create a Localytics session
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		llLogger = new ObdeNiaLogger(getString(R.string.LL) + getClass().getName());
		llLogger.debugLog("onCreate");
		buttonClickSound = MediaPlayer.create(getApplicationContext(), R.raw.button_click);
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		updateSplashScreen();
		
		if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1){
			try {
				localyticsSession = new LocalyticsSession(getApplicationContext(), getString(R.string.locallytics_key));
				localyticsSession.open();
				localyticsSession.tagScreen(this.getClass().getName());
				localyticsSession.upload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check if the background music was muted and bind
	 * the Background Music Service
	 */
	@Override
	protected void onStart() {
		super.onStart();
		llLogger.debugLog("onStart");

		if (!userInfo.getBoolean(getString(R.string.MUTE_BACKGROUND_MUSIC), false)) {
			if ((!mBound) && (mConnection != null)) {
				Intent intent = new Intent(this, LBBackgroundMusicService.class);
				mBindRequested = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Unbind the LBBackgroundMusic Service if it was bound
	 */
	@Override
	protected void onStop() {
		super.onStop();
		llLogger.debugLog("onStop");

		// Check if the LBBackgroundMusicService is bound
		if ((mBindRequested) && (mConnection != null)) {
			unbindService(mConnection);
			mBound = false;
			mBindRequested = false;
		}
	}
	
	/**
	 * Open the Localytics session if it's not null and wrap it into a try-catch block
	 */
	@Override
	protected void onResume() {
		super.onResume();
		llLogger.debugLog("onResume");

		if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1){
			if(localyticsSession != null){
				try {
					localyticsSession.open();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * Close the Localytics session if initialized and wrap it into a try-catch block
	 */
	@Override
	protected void onPause() {
		llLogger.debugLog("onPause");

		if(localyticsSession != null){
			try {
				localyticsSession.close();
				if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1){
					localyticsSession.upload();	
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}
	
	/**
	 * onDestroy release the MediaPlayer from memory, unbind
	 * the Background Music Service and recycle the views
	 */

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
		
		// Check if the LBBackgroundMusicService is bound
		if ((mBindRequested) && (mConnection != null)) {
			unbindService(mConnection);
			mBound = false;
			mBindRequested = false;
		}
		unbindDrawables(findViewById(R.id.splash_screen_root_view));
		System.gc();
	}
	
	/**
	 * Recycle all the views from a root view recursively
	 * @param view
	 */
	private void unbindDrawables(View view){
        if (view.getBackground() != null){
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
	 * Tag the 'back' button with a Localytics event and play the click sound
	 */
	@Override
	public void onBackPressed() {
		llLogger.debugLog("onBackPressed");
		
		if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
			if(localyticsSession != null){
				try {
					localyticsSession.tagEvent(getClass().getName() + ":"
							+ "backClickHandler");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Play a sound if the MediaPlayer object was initialized
		if (buttonClickSound != null && !buttonClickSound.isPlaying())
			buttonClickSound.start();
		
		super.onBackPressed();
	}
	
	/**
	 * Update the splash screen with the message passed in the intent
	 */
	private void updateSplashScreen(){
		llLogger.debugLog("updateSplashScreen");
		
		View rootView = findViewById(R.id.splash_screen_root_view);
		
		if(rootView != null){
			unbindDrawables(rootView);
			System.gc();
		}
		setContentView(R.layout.splash_screen_view);
		
		if( getIntent().hasExtra(getString(R.string.login_view_logging_you_in_label)) ){
			((TextView)findViewById(R.id.login_popup_logging_in_text)).setText(getIntent().getStringExtra(getString(R.string.login_view_logging_you_in_label)));
		}
	}
}
