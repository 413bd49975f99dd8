/*
 * Shows one multi-day bingo game whose JSON is stored in the default SharedPreferences under the
 * key named by "game_selected". It draws the selected card's 25 cells, a strip of card thumbnails,
 * either the prize table or the grid of called balls, and a countdown to the next ball call.
 * Check-in, bingo claims and card purchases go through BackendHandler, which writes the returned
 * account and game JSON back to preferences before onPostExecute redraws from them; daubs and
 * auto-daub changes use LBApiTask subclasses. Popup results return through onActivityResult and
 * can chain into more requests, purchases or ads, while isLoading gates most taps during that
 * time.
 */
package com.obdenia.luckybingo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.luckybingo.utils.ObdeNiaBackendHandler;
import com.obdenia.ui.AlphaTextView;
import com.obdenia.ui.LBAdPopup;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import com.sessionm.api.ext.SessionM;
import com.vungle.sdk.VunglePub;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBPsbGameScreen extends LuckyActivity implements MoPubInterstitial.MoPubInterstitialListener
{
	/**
	 * Used both as the log tag and as the screen name passed to KontagentHelper.button for button
	 * analytics.
	 */
	private final static String TAG = "LBPsbGameScreen";
	
	/**
	 * Ticks every 200 ms to refresh the next-ball countdown label. onStart and updateGameScreen
	 * each cancel any existing instance before creating a new one, so only one timer drives the
	 * label; onStop cancels it and clears the field.
	 */
	private CountDownTimer m_timer;
	
	/**
	 * Default shared preferences holding the game JSON (key m_gameId), "account_info",
	 * "user_stats", "current_card_number" and the coin/XP/level change flags. Both references are
	 * set to null in onDestroy.
	 */
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	
	private ObdeNiaBackendHandler llBackend;
	
	/**
	 * Sound players created once in onCreate and released in onDestroy; playSound is handed these
	 * instances directly.
	 */
	private MediaPlayer daubSound;
	private MediaPlayer switchCardSound;
	private MediaPlayer failSound;
	private MediaPlayer checkinSuccessSound;
	private MediaPlayer bingoSuccessSound;
	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	private MediaPlayer meowSound;
	private MediaPlayer earnXPSound;
	private MediaPlayer levelupSound;
	private CountDownTimer animationTimer;
	/**
	 * Animations loaded lazily on first use and then reused; one valueIncreaseAnimation instance
	 * is shared by the coins, XP, level and free-spot views.
	 */
	Animation freeSpotAnimation;
	Animation valueIncreaseAnimation;
	Animation valueDecreaseAnimation;
	Animation earnXpAnimation;
	/**
	 * Views that have had an animation started on them, so onDestroy can clear those animations
	 * before dropping the list.
	 */
	private ArrayList<View> animatedViewList;
	
	private SessionM sm;
	private String m_gameId;
	/**
	 * Set to 1 by updateCard once the game shows the player as checked in today, and sent as
	 * "in_game" with AutoDaubTask. It is static, so onCreate resets it to 0 for each new screen.
	 */
	private static int m_alreadyCheckedIn;
	private static boolean psbAdEnabled;
	/**
	 * True until the called-balls ViewStub has been inflated. A ViewStub can be inflated only
	 * once, so later requests toggle the inflated grid instead; updateGameScreen sets it back to
	 * true because setContentView brings a fresh stub.
	 */
	private static boolean viewStubAllowed = true;
	/**
	 * Remembers which side panel is showing (called balls when true, pay table when false), so
	 * each full redraw reopens the same panel.
	 */
	private static boolean showBallsCalled = false;
	/**
	 * BackendHandler tasks still running: each adds itself in onPreExecute and removes itself in
	 * onPostExecute, and onDestroy cancels whatever remains.
	 */
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	
	private MoPubInterstitial m_interstitialAd;
	/**
	 * Number of reload attempts made after interstitial load failures; OnInterstitialFailed stops
	 * reloading once it reaches 5. Reset to 0 in onCreate.
	 */
	private static int m_retryAdFetch;
	private static boolean m_sessionMEnabled;
	/**
	 * Guard set while a request or popup flow is in progress so that repeated taps on buy, pay,
	 * back, check-in, bingo, continue or daub are ignored.
	 */
	private boolean isLoading;
	/**
	 * Set when the backend verifies a bingo so that the redraw that follows does not open
	 * updateCard's own you-won popup on top of the one BackendHandler opens. Cleared when that
	 * popup returns.
	 */
	private boolean recentBingo = false;
	private Dialog m_dialog = null;

	private static boolean m_videoIncentiveAdEnabled;

	/**
	 * Values for the "type" extra sent to LBPsbPopup.
	 */
	private final static String YOU_WON_POPUP = "you_won_popup";

	private final static String CHECK_IN_POPUP = "check_in_popup";

	/**
	 * Request codes for startActivityForResult and showDialog. onActivityResult routes each one;
	 * LEVELUP_POPUP_ID and PAYMENT_ACTIVITY_ID have no case of their own and fall to the default
	 * branch.
	 */
	private final static int DIALOG_POPUP_ID = 87947;
	private final static int INSUFFICIENT_FUNDS_ID = 87946;
	private final static int SUCCESSFUL_BINGO_ACTIVITY_ID = 87923;
	private final static int PAY_FOR_MISSED_DAYS_ACTIVTY_ID = 87925;
	private final static int CONTINUE_ACTIVITY_ID = 87927;
	private final static int BUY_COINS_FOR_CHECKIN_ACTIVITY_ID = 87928;
	private final static int FORCE_UPGRADE_POPUP_ID = 87929;
	private final static int LEVELUP_POPUP_ID = 87932;
	private final static int PAYMENT_ACTIVITY_ID = 87933;
	private final static int BUY_MORE_CARDS_POPUP_ID = 87934;
	private final static int MOPUB_INTERSTITIAL_ID = 87943;
	private final static int MOPUB_STATIC_AD_ID = 87935;
	/**
	 * Targeting values parsed from "user_info" in onCreate; they stay at these defaults unless an
	 * ad feature is enabled.
	 */
	private int m_slotsMember = 0;
	private int m_age = 0;
	private String m_gender = "";
	private String m_country = "";



	
	/**
	 * Order matters here: preferences, feature flags and SDKs are set up first, and m_gameId, the
	 * task list and the animated-view list are created before updateGameScreen(0). That call reads
	 * the game JSON and can add views to animatedViewList through updateAccountInfo.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LLLog.d(TAG, "onCreate");
		

		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();
		

		
		// A Dashboard value of exactly 1 turns a feature on; any other value, including the
		// default 0, leaves it off.
		m_sessionMEnabled = Dashboard.getSharedInstance().getInt("sessionm", 0)==1;
        // Interstitial ads on this screen need all three conditions: the dashboard switch, a
        // completed lab tutorial, and UserInfo reporting that ads are valid.
        psbAdEnabled = Dashboard.getSharedInstance().getInt("psb_ad_placement") == 1 && userInfo.getBoolean("lab_tutorial_complete", false)
					&& UserInfo.getSharedInstance().getAdsAreValid();
		// The incentive video is offered only when the dashboard enables it and the interval since
		// the last video has passed (see hasBeenGreaterThan24Hours).
		m_videoIncentiveAdEnabled = Dashboard.getSharedInstance().getInt("video_insufficient_coins_ad") == 1  && hasBeenGreaterThan24Hours();
		// The user profile is parsed only when one of the ad features needs targeting data. A
		// missing key makes getInt or getString throw, and the catch below then leaves that field
		// and every later field at its default.
		if ( psbAdEnabled|| m_videoIncentiveAdEnabled) {
			try {
				String str = userInfo.getString("user_info", "{}");
				JSONObject json = new JSONObject(str);
				// The "{}" default has length 0, so a user with no stored profile skips parsing
				// entirely.
				if (json.length() > 0) {
					if (json.getInt("birthday") > 0)
						m_age = json.getInt("birthday");

					if (json.getString("gender") != null)
						m_gender = json.getString("gender");

					if(json.getString("country") != null)
						m_country = json.getString("country");
					// Any positive "slots_member" value becomes the flag 1; zero or a negative
					// value leaves it at 0.
					if (json.getInt("slots_member") > 0)
						m_slotsMember = 1;
				}
			} catch (JSONException e) {
				LLLog.e(TAG,e);
			}
		}
        if (psbAdEnabled) {
    		m_interstitialAd = new MoPubInterstitial(this, Consts.getMoPubPsbInterstitialAd());
    		
    		// Builds a comma-separated keyword string. For age 30, gender "female", country "US"
    		// and a slots member, it yields "m_age:30,m_gender:female,country:US,slots_user:1".
    		m_interstitialAd.setKeywords("m_age:"+m_age+",m_gender:"+m_gender+",country:"+m_country+",slots_user:"+m_slotsMember);
            
    		// Resets the static retry count so a new screen gets a fresh set of reload attempts.
    		m_retryAdFetch = 0;
    		loadMoPubInterstitials(); // fetches the ad
        }
        
		// Autopresent is turned off so SessionM content appears only when presentActivity is
		// called from handleAdLogic or onActivityResult.
		if (m_sessionMEnabled) {
			sm = SessionM.getInstance();
			sm.setAutopresentMode(false);
		}

		if (m_videoIncentiveAdEnabled) {
			// Maps the stored gender string to the code passed to VunglePub.init: "female" gives
			// 1, "male" gives 0, anything else (including the empty default) gives -1.
			int userGender = -1;
			if (m_gender.equals("female")) {
				userGender = 1;
			}
			else if (m_gender.equals("male")) {
				userGender = 0;
			}
			VunglePub.init(this, this.getPackageName(), m_age, userGender);
			VunglePub.setEventListener(new VunglePubEventListener());
		}

		llBackend = new ObdeNiaBackendHandler();
		
		// The static flags outlive the activity, so they are reset here so that a previous game
		// screen's state does not carry over.
		isLoading = false;
		viewStubAllowed = true;
		showBallsCalled = false;
		m_alreadyCheckedIn = 0;

		daubSound = MediaPlayer.create(getApplicationContext(), R.raw.daub);
		switchCardSound = MediaPlayer.create(getApplicationContext(), R.raw.switch_card);
		failSound = MediaPlayer.create(getApplicationContext(), R.raw.bingo_checkin_fail);
		checkinSuccessSound = MediaPlayer.create(getApplicationContext(), R.raw.checkin_success);
		bingoSuccessSound = MediaPlayer.create(getApplicationContext(), R.raw.bingo_success);
		creditAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.win_coins);
		debitAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.pay_coin);
		meowSound = MediaPlayer.create(getApplicationContext(), R.raw.simple_meow);
		earnXPSound = MediaPlayer.create(getApplicationContext(), R.raw.earnxp);
		levelupSound = MediaPlayer.create(getApplicationContext(), R.raw.levelup);
		
		handlerList = new ArrayList<AsyncTask<String,Integer,String>>();
		animatedViewList = new ArrayList<View>();
		
		// Key of this game's JSON in preferences. BackendHandler stores games under "game_id_"
		// plus the numeric id, so splitting on "_" gives the id at index 2; for example
		// "game_id_42" yields "42".
		m_gameId = userInfo.getString("game_selected", null);
		
		// Always opens on the first card rather than the stored "current_card_number"; updateCard
		// then writes 0 back to that key.
		updateGameScreen(0);
		
		KontagentHelper.roomEntered("PSB");
	}

	@Override
	protected void onStart() {
		super.onStart();
		LLLog.d(TAG, "onStart");
		
    	// SessionM lifecycle calls are made only when sm was created in onCreate.
    	if (m_sessionMEnabled)
       		sm.onActivityStart(this);
    	
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;	
    	}
    	
        // create and start the timer
    	m_timer = new LLCountDownTimer(24*60*60*1000L, 200L);
    	// Runs for 24 hours with a 200 ms tick; the displayed time comes from the game JSON, not
    	// from this duration.
    	m_timer.start();
	}
	
	@Override protected void onResume() {
		super.onResume();
		LLLog.d(TAG, "onResume");
		// Resumes the shared background music each time the screen comes to the front.
		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
		if (m_videoIncentiveAdEnabled) {
			VunglePub.onResume();
		}
    	if (m_sessionMEnabled)
       		sm.onActivityResume(this);
	}

	@Override protected void onPause() {
		LLLog.d(TAG, "onPause");
		super.onPause();
		if (m_videoIncentiveAdEnabled) {
			VunglePub.onPause();
		}
    	if (m_sessionMEnabled)
       		sm.onActivityPause(this);
	}
	

	
	@Override protected void onStop() {
		super.onStop();
		LLLog.d(TAG, "onStop");
		
		// Both timers are cancelled while the screen is not visible; onStart creates a new
		// countdown timer.
		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer =  null;
		}
		
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;	
		}
		
    	if (m_sessionMEnabled)
    		sm.onActivityStop(this);
	}
	
	@Override protected void onDestroy() {
		
		// Clears the one-card flag, so the first buy on the next visit to this screen goes
		// straight to the backend instead of the buy-more-cards popup.
		userInfoEditor.putBoolean("already_bought_one_card", false);
		userInfoEditor.commit();
		
		llBackend = null;
		
		userInfo = null;
		userInfoEditor = null;
		
		// The interstitial is destroyed only when psbAdEnabled is still true; onActivityResult can
		// set that static flag to false after a static ad.
		if (psbAdEnabled) {
			m_interstitialAd.destroy();
		}
		if (sm!=null)
			sm = null;
		
		if (daubSound!=null) {
			daubSound.release();
			daubSound = null;
		}
		if (failSound!=null) {
			failSound.release();
			failSound = null;
		}
		if (switchCardSound!=null) {
			switchCardSound.release();
			switchCardSound = null;
		}
		if (checkinSuccessSound!=null) {
			checkinSuccessSound.release();
			checkinSuccessSound = null;
		}
		if (bingoSuccessSound!=null) {
			bingoSuccessSound.release();
			bingoSuccessSound = null;
		}
		if (creditAccountSound!=null) {
			creditAccountSound.release();
			creditAccountSound = null;
		}
		if (debitAccountSound!=null) {
			debitAccountSound.release();
			debitAccountSound = null;
		}
		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer =  null;
		}
		
		if (meowSound!=null) {
			meowSound.release();
			meowSound = null;
		}
		if (earnXPSound!=null) {
			earnXPSound.release();
			earnXPSound = null;
		}
		if (levelupSound!=null) {
			levelupSound.release();
			levelupSound = null;
		}
		if (valueIncreaseAnimation!=null) {
			valueIncreaseAnimation = null;
		}
		if (valueDecreaseAnimation!=null) {
			valueDecreaseAnimation = null;
		}
		if (freeSpotAnimation!=null) {
			freeSpotAnimation = null;
		}
		if (earnXpAnimation!=null) {
			earnXpAnimation = null;
		}
		// Cancels with interruption any backend request still running, so its onPostExecute does
		// not run against this destroyed screen.
		if (handlerList!=null) {
			for (int i=0; i<handlerList.size(); i++) {
				if (handlerList.get(i) != null)
					handlerList.get(i).cancel(true);
			}
			
			handlerList.clear();
			handlerList = null;
		}
		// Stops every animation started on a tracked view before the list is dropped.
		if (animatedViewList!=null) {
			for (int i=0; i<animatedViewList.size(); i++) {
				animatedViewList.get(i).clearAnimation();
			}
			
			animatedViewList.clear();
			animatedViewList = null;
		}
		
		ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
		if (freeSpot!=null) {
			freeSpot.clearAnimation();
		}
		
		// The base class is called last, after all players, timers and tasks have been released.
		super.onDestroy();
	}
	
	@Override
	protected int getRootViewId() {
	    return R.id.game_screen_root_view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Before the default back handling finishes the screen, a live screen shows the spinner, plays
	 * the click sound, logs the button and animates the free spot. backClickHandler goes straight
	 * to the superclass and skips these steps.
	 */
	@Override public void onBackPressed() {
		
		if (!m_destroyed) {
			// during the backend send process the progress bar should be showing
			
			ProgressBar spinner =  (ProgressBar)findViewById(R.id.game_screen_spinner);
			if (spinner!=null) {
				findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
			}
			
			playButtonClickSound();
			KontagentHelper.button(TAG, "back"); 
			animateFreeSpot();
		}
		
		super.onBackPressed();
	}

	/**
	 * The listener must be set before load, so that OnInterstitialLoaded or OnInterstitialFailed
	 * reaches this activity.
	 */
	public void loadMoPubInterstitials() {
		m_interstitialAd.setListener(this);
		m_interstitialAd.load();
	}
	
	public void OnInterstitialLoaded() {
		
	}
	
	/**
	 * Reloads on a background thread. The count goes up whenever it is below 5, even if the ad has
	 * become ready in the meantime, so at most five reloads follow failures on one screen. No
	 * thread is started once the screen is destroyed.
	 */
	public void OnInterstitialFailed() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					if (m_retryAdFetch<5) {
						if (!m_interstitialAd.isReady()) {
							m_interstitialAd.load();
							KontagentHelper.adFailed("mopub", "interstitial");
						}
						m_retryAdFetch++;
					}
				}
				catch (Exception e) {
					LLLog.e(TAG, e);
				}
			} // public void run()
		}); // Thread th

		if (!m_destroyed) {
			th.start();
		}
	}
	
	/**
	 * AdClassification.showRandom picks an ad type for this screen. Both interstitial types show
	 * the loaded MoPub interstitial and fall back to the static ad popup if it is not ready;
	 * "static_ad" goes straight to that popup; any other value presents a SessionM achievement.
	 */
	private void handleAdLogic() {
		AdClassification adClass = new AdClassification("psb");
		String type = adClass.showRandom();
		Intent intent;
		
		if (type.equals("interstitial_ad")) {
			if (m_interstitialAd.isReady()) {
				m_interstitialAd.show();
				KontagentHelper.adShown("mopub", "interstitial");
			}
			else {	// interstitial ad has not been loaded so try another type of ad
				intent = new Intent(LBPsbGameScreen.this, LBAdPopup.class);
				intent.putExtra("static_ad_id", Consts.getMoPubPsbStaticAd());
				intent.putExtra("static_banner_id", Consts.getMoPubPsbBannerAd());
				// The popup's result comes back as MOPUB_STATIC_AD_ID, where a decline falls
				// through to the SessionM offer.
				startActivityForResult(intent, MOPUB_STATIC_AD_ID);
			}
		}
		else if (type.equals("interstitial_video")) {
			if (m_interstitialAd.isReady()) {
				m_interstitialAd.show();
				KontagentHelper.adShown("mopub", "interstitial");
			}
			else { // if the interstitial video ad has not been loaded, try another ad
				intent = new Intent(LBPsbGameScreen.this, LBAdPopup.class);
				intent.putExtra("static_ad_id", Consts.getMoPubPsbStaticAd());
				intent.putExtra("static_banner_id", Consts.getMoPubPsbBannerAd());
				startActivityForResult(intent, MOPUB_STATIC_AD_ID);
			}
		}
		else if (type.equals("static_ad")) {
			intent = new Intent(LBPsbGameScreen.this, LBAdPopup.class);
			intent.putExtra("static_ad_id", Consts.getMoPubPsbStaticAd());
			intent.putExtra("static_banner_id", Consts.getMoPubPsbBannerAd());
			startActivityForResult(intent, MOPUB_STATIC_AD_ID);
		}
		else {
			sm.presentActivity(com.sessionm.api.SessionM.ActivityType.ACHIEVEMENT);
		}

	}

	/**
	 * Compares the time elapsed since the last incentive video with the dashboard interval, which
	 * defaults to 86,400,000 ms. For example, last = 1,000,000 and now = 90,000,000 gives
	 * 89,000,000 > 86,400,000, so it returns true. A stored 0 means no video yet and also returns
	 * true.
	 */
	public boolean hasBeenGreaterThan24Hours() {
		long lastTimeDisplayed = UserInfo.getSharedInstance().getCurrentTimeInMillis();
		long currentTime = System.currentTimeMillis();
		long intervalTime = Dashboard.getSharedInstance().getLong("video_insufficient_coins_interval_time", 86400000L); // 24 hours is the default if no other value exists in the dashboard
		if ((lastTimeDisplayed == 0L) || ((currentTime - lastTimeDisplayed) > intervalTime))
			return true;
		return false;
	}
	
	/**
	 * Dispatches on which popup or activity returned. Whatever the branch, updateAccountInfo runs
	 * at the end so that any coin, XP or level flags written meanwhile are shown.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LLLog.d(TAG, "onActivityResult: requestCode:"+requestCode+" resultCode: "+resultCode);
		
		switch (requestCode) {
			// OK on the you-won popup means going to the lobby, so the screen finishes. Otherwise
			// the player stays, and clearing recentBingo lets a later redraw of a verified card
			// open the popup again.
			case SUCCESSFUL_BINGO_ACTIVITY_ID:
				if (resultCode == RESULT_OK) {
					finish();
				}
				isLoading = false;
				recentBingo = false;
			break;
			
			case PAY_FOR_MISSED_DAYS_ACTIVTY_ID:
				// The player agreed to pay coins for missed days, so the check-in is sent again
				// with "pay_with_coins" set to 1; BackendHandler handles the reply like any other
				// check-in.
				if (resultCode == RESULT_OK) {				
					// user wants to use lucky coins for check-in
					isLoading = true;
					try {
						// A random non-negative int below Integer.MAX_VALUE added to each request
						// body.
						int salt = (int)(Math.random()*Integer.MAX_VALUE);
						
						new BackendHandler().execute(new JSONObject()
						.put("pay_with_coins", 1)
						.put("ll_user_id", userInfo.getInt("ll_user_id", 0))
						.put("game_id", userInfo.getString(getString(R.string.game_selected), null).split("_")[2])
						.put("session_id", userInfo.getString("session_id", null))
						.put("salt", salt).toString(), "game/user/checkin");
					} catch (JSONException e) {
						LLLog.e(TAG, e);
						isLoading = false;
					}
				}
				isLoading = false;
			break;
			
			// OK leaves for the lobby; the break inside the branch finishes the screen without
			// clearing isLoading.
			case CONTINUE_ACTIVITY_ID:
				if (resultCode == RESULT_OK) {
					findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
					finish();
					break;
				}
				isLoading = false;
			break;

			// OK on the get-coins popup starts a purchase whose result returns as
			// INSUFFICIENT_FUNDS_ID. A decline offers the incentive video when that feature is on
			// and a video is available; otherwise the failure is logged.
			case BUY_COINS_FOR_CHECKIN_ACTIVITY_ID:
				findViewById(R.id.game_screen_spinner).setVisibility(View.INVISIBLE);
				if (resultCode == RESULT_OK) {
					
					startShadowPurchase();
					
				} else {
					if (m_videoIncentiveAdEnabled) { 
						if (VunglePub.isVideoAvailable()) {
							showDialog(DIALOG_POPUP_ID); 
						} else {
							KontagentHelper.adFailed("vungle", "video");
						}
					}
				}
				isLoading = false;
			break;
			
			// OK opens the store link for the package named in the upgrade response (this app's
			// package if none was saved); declining the required upgrade closes the screen.
			case FORCE_UPGRADE_POPUP_ID:
				if (resultCode == RESULT_OK) {
		    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package", getPackageName()))));
				}
				else {
					finish();
				}
			break;
			
			// The buy-more-cards popup has already recorded the chosen count in UserInfo, and that
			// count is sent here.
			case BUY_MORE_CARDS_POPUP_ID:
				if (resultCode == RESULT_OK) {
					try {
						int salt = (int)(Math.random()*Integer.MAX_VALUE);
						
						new BackendHandler().execute(new JSONObject().put("ll_user_id", userInfo.getInt("ll_user_id", 0))
						.put("num_cards", UserInfo.getSharedInstance().getNumberOfCardsBought())
						.put("game_id", userInfo.getString(getString(R.string.game_selected), null).split("_")[2])
						.put("session_id", userInfo.getString("session_id", null)).put("salt", salt)
						.toString(), "game/user/cards/buy");
					} catch (JSONException e) {
						LLLog.e(TAG, e);
					}
				}
				isLoading = false;
			break;
			
			// Accepting after the static ad turns off this screen's ads through the static flag
			// and shows an explanation popup. Declining falls through to SessionM when it is
			// enabled.
			case MOPUB_STATIC_AD_ID:
				if (resultCode == RESULT_OK) {
					psbAdEnabled = false;
					
					Intent intent = new Intent(this, LBContinuePopup.class);
		    		intent.putExtra("header", getString(R.string.turn_off_ads_header));
		    		intent.putExtra("message", getString(R.string.turn_off_ads_body));
		    		intent.putExtra("ok_label", getString(R.string.accept_button_label));
		    		startActivity(intent);
				}
				else {
					if (m_sessionMEnabled)		// next choice after mopub static ad is sessionM ad
						sm.presentActivity(com.sessionm.api.SessionM.ActivityType.ACHIEVEMENT);
				}
				isLoading = false;
			break;
			
			case MOPUB_INTERSTITIAL_ID:
				if (m_sessionMEnabled)
					sm.presentActivity(com.sessionm.api.SessionM.ActivityType.ACHIEVEMENT);
				isLoading = false;
			break;
			
			// Returned from the purchase flow started by startShadowPurchase.
			case INSUFFICIENT_FUNDS_ID:
				// release animation once the popup is finished.
				ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
				// A success reloads the account display; a failure or cancel offers the incentive
				// video instead, in the same way as the get-coins branch.
				freeSpot.clearAnimation();
				if (resultCode == RESULT_OK) {
					// show player that their balance has been updated.
					updateAccountInfo();
				} else {
					// offer an incentive video instead
	    			if (m_videoIncentiveAdEnabled) { 
	    				if (VunglePub.isVideoAvailable()) {
	    					showDialog(DIALOG_POPUP_ID); 
	    				} else {
	    					KontagentHelper.adFailed("vungle", "video");
	    				}
	    			}
				}
			break;
			// The level-up popup, the payment activity and any unknown code only clear isLoading
			// here.
			default:
				isLoading = false;
		}
		updateAccountInfo();
	}
	
	/**
	 * Uses setBackgroundDrawable, so the image is set as the view's background rather than its
	 * source.
	 */
	public void setBackground(){
		ImageView background = (ImageView)findViewById(R.id.game_screen_background);
		background.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_background));
	}

	/**
	 * Chooses the Google Play or Amazon purchase activity from the build flavour. "coin_package"
	 * asks it to buy coins, and the result returns under INSUFFICIENT_FUNDS_ID.
	 */
	public void startShadowPurchase() {
		Intent intent;
		    if (Consts.isGooglePlayApp()) {
		    	intent = new Intent(LBPsbGameScreen.this, LBAutoPurchase.class);
		    }
		    else { // Amazon billing build
		    	intent = new Intent(LBPsbGameScreen.this, LBAutoPurchaseAmazon.class);
		    }
			intent.putExtra("coin_package", true);
			startActivityForResult(intent, INSUFFICIENT_FUNDS_ID);

	}
	
	/**
	 * Rebuilds the whole screen with setContentView, so every view and the number-grid ViewStub
	 * are new. It then fills the header and thumbnails from the game JSON, redraws account, card
	 * and side panel, and restarts the countdown against the new views.
	 */
	private void updateGameScreen(int cardNumber) {
		
		setContentView(R.layout.psb_game_view);
		
		setBackground();
		
		viewStubAllowed = true;
		
		try {
			JSONObject jsonGame = new JSONObject(userInfo.getString(m_gameId, null));
			
			JSONArray jsonCards = jsonGame.getJSONArray("card_info");
			
			// Any missing key from here to the progress bar throws into the catch and skips the
			// rest of this block, although account, card and panel updates below still run.
			final int cardPrice = jsonGame.getInt("PSB_CARD_PRICE");
			final String startDate = jsonGame.getString("start_date");
			final int numCards = jsonCards.length();
			
			TextView psbBuyCardPrice = (TextView)findViewById(R.id.psb_buy_card_price);
			psbBuyCardPrice.setText(Integer.toString(cardPrice));
			
			TextView psbStartDate = (TextView)findViewById(R.id.psb_start_date);
			psbStartDate.setText(startDate);
			
			TextView psbNumCardsValue = (TextView)findViewById(R.id.psb_num_cards_value);
			psbNumCardsValue.setText(getString(
					R.string.game_screen_num_cards_text,
					(cardNumber+1),
					numCards
				));
			
			// Initialize list of cards
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout cardsLinearLayout = (LinearLayout) findViewById(R.id.game_screen_more_cards_linear_layout);
			
			// Adds one thumbnail per card, labelled 1 to n, showing how many numbers the card is
			// from bingo. cardClickHandler reads the label back to pick the card.
			for (int i=0; i<numCards; i++) {
				
				RelativeLayout individualCard = (RelativeLayout)inflater.inflate(R.layout.individual_cards_view, cardsLinearLayout, false);
				
				TextView awayValue = (TextView)individualCard.findViewById(R.id.game_screen_individual_card_away_value);
				awayValue.setText(Integer.toString(jsonCards.getJSONObject(i).getInt("number_away")));
				
				TextView cardNum = (TextView)individualCard.findViewById(R.id.game_screen_card_number);
				cardNum.setText(Integer.toString(i+1));
				
				// cover cards whose bingo has already been verified
				
				boolean bingoAlreadyVerified = jsonCards.getJSONObject(i).getBoolean("bingo_already_verified");
				
				if (bingoAlreadyVerified) {
					// A cover marks thumbnails whose bingo the backend has already verified.
					individualCard.findViewById(R.id.small_card_bingo_cover).setVisibility(View.VISIBLE);
				}
				
				cardsLinearLayout.addView(individualCard);
			}
			
			// Percentage of a 24-hour day elapsed before the next ball call: (86,400,000 −
			// remaining) / 864,000. With 21,600,000 ms remaining, it gives 64,800,000 / 864,000 =
			// 75. A missing key counts as 0 ms and gives 100.
			float progress = (float)(24*60*60*1000-jsonGame.optLong("milliseconds_to_ball_call", 0))/864000f;
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.psb_next_ball_progress_bar);
			progressBar.setProgress((int)progress);
			
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
		
		updateAccountInfo();

		updateCard(cardNumber);
		
		// Reopens whichever panel was last selected.
		handleDisplayOfPsbPanel(showBallsCalled);

		// The timer is recreated because its tick looks up the countdown label by id, and
		// setContentView has just replaced that label.
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
    	}
    	
        // create and start the timer
    	m_timer = new LLCountDownTimer(24*60*60*1000L, 200L);
    	m_timer.start();

	}
	
	/**
	 * Draws one card (a 0-based index into "card_info") and then sets overlays and buttons from
	 * the game state. The state is one of verified bingo, game over, check-in needed, or checked
	 * in with the card at bingo or not. Finally it highlights the thumbnail and saves the index.
	 */
	private void updateCard(int cardNumber) {
		LLLog.d(TAG, "updateCard: "+cardNumber);
		
		try {
			JSONObject jsonGame = new JSONObject(userInfo.getString(m_gameId, null));
			
			JSONArray jsonCards = jsonGame.getJSONArray("card_info");
			
			JSONObject jsonCardInfo = jsonCards.getJSONObject(cardNumber);
			JSONObject jsonCardCells = jsonCardInfo.getJSONObject("card_cells");
			
			final TextView numCardsValue = (TextView)findViewById(R.id.psb_num_cards_value);
			numCardsValue.setText(getString(R.string.game_screen_num_cards_text, (cardNumber+1), jsonCards.length()));
			
			RelativeLayout bingoCard = (RelativeLayout)findViewById(R.id.game_screen_bingo_card_frame);
			// Cells are keyed "1" to "25". Views are found by concatenating the tag prefix with
			// that number, so cell 7 of the text layer has the text_tag resource followed by 7.
			for (int i=1; i<26; i++) {
				
				JSONObject jsonCard = jsonCardCells.getJSONObject(Integer.toString(i));
				
				TextView cellTextView = (TextView)bingoCard.findViewWithTag(getString(R.string.text_tag)+i);
				// Cells with pattern 1 belong to the winning pattern and get the tan square.
				if (jsonCard.getInt("pattern")==1) {
					cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tan_bingo_square));
				}
				else {
					cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bingo_square));
				}
				

				// Cell 13 is the centre free spot: it gets a background but no number or daub
				// mark.
				if (i!=13){
					TextView daubTextView = (TextView)bingoCard.findViewWithTag(getString(R.string.daub_tag)+i);
					daubTextView.setText(Integer.toString(jsonCard.getInt("value")));
					

					// Daub states 1 and 3 both count as marked (see daubingClickHandler); 0 and 2
					// show as unmarked.
					if ((jsonCard.getInt("daubed")==1)||
					    (jsonCard.getInt("daubed")==3)) {
						daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
						daubTextView.setTextColor(getResources().getColor(R.color.white));
					}
					else {
						daubTextView.setBackgroundDrawable(null);
						daubTextView.setTextColor(getResources().getColor(R.color.black));
					}
				}
			}
			
			JSONObject gameResult = jsonGame.getJSONObject("game_result");
			final int numberDaysNotCheckedIn = jsonGame.optInt("number_days_not_checked_in", 0);
			
			// A verified card shows the bingo overlay without the check-in button. Unless
			// recentBingo is set, it also opens a you-won popup: with the winner summary if the
			// game is over, or with the player's prize place and coin prize otherwise.
			if (jsonCardInfo.getBoolean("bingo_already_verified")) {
				// this card already has a verified bingo: show the bingo overlay
				
				findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.VISIBLE);
				findViewById(R.id.game_screen_bingo_card_overlay_checkin_button).setVisibility(View.GONE);
				findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.VISIBLE);
				
				if (!recentBingo) {
					Intent intent = new Intent(this, LBPsbPopup.class);
					if (gameResult.has("game_over")) {
						
						JSONObject winner_json = gameResult.getJSONObject("game_over").getJSONObject("winner");
						intent.putExtra("message", winner_json.getString("summary"));
						
					}
					else {
						intent.putExtra("message", getString(R.string.game_screen_popup_text_1)+" "+jsonCardInfo.getString("users_prize_place")+" "+getString(R.string.game_screen_popup_text_2)+
								" "+jsonCardInfo.getInt("users_prize")+" "+getString(R.string.game_screen_popup_text_3));
					}
					
					intent.putExtra("type", YOU_WON_POPUP);
					intent.putExtra("coins_won", jsonCardInfo.getInt("users_prize"));
					intent.putExtra("cancel_label", getString(R.string.game_screen_back_to_game_label));
					intent.putExtra("ok_label", getString(R.string.game_screen_go_to_lobby_label));
					startActivityForResult(intent, SUCCESSFUL_BINGO_ACTIVITY_ID);
		
				}
				
				// With the game over, every action button is hidden; otherwise cards can still be
				// bought and the continue button is shown.
				if (gameResult.has("game_over")) {
					// end the game
			
					findViewById(R.id.game_screen_get_more_cards_button).setVisibility(View.GONE);
					findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(View.GONE);
					findViewById(R.id.psb_checkin_bingo_notify_button).setVisibility(View.GONE);
				} 
				else {
					// display the change cards button and the continue button
					
					findViewById(R.id.psb_checkin_bingo_notify_button).setVisibility(View.GONE);
					findViewById(R.id.game_screen_get_more_cards_button).setVisibility(View.VISIBLE);
					findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(View.VISIBLE);
					// The tag and the label both carry the continue text.
					findViewById(R.id.game_screen_checkin_bingo_notify_button).setTag(getString(R.string.scratch_card_continue_label));
					
					final TextView continueTextView = (TextView)findViewById(R.id.game_screen_checkin_bingo_notify_button_text);
					continueTextView.setText(getString(R.string.scratch_card_continue_label));
				}
			}
			else {
				// A game that ended without a bingo on this card shows a text overlay built from
				// the game's start date and hides every action button.
				if (gameResult.has("game_over")) {
					// show the game over overlay
	
					TextView gameOver = (TextView)findViewById(R.id.game_screen_bingo_card_overlay);
					// The text starts with a literal "The" and a line break, before the start
					// date.
					gameOver.setText("The\n"+jsonGame.getString("start_date")+getString(R.string.game_screen_game_over_overlay_text));
					gameOver.setVisibility(View.VISIBLE);
					
					findViewById(R.id.game_screen_get_more_cards_button).setVisibility(View.GONE);
					findViewById(R.id.psb_checkin_bingo_notify_button).setVisibility(View.GONE);
					findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(View.GONE);
					findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.GONE);
					findViewById(R.id.game_screen_bingo_card_overlay_checkin_button).setVisibility(View.GONE);
				} 
				else {
					// check if a player needs to use mulligans to check in
					if (numberDaysNotCheckedIn > 0) {
						
						findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(View.GONE);
						findViewById(R.id.psb_checkin_bingo_notify_button).setVisibility(View.VISIBLE);
						findViewById(R.id.psb_checkin_bingo_notify_button).setClickable(false);
						
						// More than one missed day shows the coin cost and the day count. For
						// example, 3 missed days shows the "check_in_cost" value and the days
						// string for 3. Exactly one day shows the plain check-in label.
						if (numberDaysNotCheckedIn > 1){
							
							final TextView overlayCheckinPrice = (TextView)findViewById(R.id.overlay_checkin_btn_text);
							overlayCheckinPrice.setText(Integer.toString(jsonGame.getInt("check_in_cost")));
							
							TextView lastCheckInDays = (TextView)findViewById(R.id.last_checkin_days);
							lastCheckInDays.setText(getString(R.string.home_screen_check_in_days, numberDaysNotCheckedIn));
							
							findViewById(R.id.overlay_checkin_img).setVisibility(View.VISIBLE);
							findViewById(R.id.last_checkin_header).setVisibility(View.VISIBLE);
							findViewById(R.id.last_checkin_days).setVisibility(View.VISIBLE);
						} else {

							TextView checkInRegular = (TextView)findViewById(R.id.overlay_checkin_btn_text);
							checkInRegular.setText(getString(R.string.game_screen_checkin_label));
							findViewById(R.id.overlay_checkin_img).setVisibility(View.GONE);
							findViewById(R.id.last_checkin_header).setVisibility(View.GONE);
							findViewById(R.id.last_checkin_days).setVisibility(View.GONE);
						}
						
						findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.GONE);
						findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.VISIBLE);
						findViewById(R.id.game_screen_bingo_card_overlay_checkin_button).setVisibility(View.VISIBLE);
						
						findViewById(R.id.game_screen_get_more_cards_button).setVisibility(View.VISIBLE);
		
					} 
					else {
						// the player is checked in for today
						// display the change cards button and either the bingo or the continue button
				
						if (jsonCards.getJSONObject(cardNumber).getInt("number_away")==0) {
							findViewById(R.id.psb_checkin_bingo_notify_button).setVisibility(View.VISIBLE);
							findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(View.GONE);
						} 
						else {
							findViewById(R.id.game_screen_checkin_bingo_notify_button).setTag(getString(R.string.scratch_card_continue_label));
							
							final TextView continueTextView = (TextView)findViewById(R.id.game_screen_checkin_bingo_notify_button_text);
							continueTextView.setText(getString(R.string.scratch_card_continue_label));
							
							findViewById(R.id.psb_checkin_bingo_notify_button).setVisibility(View.GONE);
							findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(View.VISIBLE);
						}
						
						findViewById(R.id.game_screen_get_more_cards_button).setVisibility(View.VISIBLE);
						findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.GONE);
						findViewById(R.id.game_screen_bingo_card_overlay_checkin_button).setVisibility(View.GONE);
						findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.GONE);
		
						// Recorded so that AutoDaubTask can tell the backend that today's check-in
						// is done.
						m_alreadyCheckedIn = 1;
					}
				}
			}
			
			

			
			// Highlight the current bingo card in the small card list
			final LinearLayout cardsLinearLayout = (LinearLayout) findViewById(R.id.game_screen_more_cards_linear_layout);
			// Children without a card-number view are skipped; every other thumbnail gets the
			// normal colours.
			for ( int i=0; i<cardsLinearLayout.getChildCount(); i++) {
				final RelativeLayout individualCard = (RelativeLayout)cardsLinearLayout.getChildAt(i);
				if (i==cardNumber) {
					individualCard.setBackgroundDrawable(getResources().getDrawable(R.drawable.highlight_individual_card));
					individualCard.findViewById(R.id.game_screen_individual_card_relative_layout).setBackgroundColor(getResources().getColor(R.color.instant_grey));
					final TextView cardNumText = (TextView) individualCard.findViewById(R.id.game_screen_card_number);
					cardNumText.setTextColor(getResources().getColor(R.color.black));
				}
				else if (individualCard.findViewById(R.id.game_screen_card_number) != null) {
					individualCard.setBackgroundDrawable(null);
					individualCard.findViewById(R.id.game_screen_individual_card_relative_layout).setBackgroundColor(getResources().getColor(R.color.individual_card_color));
					final TextView cardNumText = (TextView) individualCard.findViewById(R.id.game_screen_card_number);
					cardNumText.setTextColor(getResources().getColor(R.color.individual_card_num));
				}
			}
			
			
			// update userinfo preferences
			userInfoEditor.putInt("current_card_number", cardNumber);
			userInfoEditor.commit();
			
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}
	
	/**
	 * Loads the animation on first use. The null check on the view handles layouts where the free
	 * spot is absent.
	 */
	private void animateFreeSpot() {
		if (freeSpotAnimation == null) {
			freeSpotAnimation = AnimationUtils.loadAnimation(this, R.anim.animate_free_spot);
		}
		ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
		if (freeSpot != null)
			freeSpot.startAnimation(freeSpotAnimation);
	}
	
	/**
	 * Shows "+N" followed by "XP" over the card, so 15 gives "+15XP", and hides the text again
	 * when the animation ends.
	 */
	private void performXPAnimation(int xp_earned) {
			if (earnXpAnimation == null) {
				earnXpAnimation = AnimationUtils.loadAnimation(this, R.anim.earn_xp);
			}
			final TextView earnedXpTextView = (TextView) findViewById(R.id.psb_earned_xp_animation_view);
			earnedXpTextView.setText("+"+xp_earned+"XP");
			earnedXpTextView.setVisibility(View.VISIBLE); 
	
			earnXpAnimation.setAnimationListener(new Animation.AnimationListener(){      
			    public void onAnimationStart(Animation animation){}
	
				@Override
				public void onAnimationRepeat(Animation animation) {}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					earnedXpTextView.setVisibility(View.GONE); 
				}
			});
			
			earnedXpTextView.startAnimation(earnXpAnimation);
			animatedViewList.add(earnedXpTextView);
		}
	
	/**
	 * Reads "account_info" and shows coins with grouping: 1234567 becomes "1,234,567", and any
	 * amount of 1,000,000 or more drops the text to 11sp. It then consumes the change flags
	 * written by the network code; each raised flag plays a sound and an animation and is reset to
	 * 0, and one commit at the end saves all of them.
	 */
	private void updateAccountInfo() {
		
		if (!m_destroyed) {
			try {
				JSONObject jsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
	
		    	// An empty or missing account ("{}") leaves the display and the flags untouched.
		    	if (jsonAccount.length() > 0) {
		
					final TextView xp_text = (TextView)findViewById(R.id.xp_value);
					final TextView coins_text = (TextView)findViewById(R.id.coins_value);
					
					int coins = jsonAccount.getInt("coins");
					
					DecimalFormat formatter = new DecimalFormat("#,###");
					coins_text.setText(formatter.format(coins));
					if (coins >= 1000000) {
						TextView tv = (TextView)findViewById(R.id.coins_value); 
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
					}
					
					// Level display is handed to the inherited updateLevelText with the same
					// account JSON.
					updateLevelText(jsonAccount);
					
					int coins_delta = userInfo.getInt("coins_delta", 0);
					int xp_delta = userInfo.getInt("xp_delta", 0);
					int level_delta = userInfo.getInt("level_delta", 0);
		
					// coins_delta is 1 for a gain and -1 for a loss, as set by BackendHandler; 0
					// means nothing to show.
					if (coins_delta == 1) {
						playSound(creditAccountSound);
						userInfoEditor.putInt("coins_delta", 0);
						if (valueIncreaseAnimation == null) {
							valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
						}
						coins_text.startAnimation(valueIncreaseAnimation);
						animatedViewList.add(coins_text);
					}
					else if (coins_delta == -1) {
						playSound(debitAccountSound);
						userInfoEditor.putInt("coins_delta", 0);
						if (valueDecreaseAnimation == null) {
							valueDecreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_decrease);
						}
						// The decrease animation gets its listener from AlphaTextView; the
						// increase animation has none attached here.
						valueDecreaseAnimation.setAnimationListener(AlphaTextView.getListener());
						coins_text.startAnimation(valueDecreaseAnimation);
						animatedViewList.add(coins_text);
					}
					
					if (xp_delta == 1) {
						playSound(earnXPSound);
						userInfoEditor.putInt("xp_delta", 0);
						if (valueIncreaseAnimation == null) {
							valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
						}
						xp_text.startAnimation(valueIncreaseAnimation);
						animatedViewList.add(xp_text);
					}
					
					if (level_delta == 1) {
						playSound(levelupSound);
						userInfoEditor.putInt("level_delta", 0);
						if (valueIncreaseAnimation == null) {
							valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
						}
						TextView level_text = (TextView)findViewById(R.id.level_value);
						level_text.startAnimation(valueIncreaseAnimation);
						animatedViewList.add(level_text);
					}
					
					// save the changes to userInfoEditor
					userInfoEditor.commit();
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}
	
	/**
	 * true inflates or shows the called-balls grid and colours every called number from 1 to 75
	 * yellow. false fills the prize table and the auto-daub checkbox and, unless the pattern is
	 * the "any bingo" label, paints all 25 cells of the small sample card red.
	 */
	private void handleDisplayOfPsbPanel ( boolean ballsCalled ) {
		
		JSONObject jsonGame;
		
		try {
			jsonGame = new JSONObject(userInfo.getString(m_gameId, null));
			
			if (ballsCalled) {
				
				if (viewStubAllowed) {
					// Cleared before inflate so that later calls only toggle the grid's
					// visibility; inflating a second time would fail because the stub has left the
					// view tree.
					viewStubAllowed = false;
					
					final ViewStub stub = (ViewStub)findViewById(R.id.psb_number_grid_stub);
					stub.inflate();
				}
				else {
					((LinearLayout) findViewById(R.id.psb_number_grid)).setVisibility(View.VISIBLE);
				}
				
				((ImageView)findViewById(R.id.psb_pay_table_btn)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.psb_pay_table)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.psb_balls_called_btn)).setVisibility(View.GONE);
				 
				// Maps each ball number to how many times it has been called. Every key from "1"
				// to "75" must exist, or getInt throws and stops the colouring at that number.
				final JSONObject jsonBallsCalled = jsonGame.getJSONObject("balls_called");
				
				final RelativeLayout numberGrid = (RelativeLayout)findViewById(R.id.number_grid_root_view);
				TextView calledNumberTextView;
				
				for (int i=1; i<76; i++) {
					
					int numberOfOccurances = jsonBallsCalled.getInt(Integer.toString(i));
					if (numberOfOccurances>=1) {
						calledNumberTextView = (TextView)numberGrid.findViewWithTag(getString(R.string.text_tag)+i);
						calledNumberTextView.setTextColor(getResources().getColor(R.color.yellow));
					}
				}
			}
			
			else {
				// retrieve game info
				final JSONObject jsonStats = new JSONObject(userInfo.getString("user_stats", "{}"));
				
				final int firstPrize = jsonGame.getInt("first_prize");
				final int secondPrize = jsonGame.getInt("second_prize");
				final int thirdPrize = jsonGame.getInt("third_prize");
				final int otherPrize = jsonGame.getInt("other_prize");
				
		
				((TextView)findViewById(R.id.psb_first_prize_value)).setText(Integer.toString(firstPrize));
				((TextView)findViewById(R.id.psb_second_prize_value)).setText(Integer.toString(secondPrize));
				((TextView)findViewById(R.id.psb_third_prize_value)).setText(Integer.toString(thirdPrize));
				((TextView)findViewById(R.id.psb_other_prize_value)).setText(Integer.toString(otherPrize));
				
				final CheckBox everlastingAutoDaubCheckbox = (CheckBox)findViewById(R.id.psb_everlasting_autodaub_checkbox);
				// Auto-daub is on when "user_stats" has "auto_daub" equal to 1; a missing
				// "user_stats" parses as "{}", and getInt then throws into the catch.
				everlastingAutoDaubCheckbox.setChecked((jsonStats.getInt("auto_daub")==1));
				
				((ImageView)findViewById(R.id.psb_balls_called_btn)).setVisibility(View.VISIBLE);
				
				String pattern_name = jsonGame.getString("pattern_name");
				if(!pattern_name.equals(getString(R.string.ANY_BINGO_LABEL))){
					RelativeLayout smallBingoCard = (RelativeLayout)findViewById(R.id.home_screen_small_bingo_card);
					for (int j=1; j<26; j++) {
						TextView cellTextView = (TextView)smallBingoCard.findViewWithTag(getString(R.string.text_tag)+j);
						cellTextView.setBackgroundResource(R.drawable.red_bingo_ball_small);
					}
				}
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}
	
	// onclick method for the pay table button.
	public void payTableClickHandler ( View v ) {
		
		// Shows the pay table instead of the called-balls grid. Unlike handleDisplayOfPsbPanel, it
		// paints all 25 small-card cells red without checking the pattern name.
		LLLog.d(TAG, "payTableClickHandler");
		
		((ImageView)findViewById(R.id.psb_pay_table_btn)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.psb_number_grid)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.psb_pay_table)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.psb_balls_called_btn)).setVisibility(View.VISIBLE);
		
		RelativeLayout smallBingoCard = (RelativeLayout)findViewById(R.id.home_screen_small_bingo_card);
		for (int j=1; j<26; j++) {
			TextView cellTextView = (TextView)smallBingoCard.findViewWithTag(getString(R.string.text_tag)+j);
			cellTextView.setBackgroundResource(R.drawable.red_bingo_ball_small);
		}
		
		try {
			final JSONObject jsonStats = new JSONObject(userInfo.getString("user_stats", "{}"));
			final JSONObject jsonGame = new JSONObject(userInfo.getString(m_gameId, null));
			
			final int firstPrize = jsonGame.getInt("first_prize");
			final int secondPrize = jsonGame.getInt("second_prize");
			final int thirdPrize = jsonGame.getInt("third_prize");
			final int otherPrize = jsonGame.getInt("other_prize");
	
			((TextView)findViewById(R.id.psb_first_prize_value)).setText(Integer.toString(firstPrize));
			((TextView)findViewById(R.id.psb_second_prize_value)).setText(Integer.toString(secondPrize));
			((TextView)findViewById(R.id.psb_third_prize_value)).setText(Integer.toString(thirdPrize));
			((TextView)findViewById(R.id.psb_other_prize_value)).setText(Integer.toString(otherPrize));
			
			final CheckBox everlastingAutoDaubCheckbox = (CheckBox)findViewById(R.id.psb_everlasting_autodaub_checkbox);
			everlastingAutoDaubCheckbox.setChecked((jsonStats.getInt("auto_daub")==1));
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
		
		// Saved so that the next full redraw reopens the pay table.
		showBallsCalled = false;
	}
	
	// onclick method for the balls called button
	public void ballsCalledClickHandler ( View v ) {
	
		// Shows the called-balls grid, inflating the stub on first use under the same one-time
		// rule as handleDisplayOfPsbPanel, and recolours every called number.
		LLLog.d(TAG, "ballsCalledClickHandler");
		
		((ImageView)findViewById(R.id.psb_pay_table_btn)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.psb_pay_table)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.psb_balls_called_btn)).setVisibility(View.GONE);
		
		if (viewStubAllowed) {
			viewStubAllowed = false;
			
			final ViewStub stub = (ViewStub)findViewById(R.id.psb_number_grid_stub);
			stub.inflate();
		}
		else {
			((LinearLayout) findViewById(R.id.psb_number_grid)).setVisibility(View.VISIBLE);
		}
		
		try {
			final JSONObject jsonGame = new JSONObject(userInfo.getString(m_gameId, null));
			final JSONObject jsonBallsCalled = jsonGame.getJSONObject("balls_called");
			
			final RelativeLayout numberGrid = (RelativeLayout)findViewById(R.id.number_grid_root_view);
			TextView calledNumberTextView;
			
			for (int i=1; i<76; i++) {
				
				int numberOfOccurances = jsonBallsCalled.getInt(Integer.toString(i));
				if (numberOfOccurances>=1) {
					calledNumberTextView = (TextView)numberGrid.findViewWithTag(getString(R.string.text_tag)+i);
					calledNumberTextView.setTextColor(getResources().getColor(R.color.yellow));
				}
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
		
		// Saved so that the next full redraw reopens this grid.
		showBallsCalled = true;
		playButtonClickSound();
	}
	
	/**
	 * Toggles one cell's mark on the current card. The view updates at once, the backend is told
	 * through DaubTask, and the saved game JSON is changed without waiting for the reply. Nothing
	 * happens while a load is in progress, while either card overlay is visible, or after the game
	 * is over.
	 */
	public void daubingClickHandler (View v) {
		
		if (!isLoading) {

			try {
				if ((findViewById(R.id.game_screen_bingo_card_overlay).getVisibility() != View.VISIBLE)&&
					(findViewById(R.id.game_screen_bingo_card_bingo_overlay).getVisibility() != View.VISIBLE)) {
					
					isLoading = true;
					
					JSONObject jsonGame = new JSONObject(userInfo.getString(m_gameId, null));
					
					final JSONObject gameResult = jsonGame.getJSONObject("game_result");
					
					if (!gameResult.has("game_over")) {
						
						LLLog.d(TAG, "daubClickHander: "+v.getTag());
						
						// The cell number is the part after the first "_" in the view's tag; a tag
						// of "daub_7" gives "7". Cell 13, the free spot, is never daubed.
						String cellNumber = ((String)v.getTag()).split("_")[1];
						
						if (!cellNumber.equals("13")) {
							// A missing "current_card_number" gives -1, which makes the array
							// lookup throw and skips the daub through the catch.
							final JSONObject boardCell = jsonGame.getJSONArray("card_info").getJSONObject(userInfo.getInt("current_card_number", -1)).getJSONObject("card_cells").getJSONObject(cellNumber);
							int daubState = 0;
							final int priorDaubValue = boardCell.getInt("daubed");
							final int cellValue = boardCell.getInt("value");
							
							// No background means the cell is currently unmarked. Marking gives
							// state 3 if the ball has been called at least once and 1 if not;
							// unmarking gives 2 if the prior state was 3, and 0 otherwise. For
							// example, cell value 42 with "42" called twice becomes 3, and a later
							// tap turns it to 2.
							if (v.getBackground() == null) {
								LLLog.d(TAG, "daubClickHander:checked");
					
								// check if the ball has been called in real time as it is possible for the user to attempt to daub an uncalled ball
								int numberOfOccurances = jsonGame.getJSONObject("balls_called").getInt(Integer.toString(cellValue));
								
								// if the ball has been called 1 or more times
								if (numberOfOccurances >= 1) {
									daubState = 3;
								}
								else
									daubState = 1;
								
								v.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
								
								((TextView)v).setTextColor(getResources().getColor(R.color.white));
								
							}
							else {
								LLLog.d(TAG, "daubClickHander:unchecked");
					
								if (priorDaubValue == 3){
									daubState = 2;
								} else {
									daubState = 0;
								}
									
								v.setBackgroundDrawable(null);
									
								((TextView)v).setTextColor(getResources().getColor(R.color.black));
							}
							
							
							playSound(daubSound);
							
							animateFreeSpot();
							
							// This lookup defaults the card index to 0, unlike the -1 default used
							// for the cell lookups.
							int cardId = jsonGame.getJSONArray("card_info").getJSONObject(userInfo.getInt("current_card_number", 0)).getInt("card_id");
					
							new DaubTask(jsonGame.getInt("game_id"), cardId, cellNumber, daubState).execute();
							
							// Writes the new state into the saved JSON so that redraws and the
							// bingo claim use it without waiting for the server.
							jsonGame.getJSONArray("card_info").getJSONObject(userInfo.getInt("current_card_number", -1)).getJSONObject("card_cells").getJSONObject(cellNumber).put("daubed", daubState);
							
							userInfoEditor.putString(m_gameId, jsonGame.toString());
							userInfoEditor.commit();
						}
					}
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
			
			isLoading = false;
		}
	}
	
	/**
	 * Only plays a sound and a bounce; the free spot holds no game state and sends nothing to the
	 * backend.
	 */
	public void freeSpotClickHandler (View v) {
		
		if ((findViewById(R.id.game_screen_bingo_card_overlay).getVisibility() != View.VISIBLE)&&
			(findViewById(R.id.game_screen_bingo_card_bingo_overlay).getVisibility() != View.VISIBLE)) {
			
			
		
			if (valueIncreaseAnimation == null) {
				valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
			}
			ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
			if (freeSpot != null)
				freeSpot.startAnimation(valueIncreaseAnimation);
			
			playSound(meowSound);
		}
	}
	
	/**
	 * Reverses the checkbox from its current state and sends the new setting (1 on, 0 off) with
	 * today's check-in flag. AutoDaubTask then redraws the screen from the reply.
	 */
	public void autodaubClickHandler (View v) {
		int autoDaub = 0;
		
		final CheckBox checkbox = (CheckBox)findViewById(R.id.psb_everlasting_autodaub_checkbox);
		
		if (checkbox.isChecked()) {
			checkbox.setChecked(false);
			autoDaub = 0;
		}
		else {
			checkbox.setChecked(true);
			autoDaub = 1;
		}
		
		new AutoDaubTask(autoDaub, m_alreadyCheckedIn).execute();
		
		playButtonClickSound();
		
	}
	
	/**
	 * Card labels are 1-based text, so a thumbnail showing "3" selects index 2. Tapping the card
	 * already shown does nothing.
	 */
	public void cardClickHandler (View v) {
		// the cards are numbered 1 to n, subtract 1 from the displayed number
		int cardNumber = Integer.parseInt((String) ((TextView)v.findViewById(R.id.game_screen_card_number)).getText()) - 1;
		
		LLLog.d(TAG, "cardClickHandler: "+ cardNumber);
		
		int oldCardNumber = userInfo.getInt("current_card_number", 0);
		
		if (oldCardNumber != cardNumber) {
			updateCard(cardNumber);
			
			playSound(switchCardSound);
			
			animateFreeSpot();
		}
	}
	
	/**
	 * The first purchase in a visit buys one card directly and sets "already_bought_one_card";
	 * later taps open the buy-more-cards popup, whose result is handled in onActivityResult.
	 * isLoading is cleared by BackendHandler or by that popup's result.
	 */
	public void buyCardClickHandler (View v) {
		
		if (!isLoading) {
			isLoading = true;

			playButtonClickSound();
			KontagentHelper.button(TAG, "buy_card");
			
			// onDestroy resets this flag, so each visit to the screen starts with a direct
			// single-card purchase.
			if (userInfo.getBoolean("already_bought_one_card", false)) {
				Intent intent = new Intent(LBPsbGameScreen.this, LBBuyMoreCardsPopup.class);
				startActivityForResult(intent, BUY_MORE_CARDS_POPUP_ID);
			}
			else {
				UserInfo.getSharedInstance().setNumberOfCardsBought(1);
				
				// remember that one card was bought; the next purchase opens the buy more cards popup
				userInfoEditor.putBoolean("already_bought_one_card", true);
				userInfoEditor.commit();
				
				try {
					
					int salt = (int)(Math.random()*Integer.MAX_VALUE);
					
					new BackendHandler().execute(new JSONObject().put("ll_user_id", userInfo.getInt("ll_user_id", 0))
					.put("num_cards", UserInfo.getSharedInstance().getNumberOfCardsBought())
					.put("game_id", userInfo.getString(getString(R.string.game_selected), null).split("_")[2])
					.put("session_id", userInfo.getString("session_id", null)).put("salt", salt)
					.toString(), "game/user/cards/buy");
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
			}
		}
		
		// Runs even when the tap was ignored because a load was in progress.
		animateFreeSpot();
	}
	
	/**
	 * Sends a plain check-in. The reply can report success, a need to pay for missed days, too few
	 * coins, or a game already over, and BackendHandler.onPostExecute handles each case.
	 */
	public void checkinClickHandler (View v) {
		
		if (!m_destroyed && !isLoading) {
			LLLog.d(TAG, "checkinClickHandler");
			try {

				playButtonClickSound();
				KontagentHelper.button(TAG, "checkin"); 
				
				int salt = (int)(Math.random()*Integer.MAX_VALUE);
				
				new BackendHandler().execute(new JSONObject().put("ll_user_id", userInfo.getInt("ll_user_id", 0))
				.put("game_id", userInfo.getString(getString(R.string.game_selected), null).split("_")[2])
				.put("session_id", userInfo.getString("session_id", null))
				.put("salt", salt)
				.toString(), "game/user/checkin");
				
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}
	
	/**
	 * Claims a bingo on the shown card by sending the daub state of all 25 cells under the keys
	 * "1" to "25". The backend's verdict comes back through BackendHandler; a verified bingo then
	 * reloads the game from the returned data.
	 */
	public void bingoNotifyClickHandler (View v) {
		if (!m_destroyed && !isLoading) {
			
			try {
				
				// build daub_info that will be sent to the backend, which verifies the bingo.
				int cardNumber = userInfo.getInt("current_card_number", 0);
				JSONObject card = new JSONObject(userInfo.getString(m_gameId, null)).getJSONArray("card_info").getJSONObject(cardNumber);
				
				int cardId = card.getInt("card_id");
				
				JSONObject cardCells = card.getJSONObject("card_cells");
				JSONObject cardDaubs = new JSONObject();
				for (int i = 1; i<26; i++) {
					cardDaubs.put(""+i,cardCells.getJSONObject(""+i).getInt("daubed"));
				}
				
				int salt = (int)(Math.random()*Integer.MAX_VALUE);
				
				new BackendHandler().execute(new JSONObject().put("ll_user_id", userInfo.getInt("ll_user_id", 0))
				.put("card_id", cardId)
				.put("game_id", userInfo.getString(getString(R.string.game_selected), null).split("_")[2])
				.put("session_id", userInfo.getString("session_id", null))
				.put("daub_info", cardDaubs).put("salt", salt)
				.toString(), "game/user/bingo");
				
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}
	
	/**
	 * Tells the player when to come back, with wording that depends on whether a bingo has already
	 * been called in this game. Both variants open the same popup, whose OK leaves for the lobby.
	 */
	public void continueClickHandler (View v) {
		if (!m_destroyed && !isLoading) {
		
			try {
				
				JSONObject jsonGame = new JSONObject(userInfo.getString(m_gameId, null));
				
				if (jsonGame.getBoolean("bingo_has_been_called")) {
					
					Intent intent = new Intent(this, LBPsbPopup.class);
					intent.putExtra("type", CHECK_IN_POPUP);
					intent.putExtra("message",
						getString(R.string.game_screen_come_back_tomorrow_game_over_text_1)+" "+
						jsonGame.getString("start_date") +
						getString(R.string.game_screen_come_back_tomorrow_game_over_text_2)+" "+
						jsonGame.getString("time_of_next_ball_call")+" "+
						getString(R.string.game_screen_come_back_tomorrow_game_over_text_3)
					);
					intent.putExtra("ok_label", getString(R.string.game_screen_go_to_lobby_label));
					intent.putExtra("cancel_label", getString(R.string.game_screen_back_to_game_label));
					startActivityForResult(intent, CONTINUE_ACTIVITY_ID);
					
				} else {
					
					Intent intent = new Intent(this, LBPsbPopup.class);
					intent.putExtra("type", CHECK_IN_POPUP);
					intent.putExtra("message",
						getString(R.string.game_screen_come_back_tomorrow_text_1)+" "+
						jsonGame.getString("start_date")+" "+
						getString(R.string.game_screen_come_back_tomorrow_text_2)+
						jsonGame.getString("time_of_next_ball_call")+
						getString(R.string.game_screen_come_back_tomorrow_text_3)
					);
					intent.putExtra("ok_label", getString(R.string.game_screen_go_to_lobby_label));
					intent.putExtra("cancel_label", getString(R.string.game_screen_back_to_game_label));
					startActivityForResult(intent, CONTINUE_ACTIVITY_ID);
					
				}
				
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
			
			playButtonClickSound();
			KontagentHelper.button(TAG, "continue"); 
			animateFreeSpot();
		}
	}
	
	/**
	 * isLoading stays set until the payment activity's result reaches the default branch of
	 * onActivityResult.
	 */
	public void paymentClickHandler ( View v ) {
		if (!isLoading) {
			isLoading = true;

			playButtonClickSound();
			KontagentHelper.button(TAG, "payment"); 
			
			startPaymentActivity(null, PAYMENT_ACTIVITY_ID);
		}
	}
	
	/**
	 * Calls the superclass directly, so this override's spinner, free-spot animation and duplicate
	 * analytics event are skipped.
	 */
	public void backClickHandler ( View v ) {
		
		if (!isLoading) {
			isLoading = true;

			playButtonClickSound();
			KontagentHelper.button(TAG, "back"); 
			super.onBackPressed();
		}
	}
	 
	/**
	 * Reads the remaining time to the next ball call once, when created. Each tick subtracts the
	 * time elapsed since the "last_updated" stamp and writes hours, minutes and seconds into the
	 * countdown label.
	 */
	private class LLCountDownTimer extends CountDownTimer {
		
		private final Thread updateThread;
		private long milliToNextBall;
		
		public LLCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
			JSONObject jsonGame;
			
			try {
				jsonGame  = new JSONObject(userInfo.getString(m_gameId, null));
				
				// A missing key gives -1, so the display shows "00:00:00 " straight away.
				milliToNextBall = jsonGame.optLong("milliseconds_to_ball_call", -1);
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
			
			// Each tick calls this Runnable's run method directly, so it executes on the thread
			// that delivers ticks; the Thread object itself is never started.
			updateThread = new Thread(new Runnable() {
				@Override
				public void run() {
					
					// Milliseconds since the game data was last stored, measured on the
					// elapsedRealtime clock the stamp was saved on. A missing stamp counts as 0.
					long timePassed = SystemClock.elapsedRealtime() - userInfo.getLong(getString(R.string.last_updated), 0L);
					for (int i=0; i<1; i++) {
						// Splits the remaining time into fields. For 5,025,000 ms: hour 1, minute
						// 1,425,000 / 60,000 = 23 and second 45,000 / 1,000 = 45, shown as
						// "01:23:45 " in red because hour is below 2.
						final int hour = (int)(milliToNextBall - timePassed)/60/60/1000;
						final int minute = (int)((milliToNextBall - timePassed) % (60L*60L*1000L))/60000;
						final int second = (int)((milliToNextBall - timePassed) % (60L*1000L))/1000;

						final TextView textView = (TextView) findViewById(R.id.psb_next_ball_call);
						
						// Once the call time has passed, any negative field resets the label to
						// zeros in black.
						if ((hour < 0)||(minute < 0)||(second < 0)) {
							
							runOnUiThread(new Runnable() {
								public void run() {
									textView.setTextColor(getResources().getColor(R.color.black));
									textView.setText("00:00:00 ");
								}
							});
						}
						else {
							runOnUiThread(new Runnable() {
								public void run() {
	
									if (hour<2) {
										textView.setTextColor(getResources().getColor(R.color.red));
									}
	
									textView.setText(""+
										(hour<10?"0"+hour:hour)+":"+
										(minute<10?"0"+minute:minute)+":"+
										(second<10?"0"+second:second)+" "
									);
								}
							});
						}
						
					}
				}
			});
			updateThread.setDaemon(true);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
		   	// Skips the update after the timer field has been cleared.
		   	if (m_timer!=null) {
		   		updateThread.run();
		   	}
		}
	      
	   	@Override
	   	public void onFinish() {
      	
	   	}
	}
	
	/**
	 * Sends one cell's new daub state without a progress dialog. A "daub_updated" reply can carry
	 * earned XP and a level-up message, which raise the matching flags, show the XP animation or
	 * the level-up popup, and then refresh the account display.
	 */
	private class DaubTask extends LBApiTask {
		
		public DaubTask (int gameId, int cardId, String cellNumber, int daubState) {
			super(LBPsbGameScreen.this, "game/user/daub");
			m_apiRequest.setParameter("game_id", gameId);
			m_apiRequest.setParameter("card_id", cardId);
			m_apiRequest.setParameter("cell_id", cellNumber);
			m_apiRequest.setParameter("daub_boolean", daubState);
			m_showProgressDialog = false;
			LLLog.d(TAG, "DaubingTask constructor");
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json){
			
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				
				try {
					
					String dataType = json.getString("data_type");
					
					if (dataType.equals("daub_updated")) {
						LLLog.d(TAG, "daub_updated");
						//XP stuff
						if (json.getJSONObject("data").has("xp_earned")){
							int xp_earned = json.getJSONObject("data").getInt("xp_earned");
							if (xp_earned > 0){
								userInfoEditor.putInt("xp_delta", 1);
								userInfoEditor.commit();
								performXPAnimation(xp_earned);
							}
						}
						//Levelup stuff
						if (json.getJSONObject("data").has("levelup_msg") && json.getJSONObject("data").getString("levelup_msg").length() > 0){
							userInfoEditor.putInt("level_delta", 1);
							userInfoEditor.commit();
							// Reaching level 5 is reported to the Fiksu tracker as a registration
							// event.
							if(json.getJSONObject("account_info").getInt("level") == 5){
								FiksuTrackingManager.uploadRegistrationEvent(LBPsbGameScreen.this, "");
							}
							Intent intentLevelup = new Intent(LBPsbGameScreen.this, LBLevelupPopup.class);
							intentLevelup.putExtra("header", getString(R.string.levelup_header));
							intentLevelup.putExtra("message", json.getJSONObject("data").getString("levelup_msg"));
							intentLevelup.putExtra("ok_label", getString(R.string.levelup_accept_label));
							intentLevelup.putExtra("levelup_coin_bonus", json.getJSONObject("data").getString("levelup_coin_bonus"));
							startActivityForResult(intentLevelup, LEVELUP_POPUP_ID);
						}
						updateAccountInfo();
					} else if (dataType.equals("daub_not_updated")) {
						LLLog.d(TAG, "daub_not_updated");
					}
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
			}
		}
	}
	
	/**
	 * Sends the auto-daub setting with a progress dialog and holds isLoading while it runs. For
	 * every reply type it handles, the main thread redraws the screen from the saved game data.
	 */
	private class AutoDaubTask extends LBApiTask {
		
		public AutoDaubTask (int autoDaub, int inGame) {
			super(LBPsbGameScreen.this, "user/settings/autodaub");
			m_apiRequest.setParameter("autodaub_setting", autoDaub);
			m_apiRequest.setParameter("in_game", inGame);
			m_apiRequest.setParameter("game_id", m_gameId.split("_")[2]);
			m_showProgressDialog = true;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Only an "autodaub_updated_on" reply carries new game data. It is saved here in the
			// background, before processSuccessOnMainThread, so that the redraw there already sees
			// the server's daubs.
			JSONObject result = super.doInBackground(params);
			if (result != null){
				try {
					boolean hasError = result.has("error");
					if (!hasError){
						if (result.getString("data_type").equals("autodaub_updated_on")){
			 				JSONObject jsonData = result.getJSONObject("data");
			 				userInfoEditor.putString("game_id_" + jsonData.getInt("game_id"), jsonData.toString());
			 				userInfoEditor.commit();
			 			}
					}
				} catch (Exception e) {
					LLLog.e(TAG, e);
				}
			}
			return result;
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json){
			
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				
				try {
					
					String dataType = json.getString("data_type");
					
					if (dataType.equals("autodaub_updated")) {
						LLLog.d(TAG, "autodaub_updated");
						
						// No new game data arrives for this type, so the redraw uses what was
						// already saved.
						updateGameScreen(userInfo.getInt("current_card_number", 0));
					}
					else if (dataType.equals("autodaub_updated_on")) {
						LLLog.d(TAG, "autodaub updated on ");
						
						updateGameScreen(userInfo.getInt("current_card_number", 0));
						
						//XP stuff
						if (json.getJSONObject("data").has("xp_earned")){
							int xp_earned = json.getJSONObject("data").getInt("xp_earned");
							if (xp_earned > 0){
								userInfoEditor.putInt("xp_delta", 1);
								userInfoEditor.commit();
								performXPAnimation(xp_earned);
							}
						}
						//Levelup stuff
						if (json.getJSONObject("data").has("levelup_msg") && json.getJSONObject("data").getString("levelup_msg").length() > 0){
							userInfoEditor.putInt("level_delta", 1);
							userInfoEditor.commit();
							if(json.getJSONObject("account_info").getInt("level") == 5){
								FiksuTrackingManager.uploadRegistrationEvent(LBPsbGameScreen.this, "");
							}
							Intent intentLevelup = new Intent(LBPsbGameScreen.this, LBLevelupPopup.class);
							intentLevelup.putExtra("header", getString(R.string.levelup_header));
							intentLevelup.putExtra("message", json.getJSONObject("data").getString("levelup_msg"));
							intentLevelup.putExtra("ok_label", getString(R.string.levelup_accept_label));
							intentLevelup.putExtra("levelup_coin_bonus", json.getJSONObject("data").getString("levelup_coin_bonus"));
							startActivityForResult(intentLevelup, LEVELUP_POPUP_ID);
						}
					} else if (dataType.equals("autodaub_updated_game_over")) {
						LLLog.d(TAG, "autodaub updated game over");
						
						updateGameScreen(userInfo.getInt("current_card_number", 0));
					}
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
				
				// Cleared only while the screen is alive; a destroyed screen skips the whole
				// update.
				isLoading = false;
			}
			
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			super.processErrorOnMainThread(errorJSON);
			
			isLoading = false;
		}
	}
	
   	
    /**
     * Runs one backend request. params[0] is the JSON body and params[1] the path; any other
     * argument count returns null. In the background it saves account and game data from the reply
     * to preferences, and onPostExecute then redraws and opens popups according to "data_type".
     */
    private class BackendHandler extends AsyncTask<String,Integer,String>{
    	
    	@Override
		protected String doInBackground(String... params) {
    		try {
    			LLLog.d(TAG, "BackendHandler:doInBackground");
			
    			if(params.length == 2) {
    				String jsonString = params[0];
    				String path = params[1];
    				
    				// Posts the body to the backend URL with the access key; a null reply falls
    				// through to the null return and the generic error toast.
    				String s = llBackend.sendToBackend( 
    	                    LBPsbGameScreen.this,
    	                    Consts.getBackendURL(), 
    	                    Consts.getAccessKey(), 
    	                    jsonString,
    	                    path);
    				if (s != null) {
						try {
							LLLog.d(TAG, "BackendHandler:doInBackground:result: "+s);
					        JSONObject json = new JSONObject(s);
					        
				            // Only a reply with "data_type" and no "error" changes stored data;
				            // other replies are passed on unchanged.
				            if (!json.has("error") && json.has("data_type"))       // errors are reported to the user in onPostExecute
					        {
					        	// Keep track how many coins changed
							    JSONObject oldJsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
							    JSONObject newJsonAccount = json.getJSONObject("account_info");
							    // Compares stored and returned coins to set the change flag: 500
							    // before and 650 after gives 1, the reverse gives -1, equal
							    // amounts or no stored account give 0. updateAccountInfo consumes
							    // the flag later.
							    int coins_delta = 0;
							    if ((oldJsonAccount!=null)&&(oldJsonAccount.length() > 0)) {
							    	if (oldJsonAccount.getInt("coins") < newJsonAccount.getInt("coins")) {
							    		coins_delta = 1;
								    }
								    else
								    	if (oldJsonAccount.getInt("coins") > newJsonAccount.getInt("coins")) {
								    		coins_delta = -1;
									    }
							    }
							    userInfoEditor.putInt("coins_delta", coins_delta);
							    
							    // Store current account information
					            userInfoEditor.putString("account_info", newJsonAccount.toString());
					            
					            String dataType = json.getString("data_type");
					            
						        // A check-in stores the returned game and also updates
						        // "number_days_not_checked_in" on the matching entry of
						        // "games_info", which is matched by the id taken from
						        // "game_selected".
						        if (dataType.equals("user_checked_in"))
						        {	            
				                	JSONObject jsonData = json.getJSONObject("data");
				                	userInfoEditor.putString("game_id_"+jsonData.getInt("game_id"),  jsonData.toString());
				                	
				                	// update number_days_not_checked_in for this game in the games_info array
				        			String[] gameIdString = userInfo.getString(getString(R.string.game_selected), null).split("_");
				                	JSONArray jsonGames = new JSONArray(userInfo.getString("games_info", "[]"));
				                	for ( int i = 0; i < jsonGames.length(); i++) {
				                		if (jsonGames.getJSONObject(i).getInt("game_id") == Integer.parseInt(gameIdString[2])) {
				                			jsonGames.getJSONObject(i).put("number_days_not_checked_in", jsonData.getInt("number_days_not_checked_in"));
				                			userInfoEditor.putString("games_info", jsonGames.toString());
				                		}
				                	}
						        }
						        else if (dataType.equals("bingo_verified") || dataType.equals("card_bought")) {
				                	JSONObject jsonData = json.getJSONObject("data");
				                	userInfoEditor.putString("game_id_"+jsonData.getInt("game_id"),  jsonData.toString());
				                }
						        
								// One commit saves the account, the change flag and any game data
								// together before the main thread redraws.
								userInfoEditor.commit();
					        }
					        	
							return s;
						} catch (JSONException e) {
							LLLog.e(TAG,e);
							// Text that is not valid JSON is still returned, and onPostExecute's
							// own parse then fails and logs it.
							return s;
						}
    				}
    			}
    		} catch (Exception e) {
    			LLLog.e(TAG, e);
    		}
    		
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(String result){
    		super.onPostExecute(result);
    		
    		try {
	    		LLLog.d(TAG, "BackendHandler:onPostExecute");
	    		
	    		// The spinner shown in onPreExecute is hidden whatever the outcome.
	    		findViewById(R.id.game_screen_spinner).setVisibility(View.GONE);
	    		if (result != null){
	    			try {
	    				JSONObject json = new JSONObject(result);
	    				
	    				// A required upgrade takes precedence over every other reply type. Its
	    				// result returns as FORCE_UPGRADE_POPUP_ID, where declining closes the
	    				// screen.
	    				if (json.has("force_upgrade")) {
	    					LLLog.d(TAG, "force_upgrade");
	    					
	    					userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
	    					userInfoEditor.commit();
	    					
	    					Intent intent = new Intent(LBPsbGameScreen.this, LBUpgradePopup.class);
	    					intent.putExtra("message", json.getString("force_upgrade"));
	    					intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
	    					intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
	    					intent.putExtra("image_url", json.getString("upgrade_image_url"));
	    					startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
	    				}
	    				else {
	    					if (!json.has("error") && json.has("data_type"))
					        {
		    					String dataType = json.getString("data_type");
		    					
		    					if (dataType.equals("user_checked_in")) {
		    						LLLog.d(TAG, "user checked in");
		    						
		    						playSound(checkinSuccessSound);
		    						
		    						// Redraws from the game JSON saved in doInBackground, keeping
		    						// the card that was shown.
		    						updateGameScreen(userInfo.getInt("current_card_number", 0));
		    						
		    						if (!json.getString("message").equals("")) 
		    							toast(json.getString("message"));
		    						// Deal with XP achievement
		    						if (json.getJSONObject("data").has("xp_earned")){
		    							int xp_earned = json.getJSONObject("data").getInt("xp_earned");
		    							if (xp_earned > 0){
		    								userInfoEditor.putInt("xp_delta", 1);
		    								userInfoEditor.commit();
		    								performXPAnimation(xp_earned);
		    							}
		    						}
		    						
		    						UserInfo.getSharedInstance().setHasPlayedPsbGame(true);
		    						
		    						if (m_sessionMEnabled) {
					    				boolean hasPlayedLab = UserInfo.getSharedInstance().getHasPlayedLabGame();
					    				boolean hasPlayedInstant = UserInfo.getSharedInstance().getHasPlayedInstantGame();
		
					    				if (hasPlayedLab && hasPlayedInstant) {
					    					sm.logAction("play_all_three_games");
					    				} else {
					    					sm.logAction("check_in_psb");
					    				}
		    						}
		    						
		    						// Interstitial, static or SessionM ads are considered only
		    						// after a successful check-in.
		    						if (psbAdEnabled) {
		    							handleAdLogic();
		    						}
		    						
		    						//Levelup stuff
		    						if (json.getJSONObject("data").has("levelup_msg") && json.getJSONObject("data").getString("levelup_msg").length() > 0){
		    							userInfoEditor.putInt("level_delta", 1);
		    							userInfoEditor.commit();
		    							if(json.getJSONObject("account_info").getInt("level") == 5){
		    								FiksuTrackingManager.uploadRegistrationEvent(LBPsbGameScreen.this, "");
		    							}
		    							// Only levels 10, 25 and 50 are logged as SessionM
		    							// actions.
		    							if (m_sessionMEnabled) {
		    								JSONObject acct = json.optJSONObject("account_info");
		    								if (acct != null && acct.getInt("level") == 10) {
		    									sm.logAction("reach_level_ten");
		    								}
		    								else if (acct != null && acct.getInt("level") == 25) { 
		    									sm.logAction("reach_level_25");
		    								}
		    								else if ( acct != null && acct.getInt("level") == 50) {
		    									sm.logAction("reach_level_50");
		    								}
		    							}
		    							
		    							Intent intentLevelup = new Intent(LBPsbGameScreen.this, LBLevelupPopup.class);
		    							intentLevelup.putExtra("header", getString(R.string.levelup_header));
		    							intentLevelup.putExtra("message", json.getJSONObject("data").getString("levelup_msg"));
		    							intentLevelup.putExtra("levelup_coin_bonus", json.getJSONObject("data").getString("levelup_coin_bonus"));
		    							intentLevelup.putExtra("ok_label", getString(R.string.levelup_accept_label));
		    							startActivityForResult(intentLevelup, LEVELUP_POPUP_ID);
		    						}
		    					}
		    					else if (dataType.equals("invalid_checkin_user_needs_to_pay")) {
		    						LLLog.d(TAG, "user needs mulligans");
		    						
		    						if (!json.getString("message").equals("")) {
		    							Intent intent = new Intent(LBPsbGameScreen.this, LBConfirmPopup.class);
										intent.putExtra("header", getString(R.string.game_screen_exchange_cards_header));
										intent.putExtra("message", json.getString("message"));
										intent.putExtra("ok_label", getString(R.string.game_screen_checkin_label));
		    							startActivityForResult(intent, PAY_FOR_MISSED_DAYS_ACTIVTY_ID);
		    							
		    							playSound(failSound);
		    						}
		    					}
		    					else if (dataType.equals("invalid_checkin_not_enough_coins_to_pay_for_missed_days")) {
		    						LLLog.d(TAG, "User doesnt have enough coins to cover missed days");
		    						String message = null;
		    						String kontagentType = null;
		    						
		    						if (!json.getString("message").equals("")) {
		    							String header = getString(R.string.game_get_more_luckycoins_header); // switches
		    							boolean useAltLayout = false;
		    							// Picks the popup wording at random from [0, 100) in five
		    							// equal bands. At 80 or above the server's message is
		    							// used, and below 20 the fourth alternative; for example
		    							// 47.3 gives the "oh_no" text. The two lowest bands use
		    							// the alternate popup layout and their own headers.
		    							double num = Math.random()*100;
		    							Intent intent = null;
		    							if (num >= 80 ) {
		    				    			message = json.getString("message"); // will return default message
		    				    			kontagentType = "default";
		    				    		}
		    				    		else if (num >= 60 ) {
		    				    			message = getString(R.string.kontagent_out_of_coins_body_1); // will return message from the strings.xml file
		    				    			kontagentType = "sorry";
		    				    		}
		    				    		else if (num >= 40 ) {
		    				    			message = getString(R.string.kontagent_out_of_coins_body_2); // will return message from the strings.xml file
		    				    			kontagentType = "oh_no";
		    				    		}
		    				    		else if (num >= 20) {
		    				    			message = getString(R.string.kontagent_out_of_coins_body_3); // will return message from the strings.xml file
		    				    			header = getString(R.string.kontagent_out_of_coins_header_3);
		    				    			useAltLayout = true;
		    				    			kontagentType = "woman";
		    				    		}
		    				    		else { 
		    				    			message = getString(R.string.kontagent_out_of_coins_body_4); // will return message from the strings.xml file
		    				    			header = getString(R.string.kontagent_out_of_coins_header_4);
		    				    			useAltLayout = true;
		    				    			kontagentType = "gun_dog";
		    				    		}
		    				    		
		    				    		if (useAltLayout) {
		    				    			intent = new Intent(LBPsbGameScreen.this, LBConfirmAltPopup.class);
		    				    		} else {
		    				    			intent = new Intent(LBPsbGameScreen.this, LBConfirmPopup.class);
		    				    		}
		    							
		    							intent.putExtra("kontagent_type", kontagentType);
										intent.putExtra("header", header);
										intent.putExtra("message", message);
										intent.putExtra("ok_label", getString(R.string.game_screen_get_coins_label));
										// The result is handled under the same code as a failed
										// card purchase: OK starts a coin purchase and a decline
										// may offer the video.
										startActivityForResult(intent, BUY_COINS_FOR_CHECKIN_ACTIVITY_ID);
		    							
		    							playSound(failSound);
		    						}
		    					}
		    					else if (dataType.equals("invalid_checkin_game_already_over")) {
		    						LLLog.d(TAG, "Invalid checkin, game already over.");
		    						// pass down the message
		    						if (!json.getString("message").equals("")) 
		    							toast(json.getString("message"));
		    						playSound(failSound);
		    					}
		    					else if (dataType.equals("invalid_bingo_game_over")) {
		    						LLLog.d(TAG, "invalid bingo, game already over");
		    						if (!json.getString("message").equals("")) 
		    							toast(json.getString("message"));
		    						playSound(failSound);
		    					}
		    					else if (dataType.equals("bingo_already_verified")) {
		    						LLLog.d(TAG, "bingo already verified");
		    						if (!json.getString("message").equals(""))
		    							toast(json.getString("message"));
		    					}
		    					else if (dataType.equals("bingo_verified")) {
		    						LLLog.d(TAG, "bingo verified");
		    						
		    						// Set before the redraw so that updateCard does not open a
		    						// second you-won popup; this branch opens its own, with the
		    						// server message and the coins won.
		    						recentBingo = true;
		    						
		    						updateGameScreen(userInfo.getInt("current_card_number", 0));
		    						
		    						if (!json.getString("message").equals("")){
		    							Intent intent = new Intent(LBPsbGameScreen.this, LBPsbPopup.class);
		    							intent.putExtra("type", YOU_WON_POPUP);
										intent.putExtra("message", json.getString("message"));
										intent.putExtra("coins_won", json.getInt("coins_won"));
										intent.putExtra("cancel_label", getString(R.string.game_screen_back_to_game_label));
										intent.putExtra("ok_label", getString(R.string.game_screen_go_to_lobby_label));
		    							startActivityForResult(intent, SUCCESSFUL_BINGO_ACTIVITY_ID); 
		    						}
		    						
		    						playSound(bingoSuccessSound);
		    					}
		    					else if (dataType.equals("invalid_bingo_not_a_bingo")) {
		    						LLLog.d(TAG, "invalid bingo, not a bingo");
		    						if (!json.getString("message").equals(""))
		    							toast(json.getString("message"));
		    						
		    						playSound(failSound);
		    					}
		    					else if (dataType.equals("invalid_bingo_card_used_as_payment")) {
		    						LLLog.d(TAG, "invalid bingo, card used as payment");
		    						if (!json.getString("message").equals(""))
		    							toast(json.getString("message"));
		    						
		    						playSound(failSound);
		    					}
		    					else if (dataType.equals("friend_invited")) {
		    						LLLog.d(TAG, "friend invited");
		    						
		    						updateGameScreen(userInfo.getInt("current_card_number", 0));
		    						
		    						if (!json.getString("message").equals("")){
		    							toast(json.getString("message"));
		    						}
		    					}
		    					else if (dataType.equals("email_already_invited")) {
		    						LLLog.d(TAG, "Invalid invite, email already invited");
		    						
		    						if (!json.getString("message").equals("")){
		    							toast(json.getString("message"));
		    						}
		    					}
		    					else if (dataType.equals("email_already_known")) {
		    						LLLog.d(TAG, "invalid email, email already known");
		    						
		    						if (!json.getString("message").equals(""))
		    							toast(json.getString("message"));
		    					}
		    					else if (dataType.equals("only_one_invite_per_day")) {
		    						LLLog.d(TAG, "only one invite per day");
		    						
		    						if (!json.getString("message").equals(""))
		    							toast(json.getString("message"));
		    					}
		    					else if (dataType.equals("cant_invite_invalid_email")) {
		    						LLLog.d(TAG, "cant invite invalid email");
		    						
		    						if (!json.getString("message").equals(""))
		    							toast(json.getString("message"));
		    					}
		    					else if (dataType.equals("card_bought")) {
		    						LLLog.d(TAG, "card bought");
		    						
		    						// A bought card redraws from the first card, whichever card
		    						// was shown before.
		    						updateGameScreen(0);
		    						
		    						if (!json.getString("message").equals(""))
		    							toast(json.getString("message"));
		    						
		    						//XP stuff
		    						if (json.getJSONObject("data").has("xp_earned")){
		    							int xp_earned = json.getJSONObject("data").getInt("xp_earned");
		    							if (xp_earned > 0){
		    								userInfoEditor.putInt("xp_delta", 1);
		    								userInfoEditor.commit();
		    								performXPAnimation(xp_earned);
		    							}
		    						}
		    						//Levelup stuff
		    						if (json.getJSONObject("data").has("levelup_msg") && json.getJSONObject("data").getString("levelup_msg").length() > 0){
		    							userInfoEditor.putInt("level_delta", 1);
		    							userInfoEditor.commit();
		    							if(json.getJSONObject("account_info").getInt("level") == 5){
		    								FiksuTrackingManager.uploadRegistrationEvent(LBPsbGameScreen.this, "");
		    							}
		    							Intent intentLevelup = new Intent(LBPsbGameScreen.this, LBLevelupPopup.class);
		    							intentLevelup.putExtra("header", getString(R.string.levelup_header));
		    							intentLevelup.putExtra("message", json.getJSONObject("data").getString("levelup_msg"));
		    							intentLevelup.putExtra("ok_label", getString(R.string.levelup_accept_label));
		    							intentLevelup.putExtra("levelup_coin_bonus", json.getJSONObject("data").getString("levelup_coin_bonus"));
		    							startActivityForResult(intentLevelup, LEVELUP_POPUP_ID);
		    						}
		    					}
		    					else if (dataType.equals("cant_buy_card_game_already_over")) {
		    						LLLog.d(TAG, "cant buy game already over");
		    						
		    						if (!json.getString("message").equals(""))
		    							toast(json.getString("message"));
		    					}
		    					else if (dataType.equals("cant_buy_card_not_enough_coins")) {
		    						LLLog.d(TAG, "cant buy not enough coins");
		    						
		    						String message = null;
		    						String kontagentType = null;
		    						String header = getString(R.string.game_get_more_luckycoins_header); // switches
		    						boolean useAltLayout = false;
		    						double num = Math.random()*100;
		    						Intent intent = null;
		    						if (num >= 80 ) {
			    		    			message = json.getString("message"); // will return default message
			    		    			kontagentType = "default";
			    		    		}
			    		    		else if (num >= 60 ) {
			    		    			message = getString(R.string.kontagent_out_of_coins_body_1); // will return message from the strings.xml file
			    		    			kontagentType = "sorry";
			    		    		}
			    		    		else if (num >= 40 ) {
			    		    			message = getString(R.string.kontagent_out_of_coins_body_2); // will return message from the strings.xml file
			    		    			kontagentType = "oh_no";
			    		    		}
			    		    		else if (num >= 20) {
			    		    			message = getString(R.string.kontagent_out_of_coins_body_3); // will return message from the strings.xml file
			    		    			header = getString(R.string.kontagent_out_of_coins_header_3);
			    		    			useAltLayout = true;
			    		    			kontagentType = "woman";
			    		    		}
			    		    		else { 
			    		    			message = getString(R.string.kontagent_out_of_coins_body_4); // will return message from the strings.xml file
			    		    			header = getString(R.string.kontagent_out_of_coins_header_4);
			    		    			useAltLayout = true;
			    		    			kontagentType = "gun_dog";
			    		    		}
			    		    		
			    		    		if (useAltLayout) {
			    		    			intent = new Intent(LBPsbGameScreen.this, LBConfirmAltPopup.class);
			    		    		} else {
			    		    			intent = new Intent(LBPsbGameScreen.this, LBConfirmPopup.class);
			    		    		}
		    						
		    						intent.putExtra("kontagent_type", kontagentType);
									intent.putExtra("header", header);
									intent.putExtra("message", message);
									intent.putExtra("ok_label", getString(R.string.game_screen_get_coins_label));
									startActivityForResult(intent, BUY_COINS_FOR_CHECKIN_ACTIVITY_ID);
		    						
		    						playSound(failSound);
		    					}
		    					
		    					// Reached for every non-error reply, so any flags raised above are
		    					// shown.
		    					updateAccountInfo();
	    					}
				            else {
				            	// Shows the server's error message when present, and a general
				            	// message otherwise.
				            	LLLog.d(TAG, "error");
				            	//generic error
				            	if ((json.has("error")) && (json.getJSONObject("error").has("error_message"))) {
				            		toast(json.getJSONObject("error").getString("error_message"));
				            	} else {
				            		toast(getString(R.string.GENERAL_ERROR_MESSAGE));
				            	}
				            }
	    				}
	    			} catch (JSONException e) {
	    				LLLog.e(TAG, e);
	    			}
	    		}
	    		else {
	    			toast(getString(R.string.GENERAL_ERROR_MESSAGE));
	    		}
	    		
    			// Reached after any reply or a null result, so the screen accepts input again and
    			// this task leaves the list that onDestroy cancels.
    			isLoading = false;
		        handlerList.remove(this);
    		} catch (Exception e) {
    			LLLog.e(TAG, e);
    		}
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		try {
	    		LLLog.d(TAG, "BackendHandler:onPreExecute");
	    		
	    		// Runs on the main thread before the request starts, so the spinner and the
	    		// isLoading guard are in place before any reply can arrive.
	    		findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
	    		isLoading = true;
	    		handlerList.add(this);
    		} catch (Exception e) {
    			LLLog.e(TAG, e);
    		}
    	}
    }

	
	/**
	 * Builds the incentive-video offer each time DIALOG_POPUP_ID is shown, with the coin reward
	 * from the dashboard. It shows the dialog itself and returns the superclass result. Cancel and
	 * dismiss both remove the dialog, so the next showDialog builds it again with current text.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		m_dialog = new Dialog(this,R.style.MyFloatingWindow);
		m_dialog.setContentView(R.layout.watch_video_dialog_view);
		
		int coinsAwarded = Dashboard.getSharedInstance().getInt("video_insufficient_coins_awarded");
		
		String msg = getString(R.string.incentive_video_body, coinsAwarded);
		final TextView cancel = (TextView)m_dialog.findViewById(R.id.cancel_btn);
		final TextView ok = (TextView)m_dialog.findViewById(R.id.ok_btn);
		final TextView bodyText = (TextView)m_dialog.findViewById(R.id.body_text);
		bodyText.setText(msg);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playButtonClickSound();
				m_dialog.cancel();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playButtonClickSound();
				m_dialog.cancel();
				// Availability is checked again at tap time, because the video may have become
				// unavailable while the dialog was open.
				if (VunglePub.isVideoAvailable()) {
					VunglePub.displayIncentivizedAdvert(true);
					KontagentHelper.adShown("vungle", "video");
				}
				else {
					toast("We're sorry. That video is not available at this time. Please try again later");
					KontagentHelper.adFailed("vungle", "video");
				}
			}
		});
		
		m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			removeDialog(DIALOG_POPUP_ID);
    		}
    	});
    	
    	m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		public void onDismiss(DialogInterface dialog) {
    			removeDialog(DIALOG_POPUP_ID);
    		}
    	});
		
		
		m_dialog.show();
	    return super.onCreateDialog(id);
	}

	
	private class VunglePubEventListener implements VunglePub.EventListener{
	    @Override
	    public void onVungleAdEnd() {
	        LLLog.d(TAG, "onVungleAdEnd");
	    }

	    @Override
	    public void onVungleAdStart() {
	        LLLog.d(TAG, "onVungleAdStart");
	    }
	    
	    /**
	     * A view that reaches the full length requests the reward through WatchVideoRewardTask; a
	     * shorter view only shows a toast. Either way the offer is switched off for this process,
	     * and the current time is saved as the start of the next interval checked by
	     * hasBeenGreaterThan24Hours.
	     */
	    @Override
	    public void onVungleView(final double watched, final double length) {
	        LLLog.d(TAG, "onVungleView -- watched = " + watched + ", length = " + length);
	        
	        
	        // The SDK callback may arrive off the main thread, so the toast and the task start are
	        // posted to the UI thread.
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	if (watched >= length) {
				        new WatchVideoRewardTask(1).execute();
				        KontagentHelper.adVideoCompleted("vungle");
	            	} else {
	            		toast("You must watch the entire video to earn your LuckyCoins.");
	            		KontagentHelper.adVideoNotCompleted("vungle");

	            	}
	            }
	        });

	    	m_videoIncentiveAdEnabled = false; // stop displaying this ad now
	        UserInfo.getSharedInstance().setCurrentTimeInMillis(System.currentTimeMillis());
	    }
	}

	/**
	 * Reports a watched video to the user-management service with its own URL and access key. A
	 * "success" reply refreshes the account display; any other reply or an error clears isLoading
	 * so the player can leave the screen.
	 */
	private class WatchVideoRewardTask extends LBApiTask {
		
		public WatchVideoRewardTask(int videoWatched) {
			super(LBPsbGameScreen.this, "user/video_incentive/insufficient_coins", Consts.getUserMgmtUrl(), Consts.getUmAccessKey());
			m_apiRequest.setParameter("video_watched", videoWatched);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json){
			
			try {
				if (!m_destroyed) {
					super.processSuccessOnMainThread(json);
					
						String dataType = json.getString("data_type");
						if (dataType.equals("success")) {
							// The account display is refreshed from stored preferences.
							updateAccountInfo();
						} else {
							isLoading = false; // if no coins awarded, let player press back
						}
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
				isLoading = false; // if exception occurred, let player press back
			}
			
		}
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				isLoading = false; // if error occurred, let player press back
			}
		}
	}

}
