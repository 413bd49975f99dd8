package com.obdenia.luckybingo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aarki.AarkiContact;
import com.aarki.AarkiOfferActivity;
import com.google.android.gcm.GCMRegistrar;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.InviteContactsActivity;
import com.obdenia.account.InviteFriendsActivity;
import com.obdenia.luckybingo.gift.GiftInboxActivity;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.luckybingo.gift.SendGiftActivity;
import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.luckybingo.market.LBAmazonAccountPopup;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.luckybingo.utils.ObdeNiaBackendHandler;
import com.obdenia.network.ApiTask;
import com.obdenia.ui.AlphaTextView;
import com.obdenia.ui.LBAdPopup;
import com.obdenia.ui.LBFragmentInstant;
import com.obdenia.ui.LBFragmentLive;
import com.obdenia.ui.LBFragmentPsb;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyFragment;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubConversionTracker;
import com.sessionm.api.ActivityListener;
import com.sessionm.api.PortalButton;
import com.sessionm.api.SessionM;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getRootViewId, playButtonClickSound, playSound, startPaymentActivity, updateLevelText and
 * m_killApp are not declared here and are inherited.
 */
public class LBMainScreen extends LuckyFragment implements 
																			LBFragmentPsb.PsbFragmentListener, 
																			LBFragmentLive.LabFragmentListener, 
																			LBFragmentInstant.IbFragmentListener 
{

	private static final String TAG="LBMainScreen";

	/**
	 * True while a queued popup is on screen; activityManager does nothing while it is set. It is
	 * static, so every instance of this screen sees the same value, and onStop clears it.
	 */
	private static boolean m_activityCurrentlyDisplayed=false;
	//Request codes
	private static final int STARTUP_SEND_GIFT_ACTIVITY_ID=7934;
	/**
	 * Each code must be distinct because onActivityResult and activityManager switch on them and
	 * Java rejects duplicate case labels; the STARTUP_ gift codes are separate from the button
	 * gift codes but share the same result handling.
	 */
	private static final int STARTUP_GIFT_INBOX_ACTIVITY_ID=7935;
	private static final int SEND_GIFT_ACTIVITY_ID=7936;
	private static final int GIFT_INBOX_ACTIVITY_ID=7937;
	private static final int FACEBOOK_INCENTIVE_ACTIVITY=7938;
	private static final int INVITE_FACEBOOK_FRIENDS_ACTIVITY=7939;
	private static final int PAYMENT_ACTIVITY_ID=7940;
	private static final int SETTINGS_POPUP_ID=7929;
	private static final int FORCE_UPGRADE_POPUP_ID=7928;
	private static final int CONFIRM_LOGOUT_ACTIVITY_ID=7927;
	private static final int CHECKIN_GAMES_ACTIVITY_ID=7923;
	private static final int LIVE_GAMES_ACTIVITY_ID=7924;
	private static final int SCRATCH_TICKET_ACTIVITY_ID=7925;
	private static final int INSTANT_GAMES_ACTIVITY_ID=7931;
	private static final int RATE_THIS_GAME_ACTIVITY_ID=7932;
	private static final int NEVER_PROMPT_TO_RATE_AGAIN=7933;
	private static final int PROMPT_EXIT_ACTIVITY_ID=7942;
	private static final int CURRENCY_SALE_ACTIVITY_ID=7944;
	private static final int NEW_PLAYER_OFFER_ACTIVITY_ID=7949;
	private static final int SESSION_M_IMPRESSION_ID=7950;
	private static final int INCENTIVE_ASL_ACTIVITY_ID=7951;
	private static final int MOPUB_DAILY_BONUS_AD_ID=7952;
	private static final int MOPUB_ON_RESUME_AD_ID=7953;
	private static final int TUTORIAL_ACTIVITY_ID=7954;
	private static final int GENERIC_SPLASH_POPUP_ID=7955;
	private static final int GENERIC_BONUS_POPUP_ID=7956;
	private static final int INVITE_CONTACTS_ACTIVITY=7957;
	private static final int EXTRA_DAILY_BONUS_ACTIVITY_ID=7948;

	/**
	 * Used only by BackendHandler.doInBackground to send lobby requests; it is nulled in
	 * onDestroy, after the running tasks have been cancelled.
	 */
	private ObdeNiaBackendHandler llBackend;

	/**
	 * True until updateMainScreen first completes its JSON parsing, so the resume ad, ASL
	 * incentive and SessionM entries are queued only on the first build of the screen.
	 */
	private boolean isFirstAppearance;

	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	/**
	 * Default shared preferences; one editor is kept and reused by every method, each of which
	 * commits after its own group of writes.
	 */
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	/**
	 * Busy flag: set before a request or child screen starts and cleared by the matching result,
	 * by activityManager when the queue is empty, or by error paths. While it is true, game
	 * callbacks and button handlers return without doing anything.
	 */
	private boolean isLoading;

	/**
	 * Backend tasks in flight; each BackendHandler adds itself in onPreExecute and removes itself
	 * in onPostExecute, and onDestroy cancels whatever is left.
	 */
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	/**
	 * Views that have an animation running; onDestroy calls clearAnimation on each entry. The coin
	 * text view is added once per animation, so it can appear more than once.
	 */
	private ArrayList<View> animatedViewList;
	/**
	 * Set when the tutorial result comes back and reset in onCreate; while true, the
	 * scratch-ticket result queues neither the daily-bonus ad nor the rating prompt.
	 */
	private static boolean m_returnedFromTutorial;
	/**
	 * Read from the dashboard key "sessionm" in onCreate; sm and m_handler are only created when
	 * it is true, so every use of them is guarded by this flag.
	 */
	private static boolean m_sessionMEnabled;
	
	/**
	 * Loaded lazily on the first coin change and then reused by updateAccountInfo.
	 */
	Animation valueDecreaseAnimation;
	Animation valueIncreaseAnimation;
	
	//SessionM
	public SessionM sm;
	/**
	 * Only assigned when SessionM is enabled; onStop sets it back to null.
	 */
	public ActivityListener sm_listener;
	/**
	 * Created only when SessionM is enabled; handleSessionM posts its delayed presentation through
	 * it.
	 */
	private Handler m_handler;
	
	/**
	 * Carousel position labels ("left", "center", "right") sent with the game-selected event; the
	 * pager adapter constructor rewrites all three each time a new adapter is built.
	 */
	private String m_psbKontagent="";
	private String m_liveKontagent="";
	private String m_ibKontagent="";

	/**
	 * Builds the three carousel pages in one of three random orders and stores which position each
	 * game took in the outer Kontagent fields, so the analytics label matches what the user saw.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private final long m_psbBallCall;
		private final String m_numUsers;
		private final String m_instantWinner;
		private final double m_randomNum;
		
		public ScreenSlidePagerAdapter(FragmentManager fm, long nextBallCall, String numUsers, String instantWinner) {
			super(fm);
			m_psbBallCall = nextBallCall;
			m_numUsers=numUsers;
			m_instantWinner=instantWinner;
			// A value in [0, 100): 66 or more gives one order (about 34% of the time), 33 up to 66
			// a second, and below 33 the third.
			m_randomNum = 100*Math.random();
			
			// The labels follow page positions 0, 1 and 2 as left, center and right. For example,
			// with 70 the order is Instant, Live, Psb, so Psb is "right", Live "center" and
			// Instant "left", matching getItem below.
			if(m_randomNum>=66)
			{
				m_psbKontagent="right";
				m_liveKontagent="center";
				m_ibKontagent="left";
			}
			else if(m_randomNum>=33)
			{
				m_psbKontagent="center";
				m_liveKontagent="left";
				m_ibKontagent="right";
			}
			else
			{
				m_psbKontagent="left";
				m_liveKontagent="right";
				m_ibKontagent="center";
			}
			
		}

		/**
		 * Uses the same thresholds on m_randomNum as the constructor, so the page order and the
		 * labels always agree. getCount returns 3, so the pager only asks for positions 0 to 2 and
		 * the final null is never reached.
		 */
		@Override
		public Fragment getItem(int position) {
			if(m_randomNum>=66)
			{
				switch(position) {
					case 0: return LBFragmentInstant.create(m_instantWinner);
					case 1: return LBFragmentLive.create(m_numUsers);
					case 2: return LBFragmentPsb.create(m_psbBallCall);
				}
			}
			else if(m_randomNum>=33)
			{
				switch(position) {
					case 0: return LBFragmentLive.create(m_numUsers);
					case 1: return LBFragmentPsb.create(m_psbBallCall);
					case 2: return LBFragmentInstant.create(m_instantWinner);
				}
			}
			else
			{				
				switch(position) {
					case 0: return LBFragmentPsb.create(m_psbBallCall);
					case 1: return LBFragmentInstant.create(m_instantWinner);
					case 2: return LBFragmentLive.create(m_numUsers);
				}
			}

			// Impossible
			return null;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
	
	/**
	 * Reacts to SessionM presentation events: a dismissed or unavailable presentation advances the
	 * popup queue, which is how the queue continues after handleSessionM.
	 */
	private class SessionMListener implements com.sessionm.api.ext.ActivityListener {
		@Override
		public void onDismissed (SessionM sessionM) {
			LLLog.d(TAG, "sessionM onDismissed");
			// handleSessionM does not call activityManager when SessionM is enabled, so this call
			// and the one in onUnavailable are what move the queue on.
			activityManager();
		}

		@Override
		public void onPresented(com.sessionm.api.SessionM sessionM) {
			LLLog.d(TAG, "sessionM onPresented");
		}
		
		@Override
		public void onUnavailable(com.sessionm.api.SessionM sessionM) {
			LLLog.d(TAG, "sessionM onUnavailable");
			activityManager();
		}
		
		/**
		 * Returns false, so a presentation only comes from the explicit presentActivity call in
		 * handleSessionM.
		 */
		@Override 
		public boolean shouldAutopresentActivity (com.sessionm.api.SessionM sessionM) 
		{
			LLLog.d(TAG, "sessionM shouldAutopresentActivity");
			return false;
		}
		
		@Override
		public void onUserTapped(com.sessionm.api.ext.SessionM arg0) {
			
		}
	}
	
	/**
	 * The order matters: preferences, the lists and SessionM are set up before setContentView, and
	 * updateMainScreen runs last because it reads the views and appends to activityManagerList.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Activity initialization
		super.onCreate(savedInstanceState);
		LLLog.d(TAG, "onCreate");
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();
		llBackend = new ObdeNiaBackendHandler();
		
		isLoading=true;
		// This flag is static, so it has to be reset here; otherwise a tutorial finished by an
		// earlier instance would still suppress the ad and the rating prompt.
		m_returnedFromTutorial=false;

		creditAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.win_coins);
		debitAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.pay_coin);
		
		// Must exist before updateMainScreen, which appends the currency sale and scratch ticket
		// codes and then starts the queue.
		activityManagerList = new ArrayList<Integer>();
		handlerList=new ArrayList<AsyncTask<String, Integer, String>>();
		animatedViewList=new ArrayList<View>();
		
		// getInt returns 0 when the key is missing, so SessionM stays off unless the dashboard
		// sets "sessionm" to 1.
		m_sessionMEnabled = (Dashboard.getSharedInstance().getInt("sessionm",0)==1);
		if(m_sessionMEnabled)
		{
			//SessionM init
			m_handler = new Handler();
			sm = com.sessionm.api.ext.SessionM.getInstance();
			sm_listener = new SessionMListener();
			sm.startSession(this, Consts.getSessionMAppId());
			sm.setActivityListener(sm_listener);
		}
		
		Boolean aarki = (Dashboard.getSharedInstance().getInt("aarki", 0)==1);
		if (aarki) {
			AarkiContact.setUserId(Integer.toString(UserInfo.getSharedInstance().getUserId()));
		}
		
		Boolean mopub_conversion_tracking = (Dashboard.getSharedInstance().getInt("mopub_conversion_tracking")==1);
		if(mopub_conversion_tracking)
		{
			MoPubConversionTracker moPubTracker = new MoPubConversionTracker(); 
			moPubTracker.reportAppOpen(this); 
		}
		
		
		isFirstAppearance= true;
		
		
		// Seeds the queue. A user who has not finished the tutorial gets only the tutorial;
		// everyone else gets the splash, bonus and new-player-offer popups first, and
		// updateMainScreen then appends its own codes after these.
		boolean labTutorialComplete=userInfo.getBoolean("lab_tutorial_complete", false);
		if(!labTutorialComplete)
		{
			activityManagerList.add(TUTORIAL_ACTIVITY_ID);
		}
		else
		{
			activityManagerList.add(GENERIC_SPLASH_POPUP_ID);
			activityManagerList.add(GENERIC_BONUS_POPUP_ID);
			activityManagerList.add(NEW_PLAYER_OFFER_ACTIVITY_ID);
		}

		// setBackground and updateMainScreen both call findViewById, so the layout has to be set
		// before them.
		setContentView(R.layout.main_screen_view);

		setBackground();

		updateMainScreen();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		LLLog.d(TAG, "onStart");
		if(m_sessionMEnabled)
		{
			sm.onActivityStart(this);
		}

	}
	
	@Override
	protected void onStop()
	{
		LLLog.d(TAG, "onStop");
		// Clearing the static flag here means that after this screen stops, the next
		// activityManager call is not held back by a popup that was marked as shown earlier.
		m_activityCurrentlyDisplayed=false;
		super.onStop();
		if(m_sessionMEnabled)
		{
			sm.onActivityStop(this);
		}

		if(sm_listener!=null)
		{
			sm_listener=null;
		}
	}
	
	@Override
	protected void onPause()
	{
		LLLog.d(TAG, "onPause");
		super.onPause(); 
		if(m_sessionMEnabled)
		{
			sm.onActivityPause(this);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume(); 
		LLLog.d(TAG, "onResume");
		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
		if(m_sessionMEnabled)
		{
			sm.onActivityResume(this); 
		}
		
	}
	/**
	 * Cancels the tasks and animations this screen started and releases both MediaPlayers before
	 * the base class is destroyed.
	 */
	@Override
	protected void onDestroy() 
	{
		LLLog.d(TAG, "onDestroy");
		llBackend=null;
		userInfo=null;
		userInfoEditor=null;

		if(creditAccountSound!=null)
		{
			creditAccountSound.release();
			creditAccountSound=null;
		}
		if(debitAccountSound!=null)
		{
			debitAccountSound.release();
			debitAccountSound=null;
		}

		// cancel(true) may interrupt a running doInBackground. Tasks that already finished removed
		// themselves in onPostExecute, so only unfinished ones remain in the list.
		if( handlerList!=null )
		{
			for(int i=0; i<handlerList.size(); i++)
			{
				if( handlerList.get(i)!=null )
				{
					handlerList.get(i).cancel(true);
				}
			}
			handlerList.clear();
			handlerList=null;
		}
		
		// The same view can appear several times in the list; clearing its animation again does no
		// harm.
		if(animatedViewList!=null)
		{
			for(int i=0; i<animatedViewList.size(); i++)
			{
				animatedViewList.get(i).clearAnimation();
			}
			animatedViewList.clear();
			animatedViewList=null;
		}
		
		if(activityManagerList != null)
		{
			activityManagerList.clear();
			activityManagerList = null;
		}
		super.onDestroy();
	}

	@Override
	protected int getRootViewId()
	{
		return R.id.main_screen_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Handles the result of every screen started for result here, keyed by request code. Most
	 * cases reset m_activityCurrentlyDisplayed and isLoading and then call activityManager, so the
	 * next queued popup appears once the previous one closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LLLog.d(TAG, "onActivityResult: requestCode: "+requestCode+" resultCode: "+resultCode);

		switch( requestCode ) {
		// Returning from a lobby hides the spinner shown during the lobby request, may open a gift
		// popup, redraws the coin count from preferences and resumes the queue.
		case CHECKIN_GAMES_ACTIVITY_ID: 
			isLoading=false;
			findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
			handleGiftsPopup();
			updateAccountInfo();
			activityManager();

			break;
		case LIVE_GAMES_ACTIVITY_ID:
			isLoading=false;
			findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
			handleGiftsPopup();
			updateAccountInfo();
			activityManager();

			break;
		case SCRATCH_TICKET_ACTIVITY_ID:
			// The daily bonus is collected when the ticket result is OK or when the
			// "daily_bonus_play_again" preference is set. The flag is reset right away, so one
			// play-again collects once.
			if( resultCode==RESULT_OK || UserInfo.getSharedInstance().getSharedPrefs().getBoolean("daily_bonus_play_again", false))
			{
				new CollectUserBonusTask("daily").execute();
				UserInfo.getSharedInstance().getSharedPrefsEditor().putBoolean("daily_bonus_play_again", false);
				UserInfo.getSharedInstance().commitEditor();
				boolean AdPlacement = Dashboard.getSharedInstance().getInt("daily_bonus_ad_placement")==1;
				boolean adsAreValid = UserInfo.getSharedInstance().getAdsAreValid();
				
				
				// An ad is queued only if the dashboard enables the placement, the user's ads are
				// valid, the user did not just come from the tutorial, and AdClassification picks
				// "static_ad".
				if(AdPlacement && adsAreValid && !m_returnedFromTutorial)
				{
					AdClassification ad = new AdClassification("daily_bonus");
					String action = ad.showRandom();
					
					if(action.equals("static_ad"))
					{
						activityManagerList.add(MOPUB_DAILY_BONUS_AD_ID);
					}
				}
				
				// nextInt(100) gives 0 to 99 and the test is <=, so a frequency of 10 passes on 11
				// of the 100 possible rolls and a frequency of 0 still passes on a roll of 0.
				if(!m_returnedFromTutorial)
				{
					Random rand = new Random();
					int roll = rand.nextInt(100);
					int promptToRatePercentMax = Dashboard.getSharedInstance().getInt("rate_game_popup_frequency");
	
					// Ask the user to rate the app some of the time
					if( roll<=promptToRatePercentMax )
					{
						activityManagerList.add(RATE_THIS_GAME_ACTIVITY_ID);
					}
				}

				// Codes added here run after anything already waiting in the queue, in the order
				// ad, rating, SessionM.
				if(m_sessionMEnabled)
				{
					activityManagerList.add(SESSION_M_IMPRESSION_ID);
				}
				
			}
			
			// The queue resumes right away; CollectUserBonusTask also calls activityManager when
			// its response arrives.
			m_activityCurrentlyDisplayed = false;
			isLoading=false;
			
			activityManager();
			
			
			break;
		// OK opens the store page for the stored upgrade package, or for this app's own package if
		// none is stored. Cancel finishes the screen. Either way execution continues into the
		// logout case, so OK also logs the user out.
		case FORCE_UPGRADE_POPUP_ID:
			// User hit OK button on the upgrade screen.
			if (resultCode==RESULT_OK)
			{
				startActivity(new Intent(Intent.ACTION_VIEW,  
						Uri.parse(Consts.getMarketLink()+userInfo.getString("upgrade_package", this.getPackageName()))));
			}
			else
			{
				// User hit Cancel button on the upgrade screen
				finish();
			}
			// falls through to the logout handling below
		case SETTINGS_POPUP_ID:
			// falls through to the logout handling below
		case CONFIRM_LOGOUT_ACTIVITY_ID:
			// The spinner and isLoading stay on because the screen is about to be replaced by the
			// login screen.
			if( resultCode==RESULT_OK ) {
				isLoading=true;
				findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);
				// Cloud To Device Messaging Unregister
				Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				// The unregister request carries a PendingIntent for this app, then the GCM helper
				// is told the server registration is gone, so push messages stop before the
				// preferences are wiped.
				unregIntent.putExtra("app",
						PendingIntent.getBroadcast(this, 0, new Intent(), 0)); 
				startService(unregIntent);
				GCMRegistrar.setRegisteredOnServer(this, false);

				// Clear shared preferences so other users don't get old info
				handleLogout();
			}
			else
			{
				// A cancelled settings or logout prompt just clears the busy flag and moves on to
				// the next queued popup.
				isLoading=false;
				activityManager();
			}
			break;
		case SEND_GIFT_ACTIVITY_ID:
			if( resultCode==RESULT_OK ) {
				LLLog.d(TAG, "successfully sent a gift");
				// Only reads the counter; it is not incremented here. At 10 or more, for example
				// 12, it is reset to 0 and a SessionM presentation is requested.
				int sentGiftsCounter = UserInfo.getSharedInstance().getNumberofSentGifts();
				if(sentGiftsCounter>=10)
				{
					sentGiftsCounter=0;
					UserInfo.getSharedInstance().setNumberofSentGifts(sentGiftsCounter);
					handleSessionM();
				}
			}
			m_activityCurrentlyDisplayed = false;
			isLoading=false;
			updateGiftBubble();
			updateAccountInfo();
			activityManager();

			break;
		case GIFT_INBOX_ACTIVITY_ID:
			if( resultCode==RESULT_OK ) {
				LLLog.d(TAG, "successfully collected a gift");
				int sentGiftsCounter = UserInfo.getSharedInstance().getNumberofSentGifts();
				if(sentGiftsCounter>=10)
				{
					sentGiftsCounter=0;
					UserInfo.getSharedInstance().setNumberofSentGifts(sentGiftsCounter);
					handleSessionM();
				}
			}
			m_activityCurrentlyDisplayed = false;
			isLoading=false;
			updateGiftBubble();
			updateAccountInfo();
			activityManager();
			break;
		case STARTUP_SEND_GIFT_ACTIVITY_ID:
			if( resultCode==RESULT_OK ) {
				LLLog.d(TAG, "successfully sent a gift");
				int sentGiftsCounter = UserInfo.getSharedInstance().getNumberofSentGifts();
				if(sentGiftsCounter>=10)
				{
					sentGiftsCounter=0;
					UserInfo.getSharedInstance().setNumberofSentGifts(sentGiftsCounter);
					handleSessionM();
				}
			}
			m_activityCurrentlyDisplayed=false;
			isLoading=false;
			updateGiftBubble();
			updateAccountInfo();
			activityManager();

			break;
		case STARTUP_GIFT_INBOX_ACTIVITY_ID:
			if( resultCode==RESULT_OK ) {
				LLLog.d(TAG, "successfully collected a gift");
				int sentGiftsCounter = UserInfo.getSharedInstance().getNumberofSentGifts();
				if(sentGiftsCounter>=10)
				{
					sentGiftsCounter=0;
					UserInfo.getSharedInstance().setNumberofSentGifts(sentGiftsCounter);
					handleSessionM();
				}
			}
			m_activityCurrentlyDisplayed=false;
			isLoading=false;
			updateGiftBubble();
			updateAccountInfo();
			activityManager();

			break;
		case FACEBOOK_INCENTIVE_ACTIVITY:
			isLoading=false;
			activityManager();

			break;
		// A successful invite triggers a SessionM presentation; the queue is resumed here as well.
		case INVITE_FACEBOOK_FRIENDS_ACTIVITY:
			if (resultCode==RESULT_OK) {
				handleSessionM();
				
			}
			isLoading=false;
			updateAccountInfo();
			activityManager();

			break;
		case PAYMENT_ACTIVITY_ID:
			isLoading=false;
			updateAccountInfo();
			activityManager();

			break;
		case RATE_THIS_GAME_ACTIVITY_ID: 
			
			// OK records that the user rated the app and opens the store page. Later either queues
			// the never-ask popup or raises the later count.
			if( resultCode==RESULT_OK ) {
				// Set the flag that we will record that the user has rated the game
				userInfoEditor.putBoolean(getString(R.string.APP_RATED_BY_USER), true);
				userInfoEditor.commit();
				// User has clicked the Rate Now button to rate the app
				startActivity(new Intent(Intent.ACTION_VIEW,  
						Uri.parse(Consts.getMarketLink()+userInfo.getString("upgrade_package", this.getPackageName()))));

			}
			else
			{
				// User has clicked the Later button
				// On the last allowed prompt, present the option to not rate ever again
				if( (userInfo.getInt(getString(R.string.APP_RATE_ME_LATER_COUNT),0)+1)>=Dashboard.getSharedInstance().getInt("LB_max_prompts_to_rate_game", 3) )
				{

					// Example with the default limit of 3: a later count of 2 gives 2+1 >= 3, so
					// the never-ask popup is queued and the count is left unchanged. A count of 1
					// gives 2, which is below 3, so the else branch raises the count to 2.
					activityManagerList.add(NEVER_PROMPT_TO_RATE_AGAIN);
				}
				else
				{
					// Increment the number of times asked but not rated
					userInfoEditor.putInt(getString(R.string.APP_RATE_ME_LATER_COUNT), (userInfo.getInt(getString(R.string.APP_RATE_ME_LATER_COUNT), 0)+1) );
					// Also store the current Daily Bonus count as the last time we prompted for this time (spaces out when prompt again)	
					userInfoEditor.putInt(getString(R.string.APP_RATE_LAST_PROMPT_DAILY_BONUS_COUNT), userInfo.getInt(getString(R.string.APP_DAILY_BONUS_COUNT), 0));
					userInfoEditor.commit();
					
					isLoading=false;
				}
			}
			m_activityCurrentlyDisplayed = false;
			updateAccountInfo();
			activityManager();

			break;
		// OK raises the later count to the limit, for example 2 to 3, so the count < limit test in
		// handleRateThisGame fails from then on. Cancel only stores the current daily-bonus count,
		// so the spacing between prompts starts again.
		case NEVER_PROMPT_TO_RATE_AGAIN:
			if( resultCode==RESULT_OK ) {
				// Increment the number of times asked but not rated
				userInfoEditor.putInt(getString(R.string.APP_RATE_ME_LATER_COUNT), (userInfo.getInt(getString(R.string.APP_RATE_ME_LATER_COUNT), 0)+1) );
				// Also store the current Daily Bonus count as the last time we prompted for this time (spaces out when prompt again)	
				userInfoEditor.putInt(getString(R.string.APP_RATE_LAST_PROMPT_DAILY_BONUS_COUNT), userInfo.getInt(getString(R.string.APP_DAILY_BONUS_COUNT), 0));
				userInfoEditor.commit();
			}
			else
			{
				// Update last prompt count so we don't ask again in a reasonable number of plays
				userInfoEditor.putInt(getString(R.string.APP_RATE_LAST_PROMPT_DAILY_BONUS_COUNT), userInfo.getInt(getString(R.string.APP_DAILY_BONUS_COUNT), 0));
				userInfoEditor.commit();
			}
			m_activityCurrentlyDisplayed = false;
			isLoading=false;
			updateAccountInfo();
			activityManager();

			break;
		// Quit calls the base onBackPressed directly, which skips this class's override and so
		// does not open the exit prompt again; m_killApp is set first.
		case PROMPT_EXIT_ACTIVITY_ID:
			if( resultCode==RESULT_OK ) {
				m_killApp=true;
				super.onBackPressed();
			}
			activityManager();

			break;
		case CURRENCY_SALE_ACTIVITY_ID:
			m_activityCurrentlyDisplayed = false;
			updateAccountInfo();
			activityManager();
			break;
		case NEW_PLAYER_OFFER_ACTIVITY_ID:
			m_activityCurrentlyDisplayed = false;
			updateAccountInfo();
			activityManager();
			break;
		case INCENTIVE_ASL_ACTIVITY_ID:
			m_activityCurrentlyDisplayed = false;
			isLoading=false;
			updateAccountInfo();
			activityManager();
			break;
		// OK shows a follow-up popup about turning off ads. It is started without a result code,
		// so closing it does not come back through this switch.
		case MOPUB_DAILY_BONUS_AD_ID:
			if(resultCode==RESULT_OK)
			{
				Intent intent = new Intent(this, LBContinuePopup.class);
				intent.putExtra("header", getString(R.string.turn_off_ads_header));
				intent.putExtra("message", getString(R.string.turn_off_ads_body));
				intent.putExtra("ok_label", getString(R.string.accept_button_label));			

				startActivity(intent);
			}
			m_activityCurrentlyDisplayed = false;
			activityManager();
			break;
		case MOPUB_ON_RESUME_AD_ID:
			if(resultCode==RESULT_OK)
			{
				Intent intent = new Intent(this, LBContinuePopup.class);
				intent.putExtra("header", getString(R.string.turn_off_ads_header));
				intent.putExtra("message", getString(R.string.turn_off_ads_body));
				intent.putExtra("ok_label", getString(R.string.accept_button_label));			

				startActivity(intent);
			}
			m_activityCurrentlyDisplayed = false;
			activityManager();
			
			break;
		// The flag set here keeps the following scratch-ticket result from queuing an ad or a
		// rating prompt in the same session.
		case TUTORIAL_ACTIVITY_ID:
			if(resultCode==RESULT_OK)
			{
				updateAccountInfo();
			}
			m_returnedFromTutorial=true;
			m_activityCurrentlyDisplayed = false;
			activityManager();
			break;
		case GENERIC_SPLASH_POPUP_ID:
			m_activityCurrentlyDisplayed = false;
			activityManager();
			break;
		// A bonus id returned by the splash screen is collected on the server. The queue is not
		// advanced here; CollectUserBonusTask does that once its response is handled.
		case GENERIC_BONUS_POPUP_ID:
			if(data!= null)
			{
				if(data.hasExtra("user_bonus_id"))
				{
					String id = data.getStringExtra("user_bonus_id");
					new CollectUserBonusTask(id).execute();
				}
			}
			m_activityCurrentlyDisplayed = false;
			break;
		// Only clears the flags; the queue is not resumed from this case.
		case INVITE_CONTACTS_ACTIVITY:
			isLoading=false;
			m_activityCurrentlyDisplayed = false;
			break;
		// Same collection rule as the scratch-ticket case, but no ad, rating or SessionM entries
		// are queued.
		case EXTRA_DAILY_BONUS_ACTIVITY_ID:
			if( resultCode==RESULT_OK || UserInfo.getSharedInstance().getSharedPrefs().getBoolean("daily_bonus_play_again", false))
			{
				new CollectUserBonusTask("daily").execute();
				UserInfo.getSharedInstance().getSharedPrefsEditor().putBoolean("daily_bonus_play_again", false);
				UserInfo.getSharedInstance().commitEditor();
			}
			m_activityCurrentlyDisplayed = false;
			isLoading=false;
			
			activityManager();
			
			break;
		// Returning from the instant game lobby picks a new random winner from the stored game
		// stats to show on the Instant page.
		case INSTANT_GAMES_ACTIVITY_ID:
			isLoading=false;
			findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
			
			// Update the instant winner shown in the carousel
			JSONObject jsonGameStats;
			try{
				// An empty instant_game_stats array leaves the winner text blank.
				jsonGameStats = new JSONObject( userInfo.getString("game_stats", "{}"));

				JSONArray instantWinners = jsonGameStats.getJSONArray("instant_game_stats");
				Random rand = new Random();
				// Math.max keeps the bound at 1 or more, because nextInt(0) throws. With 3 winners
				// the index is 0 to 2; with none it is 0 and optJSONObject returns null. A missing
				// "instant_game_stats" key throws instead, which is only logged.
				int rndIndex=rand.nextInt(Math.max(instantWinners.length(), 1));
				JSONObject instantWinner=instantWinners.optJSONObject(rndIndex);
				String winner=instantWinner == null ? "" : instantWinner.getString("ll_user_name")+"\n"+instantWinner.getInt("total");
				LBFragmentInstant.updateWinner(winner);
			}
			catch (JSONException e) {		
				LLLog.e(TAG, e);
			}

			handleGiftsPopup();
			updateAccountInfo();
			activityManager();
			
			break;
		// Any other request code just clears both flags and resumes the queue.
		default:
			isLoading=false;
			m_activityCurrentlyDisplayed = false;
			activityManager();
			break;
		}
	}

	/**
	 * FIFO queue of request codes for popups still to show; it is filled by onCreate,
	 * updateMainScreen and result handlers, read only by activityManager, and nulled in onDestroy.
	 */
	private ArrayList<Integer> activityManagerList;

	/**
	 * Shows the next queued popup. Each handler either starts a popup for result and sets
	 * m_activityCurrentlyDisplayed, in which case the result brings control back here, or finds
	 * nothing to show and calls this method again, so the queue drains one entry at a time.
	 */
	private void activityManager()
	{
		// The queue stops here when it is empty or a popup is up; this is also where isLoading is
		// cleared once the startup chain is finished.
		if( activityManagerList.isEmpty() ||  m_activityCurrentlyDisplayed) {
			isLoading=false;
			return;
		}


		// The head is removed before dispatch, so a handler that calls back into this method sees
		// the next entry. A code with no case below is dropped and the chain stops until something
		// else calls this method.
		int resultCode = activityManagerList.get(0);
		activityManagerList.remove(0);

		// Launch the next queued popup
		switch( resultCode ) {
		case CURRENCY_SALE_ACTIVITY_ID:
			handleCurrencySale();
			return;
		case SCRATCH_TICKET_ACTIVITY_ID:
			handleScratchTicket();
			return;
		case RATE_THIS_GAME_ACTIVITY_ID:
			handleRateThisGame();
			return;
		case NEVER_PROMPT_TO_RATE_AGAIN:
			handleNeverRateThisGame();
			return;
		case NEW_PLAYER_OFFER_ACTIVITY_ID:
			handleSpecialOffer();
			return;
		case SESSION_M_IMPRESSION_ID:
			handleSessionM();
			return;
		case INCENTIVE_ASL_ACTIVITY_ID:
			handleIncentiveAsl();
			return;
		case MOPUB_DAILY_BONUS_AD_ID:
			handleMoPubDailyBonusAd();
			return;
		case MOPUB_ON_RESUME_AD_ID:
			handleMoPubOnResumeAd();
			return;
		case TUTORIAL_ACTIVITY_ID:
			handleTutorial();
			return;
		case GENERIC_SPLASH_POPUP_ID:
			handleGenericPopup();
			return;
		case GENERIC_BONUS_POPUP_ID:
			handleBonusPopup();
			return;
		}

	}

	/**
	 * Shows the sale popup only when the launching intent carries "currency_sale" and the stored
	 * sale info has sale_active true; otherwise it moves straight to the next queued popup.
	 */
	private void handleCurrencySale() {
		if(this.getIntent().hasExtra("currency_sale")) {
			try {
				// Removing the extra means that later builds of the screen, such as after a
				// refresh, queue the sale code again but skip it here.
				this.getIntent().removeExtra("currency_sale");

				JSONObject currencySaleInfo = new JSONObject( userInfo.getString("currency_sale_info", "{}"));
				if(currencySaleInfo.optBoolean("sale_active")) {
					m_activityCurrentlyDisplayed = true;
					Intent intent = new Intent(LBMainScreen.this, LBCurrencySalePopup.class);
					intent.putExtra("banner_text", currencySaleInfo.getString("banner_text"));
					startActivityForResult(intent, CURRENCY_SALE_ACTIVITY_ID);
				}
				else {
					activityManager();
				}
			}
			catch (JSONException e) {		
				LLLog.e(TAG, e);
			}
		}
		else {
			activityManager();
		}
	}
	
	/**
	 * Its result is handled by the SCRATCH_TICKET_ACTIVITY_ID case, which collects the daily bonus
	 * and may queue an ad, a rating prompt and SessionM.
	 */
	private void handleScratchTicket() {

		// Then launch the scratch ticket popup dialog
		m_activityCurrentlyDisplayed = true;
		Intent intent = new Intent(this, LBScratchTicketPopup.class);
		startActivityForResult(intent, SCRATCH_TICKET_ACTIVITY_ID);
	}

	/**
	 * Prompts only when the user has not rated, the later count is below the limit (default 3),
	 * and the dashboard enables prompting. Missing counters are first written as zero, so the
	 * arithmetic below always reads stored values.
	 */
	private void handleRateThisGame() {

		if( userInfo.getBoolean(getString(R.string.APP_RATED_BY_USER), false)==false &&
				userInfo.getInt(getString(R.string.APP_RATE_ME_LATER_COUNT),0)<Dashboard.getSharedInstance().getInt("LB_max_prompts_to_rate_game", 3) &&
				Dashboard.getSharedInstance().getInt("LB_prompt_user_to_rate_game", 0)==1 )
		{
			// Init the variables if they are not set yet
			if( userInfo.contains(getString(R.string.APP_DAILY_BONUS_COUNT))==false ) {
				userInfoEditor.putInt(getString(R.string.APP_DAILY_BONUS_COUNT), 0);
			} 
			if( userInfo.contains(getString(R.string.APP_RATED_BY_USER))==false ) {
				userInfoEditor.putBoolean(getString(R.string.APP_RATED_BY_USER), false);
			} 
			if( userInfo.contains(getString(R.string.APP_RATE_ME_LATER_COUNT))==false ) {
				userInfoEditor.putInt(getString(R.string.APP_RATE_ME_LATER_COUNT), 0);
			}
			if( userInfo.contains(getString(R.string.APP_RATE_LAST_PROMPT_DAILY_BONUS_COUNT))==false ) {
				userInfoEditor.putInt(getString(R.string.APP_RATE_LAST_PROMPT_DAILY_BONUS_COUNT), 0);
			}
			userInfoEditor.commit();

			String textMessage;

			if (Consts.isGooglePlayApp()) 
			{
				textMessage  = getString(R.string.main_screen_rate_us_text);
			} 
			else 
			{
				textMessage = getString(R.string.main_screen_rate_us_amazon_text);
			}

			// The first prompt waits for more daily bonuses than
			// "LB_days_before_first_prompt_to_rate_game" (default 14): a count of 15 prompts and a
			// count of 14 does not.
			if( userInfo.getInt(getString(R.string.APP_RATE_ME_LATER_COUNT),0)==0 ) 
			{
				// First time through we want to make sure they have been playing for a little bit
				if( userInfo.getInt(getString(R.string.APP_DAILY_BONUS_COUNT),0)>Dashboard.getSharedInstance().getInt("LB_days_before_first_prompt_to_rate_game", 14) ) {
					m_activityCurrentlyDisplayed = true;
					Intent intent = new Intent(LBMainScreen.this, LBConfirmPopup.class);
					intent.putExtra("header", getString(R.string.main_screen_rate_us_header));
					intent.putExtra("message", textMessage);
					intent.putExtra("ok_label", getString(R.string.main_screen_rate_us_confirm_label));
					intent.putExtra("cancel_label", getString(R.string.main_screen_rate_us_later_label));

					startActivityForResult(intent, RATE_THIS_GAME_ACTIVITY_ID);
				}
				else if(userInfo.getInt("ll_user_id", 0)>0 && userInfo.getInt("ll_user_id", 0)<Dashboard.getSharedInstance().getInt("LB_max_user_id_to_first_prompt_to_rate_no_delay", 0))
				{
					// Users whose id lies between 0 and
					// "LB_max_user_id_to_first_prompt_to_rate_no_delay" are prompted without the
					// wait; the default of 0 means no id qualifies.
					m_activityCurrentlyDisplayed = true;
					Intent intent = new Intent(LBMainScreen.this, LBConfirmPopup.class);
					intent.putExtra("header", getString(R.string.main_screen_rate_us_header));
					intent.putExtra("message", textMessage);
					intent.putExtra("ok_label", getString(R.string.main_screen_rate_us_confirm_label));
					intent.putExtra("cancel_label", getString(R.string.main_screen_rate_us_later_label));

					startActivityForResult(intent, RATE_THIS_GAME_ACTIVITY_ID);
				}
				else
				{
					activityManager();
				}
			}
			else 
			{
				// Next time, we wait a number of daily bonuses before asking them for a Rating or Later

				if( userInfo.getInt(getString(R.string.APP_DAILY_BONUS_COUNT),0) - userInfo.getInt(getString(R.string.APP_RATE_LAST_PROMPT_DAILY_BONUS_COUNT),0)> 
				Dashboard.getSharedInstance().getInt("LB_days_played_between_prompts_to_rate_game", 14) ) {

					// Reached when the gap since the last prompt is large enough. With the default
					// 14, a daily count of 30 and last prompt at 15 gives 15 > 14, so it prompts;
					// with the last prompt at 16 the gap is 14 and it skips.
					m_activityCurrentlyDisplayed = true;
					Intent intent = new Intent(LBMainScreen.this, LBConfirmPopup.class);
					intent.putExtra("header", getString(R.string.main_screen_rate_us_header));
					intent.putExtra("message", textMessage);
					intent.putExtra("ok_label", getString(R.string.main_screen_rate_us_confirm_label));
					intent.putExtra("cancel_label", getString(R.string.main_screen_rate_us_later_label));

					startActivityForResult(intent, RATE_THIS_GAME_ACTIVITY_ID);
				}
				else
				{
					activityManager();
				}
			}
		}
		else
		{
			activityManager();
		}
	}

	/**
	 * Offers to stop asking; the NEVER_PROMPT_TO_RATE_AGAIN result case records the choice.
	 */
	private void handleNeverRateThisGame() {

		// Then launch the confirm rate popup dialog
		m_activityCurrentlyDisplayed = true;
		Intent intent = new Intent(LBMainScreen.this, LBConfirmPopup.class);
		intent.putExtra("header", getString(R.string.main_screen_rate_us_never_again_header));
		intent.putExtra("message", getString(R.string.main_screen_rate_us_never_again_text));
		intent.putExtra("ok_label", getString(R.string.main_screen_rate_us_never_again_confirm_label));
		intent.putExtra("cancel_label", getString(R.string.main_screen_rate_us_later_never_again_label));

		startActivityForResult(intent, NEVER_PROMPT_TO_RATE_AGAIN);
	}


	/**
	 * Only after the tutorial. On a roll of at most "gift_popup_frequency" it opens Send Gift if
	 * sending is allowed and no queued popup is up, or otherwise the inbox if there are gifts to
	 * collect.
	 */
	private void handleGiftsPopup()
	{
		// Randomly launch the Send Gift popup or the gift inbox
		boolean labTutorialCompleted=userInfo.getBoolean("lab_tutorial_complete", false);

		if( labTutorialCompleted==true ) {
			Random rand = new Random();
			int roll = rand.nextInt(100);
			int giftPopupPercentMax=Dashboard.getSharedInstance().getInt("gift_popup_frequency");

			// Same inclusive test as the rating roll: a frequency of 20 passes on rolls 0 to 20,
			// 21 of 100.
			if( roll<=giftPopupPercentMax )
			{
				// Both screens use the STARTUP_ codes, whose results may reset the sent-gift
				// counter and then resume the queue.
				if( GiftInfo.getSharedInstance().canSend() && m_activityCurrentlyDisplayed==false) {
					Intent intent = new Intent(LBMainScreen.this, SendGiftActivity.class);
					startActivityForResult(intent, STARTUP_SEND_GIFT_ACTIVITY_ID);
				}
				else  if(GiftInfo.getSharedInstance().getNumUncollectedGifts()>0) {
					Intent intent = new Intent(LBMainScreen.this, GiftInboxActivity.class);
					startActivityForResult(intent, STARTUP_GIFT_INBOX_ACTIVITY_ID);
				}
			}
		}
	}

	/**
	 * Saves the few values that must survive, clears all preferences, writes the kept ones back,
	 * records this user in known_users, then signs out of Facebook and goes to the login screen.
	 */
	private void handleLogout() {
		//clear all user data but keep the device ID and information about other users who we might log in as
		String device_id = userInfo.getString("device_id", "");
		String known_users = userInfo.getString("known_users", "");
		String user_info = userInfo.getString("user_info", "{}");
		boolean labTutorialComplete=userInfo.getBoolean(getString(R.string.LAB_TUTORIAL_COMPLETE), false);
		boolean hasLoggedInAtLeastOnce=userInfo.getBoolean("has_logged_in_at_least_once", false);

		long current_time_in_millis=userInfo.getLong("current_time_in_millis", 0);
		
		// Clear Users settings
		userInfoEditor.clear();
		// Everything read above is held in locals because the clear has already been committed at
		// this point.
		userInfoEditor.commit();
		
		// An empty device id is not written back, so the key stays absent rather than holding "".
		if(device_id.length()>0) {
			userInfoEditor.putString("device_id", device_id);	
		}
		
		userInfoEditor.putBoolean("has_logged_in_at_least_once", hasLoggedInAtLeastOnce);
		//sessionM
		userInfoEditor.putBoolean("session_m_offer", false);

		// current User info needs to be saved in known_users list in shared preferences
		try {
			// known_users is a JSON array of objects keyed by email. If user_info has no email,
			// getString throws and the catch runs, so known_users is not written back after the
			// clear.
			JSONObject jsonUser= new JSONObject(user_info);
			String user_email=jsonUser.getString("email");
			if( user_email!=null && user_email.length()>0 ) {

				JSONArray jsonKnownUsers;
				// A first entry stores the email and the tutorial flag; unlike the other branches
				// it does not store current_time_in_millis.
				if( known_users.length()==0 ) {
					
					// First user logged in, create a new Array
					jsonKnownUsers=new JSONArray();
					jsonKnownUsers.put(new JSONObject().put("email", user_email).put("lab_tutorial_complete", labTutorialComplete));
					
				}
				else {
					//determine if entry already exists... if not add it to the array
					
					boolean userFound=false;
					jsonKnownUsers = new JSONArray(known_users);
					// Matches by exact email. For example, with entries for a and b and user a
					// logging out, a's tutorial flag and time are updated in place; for user c a
					// new entry is appended.
					for(int i=0; i<jsonKnownUsers.length(); i++) {
						if(jsonKnownUsers.getJSONObject(i).getString("email").equals(user_email)) {
							userFound=true;
							jsonKnownUsers.getJSONObject(i).put("lab_tutorial_complete", labTutorialComplete);
							jsonKnownUsers.getJSONObject(i).put("current_time_in_millis", current_time_in_millis);
						}
					}
					//didn't find a match thus this logged in user not known
					if(!userFound) {
					
						jsonKnownUsers.put(new JSONObject().put("email", user_email).put("lab_tutorial_complete", labTutorialComplete).put("current_time_in_millis", current_time_in_millis));
					}
				}
				userInfoEditor.putString("known_users", jsonKnownUsers.toString());
			}	
		}
		catch(JSONException e) {
			// The preferences were already cleared, so only the values written before the failure
			// are committed below.
			LLLog.e(TAG, e);
			isLoading=false;
		}

		userInfoEditor.commit();
		
		// logout of facebook
		FacebookHelper.forgetSession();
		
		// If the shared Facebook session still reports valid after forgetSession, a server logout
		// task runs and opens the login screen when it finishes; otherwise the login screen opens
		// right away and this screen finishes.
		if( FacebookHelper.getSharedFacebook().isSessionValid() ) {
			new GetLogoutFacebookTask(LBMainScreen.this).execute();
		}
		else
		{
			Intent intent = new Intent(LBMainScreen.this, LBLoginScreen.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Counts sessions until "sessions_until_offer" is reached, then shows the new-player offer at
	 * most once, because the offer is marked invalid before it is shown. The queue call at the end
	 * runs in every case.
	 */
	private void handleSpecialOffer() {
		//determine if the special offer is valid
		if (UserInfo.getSharedInstance().getSpecialOfferStillValid()) {
			
			int sessionsUntilOffer = Dashboard.getSharedInstance().getInt("sessions_until_offer");
			int playedSessions = UserInfo.getSharedInstance().getNumberofSessions();

			playedSessions++;

			// Example with sessions_until_offer 3: a stored count of 1 becomes 2, which is below
			// 3, so 2 is saved; next time 2 becomes 3 and the offer is checked. The count is not
			// saved on that run.
			if (playedSessions >= sessionsUntilOffer) {

				try {
					// Marked invalid before the offer JSON is read, so a missing or bad offer is
					// never retried.
					UserInfo.getSharedInstance().setSpecialOfferStillValid(false);
					JSONObject json = new JSONObject( userInfo.getString("new_player_offer", "{}"));
					boolean hasNotMadePurchase = json.getBoolean("offer_valid");

					if (hasNotMadePurchase) {
						m_activityCurrentlyDisplayed = true;
						String msg = json.getString("message");
						// Only the first product in product_info is offered; the Google Play or
						// Amazon popup is chosen by store build.
						String product_id = json.getJSONArray("product_info").getJSONObject(0).getString("product_id");
						double cardPrice = json.getJSONArray("product_info").getJSONObject(0).getDouble("price_int_do_not_use");
						Intent intent = null;
						if (Consts.isGooglePlayApp()) {
							intent = new Intent(this, LBNewPlayerOfferPopup.class);
						}
						else {
							intent = new Intent(this, LBNewPlayerOfferPopupAmazon.class);
						}

						intent.putExtra("message", msg);
						intent.putExtra("product_id", product_id);
						intent.putExtra("card_cost", cardPrice);
						
						startActivityForResult(intent, NEW_PLAYER_OFFER_ACTIVITY_ID);
					}
				}
				catch (JSONException e) {		
					LLLog.e(TAG, e);
					m_activityCurrentlyDisplayed = false;
				}
			}
			else {
				UserInfo.getSharedInstance().setNumberofSessions(playedSessions);
			}
		}
		// When a popup was just started, m_activityCurrentlyDisplayed is true, so this call only
		// clears isLoading and returns; otherwise it moves on to the next queued popup.
		activityManager();
	}
	
	/**
	 * With SessionM enabled, the presentation is posted 250 ms later and the queue resumes from
	 * the listener's onDismissed or onUnavailable; with it disabled, the queue moves on at once.
	 */
	private void handleSessionM()
	{
		LLLog.d(TAG, "handleSessionM");
		if(m_sessionMEnabled)
		{
			Runnable r = new Runnable() {
				public void run() {
					LLLog.d(TAG, "SessionM - daily tap in");
					isLoading=false;
					sm.logAction("daily_login");
					sm.presentActivity(SessionM.ActivityType.ACHIEVEMENT);
				}
			};
			// m_handler exists here because it is created in onCreate whenever m_sessionMEnabled
			// is true.
			m_handler.postDelayed(r, 250);
		}
		else
		{
			activityManager();
		}
	}

	/**
	 * Its result clears both flags, refreshes the coin count and resumes the queue.
	 */
	private void handleIncentiveAsl()
	{
		m_activityCurrentlyDisplayed = true;
		
		Intent intent = new Intent(this, LBIncentiveASL.class);
		startActivityForResult(intent, INCENTIVE_ASL_ACTIVITY_ID);
	}
	
	/**
	 * Passes the daily-bonus ad ids to the ad popup; an OK result shows the turn-off-ads message.
	 */
	private void handleMoPubDailyBonusAd()
	{
		m_activityCurrentlyDisplayed = true;
		
		Intent intent = new Intent(this, LBAdPopup.class);
		intent.putExtra("static_ad_id", Consts.getMoPubDailyBonusStaticAd());
		intent.putExtra("static_banner_id", Consts.getMoPubDailyBonusBannerAd());
		startActivityForResult(intent, MOPUB_DAILY_BONUS_AD_ID);
	}
	
	/**
	 * Same as the daily-bonus ad but with the resume ad ids and the "mopub" extra set.
	 */
	private void handleMoPubOnResumeAd()
	{
		m_activityCurrentlyDisplayed = true;
		
		Intent intent = new Intent(this, LBAdPopup.class);
		intent.putExtra("static_ad_id", Consts.getMoPubOnResumeStaticAd());
		intent.putExtra("static_banner_id", Consts.getMoPubOnResumeBannerAd());
		intent.putExtra("mopub", true);
		startActivityForResult(intent, MOPUB_ON_RESUME_AD_ID);
	}
	
	/**
	 * Only queued from onCreate for users who have not finished the tutorial.
	 */
	private void handleTutorial()
	{
		m_activityCurrentlyDisplayed = true;
		Intent intent = new Intent(this, LBLiveGameTutorialScreen.class);
		startActivityForResult(intent, TUTORIAL_ACTIVITY_ID);
	}
	
	/**
	 * Shows the server-configured "billboard" splash, but no more often than
	 * min_time_between_showings_secs; an empty billboard is skipped.
	 */
	private void handleGenericPopup()
	{
		try {
			JSONObject json = new JSONObject( userInfo.getString("billboard", "{}"));
			if(json.length()>0)
			{
				long lastTimeDisplayed = UserInfo.getSharedInstance().getLastShownGenericPopup();
				long currentTime = System.currentTimeMillis();
				long intervalTime = json.getLong("min_time_between_showings_secs")*1000;
				// A stored time of 0 means never shown, so it shows. Example: an interval of 3600
				// s is 3,600,000 ms, so a billboard last shown 1,000,000 ms ago is skipped, and
				// one shown 4,000,000 ms ago is shown again.
				if(lastTimeDisplayed!=0 && ((currentTime - lastTimeDisplayed)<=intervalTime))
				{
					activityManager();
				}
				else
				{
					// The time is recorded before the screen starts, so the interval counts from
					// when it was shown, not when it was closed.
					UserInfo.getSharedInstance().setLastShownGenericPopup(currentTime);
					m_activityCurrentlyDisplayed = true;
					Intent intent = new Intent(this, LBGenericSplashScreen.class);
	
					intent.putExtra("image_url", json.getString("image_url"));
					intent.putExtra("title", json.getString("title"));
					intent.putExtra("target_action", json.getString("target_url"));
					intent.putExtra("message", json.getString("message"));
					intent.putExtra("button_label", json.getString("button_label"));
	
					startActivityForResult(intent, GENERIC_SPLASH_POPUP_ID);
				}
				
				
			}
			else
			{
				activityManager();
			}
		}
		catch( JSONException e ) {
			LLLog.e(TAG, e);
		}
	}

	/**
	 * Shows only the first entry of the stored user_bonuses. A "daily" bonus is skipped because
	 * the scratch-ticket path collects it; later entries are reached through CollectUserBonusTask
	 * after this one is collected.
	 */
	private void handleBonusPopup()
	{
		try{
			JSONArray json = new JSONArray( userInfo.getString("user_bonuses", "[]"));
			if(json.length()>0)
			{
				JSONObject bonus = json.getJSONObject(0);
				String bonusId = String.valueOf(bonus.get("user_bonus_id"));
				if(!bonusId.equals("daily"))
				{
					m_activityCurrentlyDisplayed = true;
					Intent intent = new Intent(this, LBGenericSplashScreen.class);
					intent.putExtra("title", bonus.getString("bonus_title"));
					intent.putExtra("message", bonus.getString("bonus_message"));
					intent.putExtra("user_bonus_id", bonusId);
					Object bonusImageUrl = bonus.get("bonus_image_url");
					// org.json's NULL object compares equal to null, so a JSON null image url adds
					// no image_url extra.
					if(!bonusImageUrl.equals(null))
					{
						intent.putExtra("image_url", String.valueOf(bonusImageUrl));
					}
					startActivityForResult(intent, GENERIC_BONUS_POPUP_ID);
				}
				else
				{
					activityManager();
				}
			}
			else
			{
				activityManager();
			}
		}
		catch( JSONException e )
		{
			LLLog.e(TAG, e);
		}
	}
	
	/**
	 * Display message in a toast
	 */
	public void toast(final String msg) {

		// Set up the toast
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view,
				(ViewGroup)findViewById(R.id.toast_layout_id));
		TextView text = (TextView)layout.findViewById(R.id.toast_text);
		text.setText(msg);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}


	public void setBackground()
	{
		ImageView background_scroll = (ImageView)findViewById(R.id.main_screen_background);			
		background_scroll.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_background));
	}	


	/**
	 * Posts a lobby request (JSON body, path) off the main thread, saves the response into
	 * preferences in the background, then opens the matching lobby or redraws the screen on the
	 * main thread.
	 */
	private class BackendHandler extends AsyncTask<String, Integer, String> {


		protected String doInBackground(String... params) {

			try {
				LLLog.d(TAG, "BackendHandler:doInBackground");
				// Only the two-argument form sends anything; any other count returns null, which
				// onPostExecute reports as the general error.
				if (params.length == 2) {	

					String jsonString=params[0];
					String path=params[1];
					// This method is sent back to the activity in onPostExecute
					String result=llBackend.sendToBackend(LBMainScreen.this, 
							Consts.getBackendURL(), Consts.getAccessKey(),
							jsonString, 
							path);	

					if( result!=null ) {
						try
						{	
							LLLog.d(TAG, "BackendHandler:doInBackground:result: "+result);
							JSONObject json = new JSONObject(result);

							// If data_type exists, then save the data or override data in the app
							if( json.has("error")==false && json.has("data_type") ) {
								
								// detect if the delta between old user account info and new is a gain or loss of coins
								// and save it as a flag inside the shared preferences for the account animation
								JSONObject oldJsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
								JSONObject newJsonAccount = json.getJSONObject("account_info");
								
								// Only the sign of the coin change is stored, for
								// updateAccountInfo's sound and animation: 500 to 650 gives 1, 650
								// to 500 gives -1, and equal values or no earlier account info
								// give 0.
								int coins_delta=0;
								if(oldJsonAccount!=null && oldJsonAccount.length()>0) {
									if(oldJsonAccount.getInt("coins") < newJsonAccount.getInt("coins"))
									{
										coins_delta=1;
									}
									else if(oldJsonAccount.getInt("coins") > newJsonAccount.getInt("coins"))
									{
										coins_delta=-1;
									}
								}

								userInfoEditor.putInt("coins_delta", coins_delta);
								userInfoEditor.putString("account_info", newJsonAccount.toString() );
								JSONObject jsonData=json.getJSONObject("data");

								// The user, dashboard and cost-table fields are common to all four
								// data types; the branches below add the data that only that
								// type's lobby reads.
								if( json.getString("data_type").equals("refresh_data") || 
										json.getString("data_type").equals("game_lobby_data") ||
										json.getString("data_type").equals("live_game_lobby_data") ||
										json.getString("data_type").equals("instant_game_lobby_data"))
								{

									JSONObject jsonUser=jsonData.getJSONObject("user_info");

									UserInfo.getSharedInstance().setUserId(jsonUser.getInt("ll_user_id"));
									userInfoEditor.putString("ll_user_name", jsonUser.getString("ll_user_name"));
									userInfoEditor.putString("user_info", jsonUser.toString());
									userInfoEditor.putString("upgrade_package", jsonData.getString("upgrade_package"));
									userInfoEditor.putString("user_stats", jsonData.getJSONObject("user_stats").toString());
									userInfoEditor.putString("currency_cost_table", jsonData.getJSONArray("currency_cost_table").toString());
									// The dashboard is replaced from each of these responses, so
									// flags read later, such as ad placements and popup
									// frequencies, come from the newest response.
									Dashboard.getSharedInstance().setDashboard(jsonData);
									userInfoEditor.putLong(getString(R.string.last_updated), SystemClock.elapsedRealtime());

									if(json.getString("data_type").equals("refresh_data")) {
										userInfoEditor.putString("scratch_ticket_info", jsonData.getJSONObject("scratch_ticket_info").toString());
										userInfoEditor.putString("extra_scratch_ticket_info", jsonData.getJSONObject("extra_scratch_ticket_info").toString());
									}
									else if(json.getString("data_type").equals("game_lobby_data")) {
										userInfoEditor.putString("games_info", jsonData.getJSONArray("games_info").toString());
										userInfoEditor.putString("past_games_info", jsonData.getJSONArray("past_games_info").toString());
									}
									else if(json.getString("data_type").equals("live_game_lobby_data")) {
										userInfoEditor.putString("live_games_info", jsonData.getJSONArray("live_games_info").toString());
									}
									else if(json.getString("data_type").equals("instant_game_lobby_data")) {
										userInfoEditor.putString("instant_bingo_info", jsonData.getJSONObject("instant_bingo_info").toString());
									}
								}
								// This commit covers coins_delta and account_info even for other
								// data types, because both are written before the type check.
								userInfoEditor.commit();
							}

						}
						catch (JSONException e) {		
							LLLog.e(TAG, e);
							isLoading=false;
						}
					}
					// The raw response goes to onPostExecute, which parses it again to decide
					// where to go.
					return result;
				}	
			}
			catch (Exception e) {		
				LLLog.e(TAG, e);
				isLoading=false;
			}

			return null;   
		}

		/**
		 * Runs on the main thread before the request: shows the spinner, marks the screen busy and
		 * registers the task so onDestroy can cancel it.
		 */
		protected void onPreExecute() {

			super.onPreExecute();

			try {
				LLLog.d(TAG, "BackendHandler:onPreExecute");
				findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);
				isLoading=true;

				handlerList.add(this);
			}
			catch (Exception e) {		
				LLLog.e(TAG, e);
				isLoading=false;
			}
		}

		/**
		 * force_upgrade takes priority over the data type. refresh_data redraws this screen; each
		 * lobby type opens its lobby with a request code whose result hides the spinner and clears
		 * isLoading. Errors toast and clear the busy state here.
		 */
		protected void onPostExecute(String string) {

			super.onPostExecute(string);

			try {

				LLLog.d(TAG, "BackendHandler:onPostExecute");
				if( string!=null) {
					try {

						JSONObject json = new JSONObject(string);
						// The upgrade package is saved before the popup so the
						// FORCE_UPGRADE_POPUP_ID result can build the store link from it.
						if(json.has("force_upgrade"))
						{
							LLLog.d(TAG, "force_upgrade");
							userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
							userInfoEditor.commit();

							Intent intent = new Intent(LBMainScreen.this,LBUpgradePopup.class);
							intent.putExtra("message", json.getString("force_upgrade"));
							intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
							intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
							intent.putExtra("image_url", json.getString("upgrade_image_url"));
							
							startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
							findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
						}
						else {

							if(json.has("error")==false && json.has("data_type")) {
								// A missing "message" key makes getString throw; the catch below
								// then hides the spinner and clears isLoading.
								if( json.getString("data_type").equals("refresh_data") ) {
									LLLog.d(TAG, "onPostExecute: refresh data");
									if(!json.getString("message").equals("")) {
										toast(json.getString("message"));
									}

									updateMainScreen();
									findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
									isLoading=false;
								} 
								else if(json.getString("data_type").equals("game_lobby_data")) {
									LLLog.d(TAG, "onPostExecute: refresh data");

									// isLoading stays true and the spinner stays visible while the
									// lobby is open; the CHECKIN_GAMES_ACTIVITY_ID result clears
									// both.
									Intent intent = new Intent(LBMainScreen.this, LBPsbGameLobbyScreen.class);
									// Clears the main menu screen from the top of the stack
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
									startActivityForResult(intent, CHECKIN_GAMES_ACTIVITY_ID);

									if(json.getString("message").equals("")==false) {
										toast(json.getString("message"));
									}
								}
								else if(json.getString("data_type").equals("live_game_lobby_data")) {
									LLLog.d(TAG, "onPostExecute: refresh data");

									Intent intent = new Intent(LBMainScreen.this, LBLiveGameLobbyScreen.class);
									// Clears the main menu screen from the top of the stack
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
									startActivityForResult(intent, LIVE_GAMES_ACTIVITY_ID);

									if(json.getString("message").equals("")==false) {
										toast(json.getString("message"));
									}
								}
								else if(json.getString("data_type").equals("instant_game_lobby_data")) {
									LLLog.d(TAG, "onPostExecute: refresh data");
									
									Intent intent = new Intent(LBMainScreen.this, LBInstantGameScreen.class);
									// Clears the main menu screen from the top of the stack
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
									startActivityForResult(intent, INSTANT_GAMES_ACTIVITY_ID);
									
									if(json.getString("message").equals("")==false) {
										toast(json.getString("message"));
									}
								}
							}
							else {
								// Reached when the response has an "error" key or no data_type;
								// the server's error_message is shown when present.
								LLLog.d(TAG, "onPostExecute: error");
								if(json.has("error") && json.getJSONObject("error").has("error_message")) {
									toast(json.getJSONObject("error").getString("error_message"));
								} else {
									toast(LBMainScreen.this.getString(R.string.GENERAL_ERROR_MESSAGE));

								}
								findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
								isLoading=false;
							}
						}
					}
					catch( JSONException e ) {
						LLLog.e(TAG, e);
						findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
						isLoading=false;
					}
				}
				else {
					toast(LBMainScreen.this.getString(R.string.GENERAL_ERROR_MESSAGE));

					findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
					isLoading=false;
				}

				// Skipped if something above throws outside the inner catch, in which case the
				// task stays in the list until onDestroy.
				handlerList.remove(this);
			}
			catch (Exception exception)
			{
				LLLog.e(TAG, exception);		
			}
		}
	}

	/**
	 * Rebuilds the carousel from the stored game stats, sizes the page overlap, sets the welcome
	 * text, appends the screen's popup codes to the queue, refreshes the account bar and starts
	 * the queue.
	 */
	private void updateMainScreen() {
		LLLog.d(TAG, "updateMainScreen");

		try {
			JSONObject jsonGameStats=new JSONObject( userInfo.getString("game_stats", "{}"));

			JSONArray instantWinners = jsonGameStats.getJSONArray("instant_game_stats");
			Random rand = new Random();
			// As in onActivityResult, an empty instant_game_stats array leaves the winner text blank.
			int rndIndex=rand.nextInt(Math.max(instantWinners.length(), 1));
			
			// Any missing key in game_stats throws here, which skips the rest of the try block,
			// including the queue additions, though the refreshes and activityManager below still
			// run.
			int numUsers=jsonGameStats.getJSONObject("live_game_stats").getInt("total_num_users");
			long nextBallCall=jsonGameStats.getJSONObject("psb_game_stats").getLong("milliseconds_to_ball_call");
			JSONObject instantWinner=instantWinners.optJSONObject(rndIndex);
			String winner=instantWinner == null ? "" : instantWinner.getString("ll_user_name")+"\n"+instantWinner.getInt("total");
			
			ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
			// A new adapter picks a new random page order and rewrites the Kontagent labels on
			// every call, including after each refresh; page 1 is the middle one.
			PagerAdapter adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), nextBallCall, Integer.toString(numUsers), winner);
			pager.setAdapter(adapter);
			pager.setCurrentItem(1);
			
			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int width = display.getWidth();
			int margin;
			// At density 2.0 or more the margin is a fixed pixel value chosen by width; below that
			// the dp value is scaled by density. For example, width 720 at density 1.5 gives
			// round(-197 × 1.5) = round(-295.5) = -295 px.
			float density = getResources().getDisplayMetrics().density;
			
			// Negative page margin so neighbouring pages peek in from the sides
			if(density >= 2.0)
			{
				if(width >= 800)
				{
					margin= -282;
				}
				else if(width >= 600)
				{
					margin= -197;
				}
				else if(width >= 540)
				{
					margin= -115;
				}
				else
				{
					margin= -85;
				}
			}
			else
			{
				if(width >= 800)
				{
					margin= (int) Math.round(-282.0 * density);
				}
				else if(width >= 600)
				{
					margin= (int) Math.round(-197.0 * density);
				}
				else if(width >= 540)
				{
					margin= (int) Math.round(-80.0 * density);
				}
				else
				{
					margin= (int) Math.round(-57.0 * density);
				}
			}
			
			pager.setPageMargin(margin);
			
			UserInfo.getSharedInstance().setFirstLaunch(false);
			
			// The same drawable is used for the enabled and disabled states, so the button looks
			// the same either way.
			PortalButton b= (PortalButton)findViewById(R.id.portalButton);	
			b.setEnabledResourceId(R.drawable.session_m_rewards_btn);
			b.setDisabledResourceId(R.drawable.session_m_rewards_btn);
			b.initialize();
			
			String ll_user_name=UserInfo.getSharedInstance().getSharedPrefs().getString("ll_user_name", "");
			((TextView)findViewById(R.id.main_screen_ll_user_name_text)).setText("Welcome, " + ll_user_name + "!");

			// Queued on every rebuild; handleCurrencySale shows it only once per launch intent.
			activityManagerList.add(CURRENCY_SALE_ACTIVITY_ID);
			JSONObject jsonScratchTicket= new JSONObject( userInfo.getString("scratch_ticket_info", "{}"));
			// A stored ticket with card_cells means the daily bonus has not been collected; its
			// popup replaces the first-appearance entries below.
			if(jsonScratchTicket.has("card_cells")) {
				activityManagerList.add(SCRATCH_TICKET_ACTIVITY_ID);
			}
			else
			{
				// Reached only on the first successful build, and the ad and ASL entries also need
				// the tutorial to be finished.
				if(isFirstAppearance)
				{
					if(userInfo.getBoolean("lab_tutorial_complete", false))
					{
						Boolean onResumeAdPlacement = (Dashboard.getSharedInstance().getInt("resume_ad_placement")==1);
						boolean adsAreValid = UserInfo.getSharedInstance().getAdsAreValid();

						if(onResumeAdPlacement && adsAreValid)
						{
							AdClassification ad = new AdClassification("resume");
							String action = ad.showRandom();
			
							if(action.equals("static_ad"))
							{
								activityManagerList.add(MOPUB_ON_RESUME_AD_ID);
							}
						}
						
						boolean email_user=!FacebookHelper.getSharedFacebook().isSessionValid();
						boolean asl_impression = !UserInfo.getSharedInstance().getASLIncentiveComplete();
						
						// The ASL incentive is offered only to users without a valid Facebook
						// session who have not completed it, on a roll of at most
						// "asl_incentive_frequency".
						if (email_user && asl_impression)
						{
							int roll = rand.nextInt(100);
							int incentiveASLPercentMax = Dashboard.getSharedInstance().getInt("asl_incentive_frequency");
									
							if( roll<=incentiveASLPercentMax)
							{
								activityManagerList.add(INCENTIVE_ASL_ACTIVITY_ID);
							}
						}
					}
					// Queued even when the tutorial is unfinished; it then runs after the tutorial
					// popup.
					if(m_sessionMEnabled)
					{
						activityManagerList.add(SESSION_M_IMPRESSION_ID);
					}
				}
			}
			
			// Skipped when parsing throws earlier, so the next successful build still counts as
			// the first appearance.
			isFirstAppearance=false;

		}
		catch( JSONException e ) {
			LLLog.e(TAG, e);
		}
		
		updateGiftBubble();
		updateAccountInfo();
		updateFacebookConnectButton();
		
		// Starts or continues the queue. If a popup is already up, this only clears isLoading.
		activityManager();
	}
	
	/**
	 * Shows number of gift uncollected gift bubble in gift inbox button
	 */
	private void updateGiftBubble() {
		// Positions the gift counter bubble, then shows the uncollected count or hides the bubble
		// when there are none.
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		double width = display.getWidth();
		// The margin is 50 plus 12.5% of the width in dp, then scaled by density. For example,
		// width 480 at density 1.5 gives (50+40)*1.5 = 135 px.
		double margin=50+(width*.125/getResources().getDisplayMetrics().density);
		TextView iv = (TextView) findViewById(R.id.gift_inbox_counter);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		params.leftMargin=(int) ((getResources().getDisplayMetrics().density)*margin);
		iv.setLayoutParams(params);
		
		int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
		
		// A count of 0 or less hides the bubble; this method never makes it visible again.
		if ( numGifts > 0 ) {
			((TextView) findViewById(R.id.gift_inbox_counter)).setText(Integer.toString(numGifts));
		}
		else {
			findViewById(R.id.gift_inbox_counter).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Redraws the coin count from the stored account_info and plays the credit or debit effect
	 * once for each change recorded by BackendHandler.
	 */
	private void updateAccountInfo() {
		try {
			JSONObject jsonAccount= new JSONObject( userInfo.getString("account_info", "{}"));
			

			if( jsonAccount!=null && jsonAccount.length()>0 ) {

				TextView coins_text = ((TextView)findViewById(R.id.coins_value));
				int coins = jsonAccount.getInt("coins");
				// "#,###" groups thousands, so 1234567 is shown as "1,234,567".
				DecimalFormat formatter = new DecimalFormat("#,###");
				
				
				
				coins_text.setText(formatter.format(coins));
				
				// From 1,000,000 up the text is set to 11 sp so the longer number fits; the size
				// is not set back for smaller amounts.
				if (coins >= 1000000)
				{
					((TextView)findViewById(R.id.coins_value)).setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
				}
				
				updateLevelText(jsonAccount);
				
				// The delta is reset to 0 right after it is used, so a later refresh without a
				// coin change does not replay the sound or animation.
				int coins_delta = userInfo.getInt("coins_delta", 0);
				if( coins_delta==1 ) {
					playSound(creditAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();
					
					if(valueIncreaseAnimation == null)
					{
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					
					coins_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(coins_text);
				}
				else
				if( coins_delta==-1 ) {
					playSound(debitAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();	
					
					if(valueDecreaseAnimation == null)
					{
						valueDecreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_decrease);
					}
					// The decrease animation gets its listener from AlphaTextView; the increase
					// animation has none.
					valueDecreaseAnimation.setAnimationListener(AlphaTextView.getListener());
					coins_text.startAnimation(valueDecreaseAnimation);
					animatedViewList.add(coins_text);
				}	
			}


		}
		catch( JSONException e ) {
			LLLog.e(TAG, e);
		}
		catch( Exception e ) {
			LLLog.e(TAG, e);
		}
	}

	/**
	 * Back never leaves directly: it opens a confirm prompt, and only Quit in that prompt leaves,
	 * through the PROMPT_EXIT_ACTIVITY_ID result.
	 */
	public void onBackPressed() {

		playButtonClickSound();

		Intent intent = new Intent(LBMainScreen.this, LBConfirmPopup.class);
		intent.putExtra("header", getString(R.string.main_screen_prompt_on_exit_header));
		intent.putExtra("message", getString(R.string.main_screen_prompt_on_exit_text));
		intent.putExtra("ok_label", getString(R.string.quit_button_label));
		intent.putExtra("cancel_label", getString(R.string.home_button_label));
		intent.putExtra("mopub", true);
		
		startActivityForResult(intent, PROMPT_EXIT_ACTIVITY_ID);
	}


	/** PSB **/
	public void psbCallBack() {
		// The isLoading guard drops repeat taps until the lobby result or an error clears it.
		if(isLoading==false) {
			isLoading=true;

			playButtonClickSound();
			
			KontagentHelper.gameSelected("psb", m_psbKontagent);
			
			try {

				// Math.random is below 1, so the salt lies in [0, Integer.MAX_VALUE) and is new on
				// each request.
				int salt=(int)( Integer.MAX_VALUE * Math.random());

				JSONObject jsonObject= new JSONObject();
				jsonObject.put("ll_user_id",userInfo.getInt("ll_user_id", 0));
				jsonObject.put("session_id",userInfo.getString("session_id", null));
				jsonObject.put("salt", salt);

				BackendHandler asyncTask=new BackendHandler();
				// Each game differs only in its path; onPostExecute chooses the lobby from the
				// data_type in the reply.
				asyncTask.execute(jsonObject.toString(), "game/user/lobby");			
			}
			catch (JSONException e) {
				isLoading = false;
				LLLog.e(TAG, e);
			}
		}
	}

	/** Live Games **/
	public void labCallBack() {
		// Same request as psbCallBack, sent to the live lobby path.
		if(isLoading==false) {
			isLoading=true;

			playButtonClickSound();
			
			KontagentHelper.gameSelected("lab", m_liveKontagent);
			
			try {

				int salt=(int)( Integer.MAX_VALUE * Math.random());

				JSONObject jsonObject= new JSONObject();
				jsonObject.put("ll_user_id",userInfo.getInt("ll_user_id", 0));
				jsonObject.put("session_id",userInfo.getString("session_id", null));
				jsonObject.put("salt", salt);

				BackendHandler asyncTask=new BackendHandler();
				asyncTask.execute(jsonObject.toString(), "game/live/lobby");			
			}
			catch (JSONException e) {
				isLoading = false;
				LLLog.e(TAG, e);
			}
		}
	}
	
	/** Instant Bingo **/
	public void ibCallBack() {
		// Same as the other callbacks, except that a pending scratch ticket is shown instead of
		// the instant lobby.
		if(isLoading==false) {
			isLoading=true;

			playButtonClickSound();

			KontagentHelper.gameSelected("ib", m_ibKontagent);
			
			try {

				JSONObject jsonScratchTicket= new JSONObject( userInfo.getString("scratch_ticket_info", "{}"));

				// The scratch-ticket result clears isLoading, so the user can tap again after the
				// ticket closes.
				if(jsonScratchTicket.has("card_cells")) {
					Intent intent = new Intent(this, LBScratchTicketPopup.class);
					startActivityForResult(intent, SCRATCH_TICKET_ACTIVITY_ID);
					isLoading=true;
				}
				else
				{
					int salt=(int)( Integer.MAX_VALUE * Math.random());

					JSONObject jsonObject= new JSONObject();
					jsonObject.put("ll_user_id",userInfo.getInt("ll_user_id", 0));
					jsonObject.put("session_id",userInfo.getString("session_id", null));
					jsonObject.put("salt", salt);

					BackendHandler asyncTask=new BackendHandler();
					asyncTask.execute(jsonObject.toString(), "game/instant/lobby");			
				}
			}
			catch( JSONException e ) {
				LLLog.e(TAG, e);
				isLoading=false;
			}
		}
	}
	
	private void updateFacebookConnectButton() {
		if( FacebookHelper.getSharedFacebook().isSessionValid() ) {

			findViewById(R.id.connect_with_facebook_button).setVisibility(View.GONE);
			findViewById(R.id.invite_facebook_friends_button).setVisibility(View.VISIBLE);

		}
		else {
			// Facebook Session is not Valid			
			
			findViewById(R.id.connect_with_facebook_button).setVisibility(View.VISIBLE);
			findViewById(R.id.invite_facebook_friends_button).setVisibility(View.GONE);
		}
	}
	
	/**
	 * The settings result goes through the shared logout case, so RESULT_OK from settings logs the
	 * user out.
	 */
	public void settingsClickHandler(View v) {
		if(isLoading==false) { 
			isLoading = true;

			playButtonClickSound();
			
			KontagentHelper.button("LBMainScreen", "settings");
			
			Intent intent = new Intent(this, LBSettingsPopup.class);
			startActivityForResult(intent, SETTINGS_POPUP_ID);
		}
	}

	/**
	 * The inherited startPaymentActivity is given PAYMENT_ACTIVITY_ID, whose result refreshes the
	 * coin count and clears isLoading.
	 */
	public void paymentClickHandler(View v) {
		if(isLoading==false) { 
			isLoading = true;

			playButtonClickSound();
			
			KontagentHelper.button("LBMainScreen", "payment");
			
			startPaymentActivity(null, PAYMENT_ACTIVITY_ID);
		}
	}
	
	/**
	 * Google Play builds open LBAccountPopup and others open LBAmazonAccountPopup, both with type
	 * "carot" and the payment request code.
	 */
	public void buyCoinsClickHandler(View v) {
		if(isLoading==false) { 
			isLoading = true;

			playButtonClickSound();
			
			KontagentHelper.button("LBMainScreen", "buy_coins");
			
			Intent intent = null;
			if (Consts.isGooglePlayApp()) 
			{
				intent = new Intent(this, LBAccountPopup.class);
			} 
			else 
			{
				intent = new Intent(this, LBAmazonAccountPopup.class);
			}
			intent.putExtra("type", "carot");
			
			startActivityForResult(intent, PAYMENT_ACTIVITY_ID);
		}
	}
	
	/**
	 * Prefers the inbox when gifts are waiting, then Send Gift if sending is allowed; otherwise it
	 * toasts and clears the busy flag. Setting m_activityCurrentlyDisplayed keeps the popup queue
	 * paused while the gift screen is open.
	 */
	public void freeGiftsClickHandler(View v) {
		if(isLoading==false) { 
			isLoading = true;

			playButtonClickSound();
			
			KontagentHelper.button("LBMainScreen", "free_gifts");
			
			int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
			
			if( numGifts>0 ) {
				Intent intent = new Intent(this, GiftInboxActivity.class);		
				startActivityForResult(intent,GIFT_INBOX_ACTIVITY_ID);	
				m_activityCurrentlyDisplayed = true;
			}
			else if( GiftInfo.getSharedInstance().canSend()) {	
				Intent intent = new Intent(this, SendGiftActivity.class);			
				startActivityForResult(intent, STARTUP_SEND_GIFT_ACTIVITY_ID);
				m_activityCurrentlyDisplayed = true;
			}
			else {
				isLoading = false;
				toast(getString(R.string.cant_gift));
			}
		}
	}
	
	/**
	 * The INVITE_CONTACTS_ACTIVITY result clears the flags but does not resume the queue.
	 */
	public void inviteContactsButtonClickHandler(View v) {
		if(isLoading==false) { 
			isLoading = true;
			
			playButtonClickSound();
			
			KontagentHelper.button("LBMainScreen", "invite_contacts");
			
			Intent intent = new Intent(this, InviteContactsActivity.class);	
				
			startActivityForResult(intent,INVITE_CONTACTS_ACTIVITY);	
		}
	}
	
	/**
	 * The FACEBOOK_INCENTIVE_ACTIVITY result clears isLoading and resumes the queue.
	 */
	public void facebookButtonClickHandler(View v) {
		if(isLoading==false) { 
			isLoading = true;
			
			playButtonClickSound();
			
			KontagentHelper.button("LBMainScreen", "facebook");
			
			Intent intent = new Intent(this, FacebookIncentiveActivity.class);	
			
			startActivityForResult(intent,FACEBOOK_INCENTIVE_ACTIVITY);	
		}
	}


	public void inviteFacebookFriendsButtonClickHandler(View v) {
		if(isLoading==false) { 
			isLoading = true;

			playButtonClickSound();
			
			KontagentHelper.button("LBMainScreen", "invite_facebook_friends");
			
			Intent intent = new Intent(this, InviteFriendsActivity.class);		
			startActivityForResult(intent,INVITE_FACEBOOK_FRIENDS_ACTIVITY);	
		}
	}
	
	/**
	 * Checks isLoading but does not set it. Aarki is used when enabled, otherwise Tapjoy; when
	 * neither is on, only the click sound and event happen.
	 */
	public void freeCoinsClickHandler(View v) {
		if(isLoading==false) { 
			boolean aarki = (Dashboard.getSharedInstance().getInt("aarki", 0)==1);
			boolean tapjoy = (Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0)!=0);
			if (aarki) {
				showAarki();
			} else if (tapjoy) {
				showTapjoy();
			}
			
			playButtonClickSound();
			KontagentHelper.button("LBMainScreen", "free_coins");
		}
	}
	
	private void showAarki() {
		AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
	}

	/**
	 * Failures from the Tapjoy calls are logged and clear isLoading.
	 */
	private void showTapjoy() {
		try
		{
			// A missing user id is sent as "-1".
			TapjoyConnect.getTapjoyConnectInstance().setUserID(""+ userInfo.getInt("ll_user_id", -1));
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
		catch( Exception exception )
		{
			LLLog.e(TAG, exception);
			isLoading=false;
		}
	}
	
	/**
	 * Runs the Facebook logout off the main thread; both success and error open the login screen
	 * and finish this one, so logout completes either way.
	 */
	private class GetLogoutFacebookTask extends ApiTask {

		public GetLogoutFacebookTask(Context context) {
			super(context, null);

			LLLog.d(TAG, "GetLogoutFacebookTask constructor");
			
			// Uses this screen's own spinner instead of the task's progress dialog.
			this.m_showProgressDialog=false;
		}

		@Override
		protected void onPreExecute() {
			LLLog.d(TAG, "GetLogoutFacebookTask:onPreExecute");
			findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);

			isLoading = true;
		}

		/**
		 * A reply of "true", in any case, becomes {"data_type": "true"}; any other reply is parsed
		 * as JSON. A null reply or a parse failure is caught and returns null, which takes the
		 * error path.
		 */
		protected JSONObject doInBackground(Void... params) {

			LLLog.d(TAG, "GetLogoutFacebookTask:doInBackground");
			JSONObject result = null;
			try {

				String resultString=FacebookHelper.getSharedFacebook().logout(LBMainScreen.this);
				LLLog.d(TAG, "returned resultString from facebook: "+resultString);

				if( resultString.equalsIgnoreCase("true") ) {

					result = new JSONObject();
					result.put("data_type", resultString);
				}
				else if(resultString!=null) {
					result = new JSONObject(resultString);
				}
			}
			catch (MalformedURLException e) {
				LLLog.e(TAG, e);
				isLoading=false;
			}
			catch (IOException e) {		
				LLLog.e(TAG, e);
				isLoading=false;
			}
			catch (Exception e) {		
				LLLog.e(TAG, e);
				isLoading=false;
			}

			return result;
		}

		/**
		 * A non-null result counts as success, even if it holds an error object.
		 */
		protected void onPostExecute(JSONObject json) {
			LLLog.d(TAG, "GetLogoutFacebookTask:onPostExecute");

			if(json != null) {
				processSuccessOnMainThread(json);
			}
			else{
				processErrorOnMainThread(null);
			}
		}

		/**
		 * Skipped once the task's m_destroyed flag is set, so no views are touched and no activity
		 * is started after that.
		 */
		protected void processSuccessOnMainThread(JSONObject json) {
			if( !m_destroyed ) {
				super.processSuccessOnMainThread(json);
				LLLog.d(TAG, "GetLogoutFacebookTask:processSuccessfulJSON");

				findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
				
				Intent intent = new Intent(LBMainScreen.this, LBLoginScreen.class);
				startActivity(intent);
				finish();
			}
		}

		/**
		 * Takes the same steps as success, so a failed Facebook logout still leaves the user on
		 * the login screen.
		 */
		protected void processErrorOnMainThread(JSONObject json) {
			if( !m_destroyed ) {		
				super.processErrorOnMainThread(json);
				LLLog.d(TAG, "GetLogoutFacebookTask:processError");
				
				findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);

				Intent intent = new Intent(LBMainScreen.this, LBLoginScreen.class);
				startActivity(intent);
				finish();
			}
		}
	}
	
	/**
	 * Claims a user bonus on the server, by id or "daily", then either shows the next non-daily
	 * bonus or clears the stored scratch tickets and resumes the popup queue.
	 */
	private class CollectUserBonusTask extends LBApiTask {

		public CollectUserBonusTask(String userBonusId) {
			super(LBMainScreen.this, "bonus/collect", Consts.getUserAcquisitionURL(), Consts.getUmAccessKey());

			// The id is the only request parameter; the endpoint, URL and access key come from the
			// constructor.
			m_apiRequest.setParameter("user_bonus_id", userBonusId);
		}

		
		/**
		 * Ignored once the task's m_destroyed flag is set. Only data_type "success" refreshes the
		 * coins and looks for another bonus; any other data_type just resumes the queue.
		 */
		protected void processSuccessOnMainThread(JSONObject json) {
			if( !m_destroyed ) {
				super.processSuccessOnMainThread(json);

				try {
					if(json.getString("data_type").equals("success")){
						
						updateAccountInfo();
						// If the first listed bonus is not "daily" it is shown with
						// GENERIC_BONUS_POPUP_ID, whose result collects it with a new task, so
						// several bonuses are worked through one per round trip.
						if(json.getJSONObject("account_info").has("user_bonuses"))
						{
							JSONObject bonus = json.getJSONObject("account_info").getJSONArray("user_bonuses").getJSONObject(0);
							String bonusId = String.valueOf(bonus.get("user_bonus_id"));
							
							if(!bonusId.equals("daily"))
							{
								m_activityCurrentlyDisplayed = true;
								Intent intent = new Intent(LBMainScreen.this, LBGenericSplashScreen.class);
								intent.putExtra("title", bonus.getString("bonus_title"));
								intent.putExtra("message", bonus.getString("bonus_message"));
								intent.putExtra("user_bonus_id", bonusId);
								Object bonusImageUrl = bonus.get("bonus_image_url");
								if(!bonusImageUrl.equals(null))
								{
									intent.putExtra("image_url", String.valueOf(bonusImageUrl));
								}
		
								startActivityForResult(intent, GENERIC_BONUS_POPUP_ID);
							}
							else
							{
								// Setting both ticket entries to "{}" removes card_cells, so no
								// scratch ticket is queued or shown again until the server sends a
								// new one.
								userInfoEditor.putString("scratch_ticket_info", "{}");
								userInfoEditor.putString("extra_scratch_ticket_info", "{}");
								userInfoEditor.commit();
								activityManager();
								
								return;
							}
						}
						else
						{
							userInfoEditor.putString("scratch_ticket_info", "{}");
							userInfoEditor.putString("extra_scratch_ticket_info", "{}");
							userInfoEditor.commit();
							activityManager();
							
							
							return;
						}
						
					}
					else
					{
						// For a non-success data_type, the stored tickets are kept and only the
						// queue moves on.
						activityManager();
					}
				}
				catch( JSONException e ) {	
					LLLog.e(TAG, e);
					isLoading=false;
				}
			}
		}


		/**
		 * A failed collection only clears isLoading; the queue is not resumed from here.
		 */
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			super.processErrorOnMainThread(errorJSON);
			isLoading = false;
		}
	}
}
