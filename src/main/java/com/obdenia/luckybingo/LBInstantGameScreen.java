/*
 * Runs the instant bingo screen, where the player picks a card price, buys a card from the
 * backend, watches it revealed in timed steps, and then collects any prize and may see an ad.
 * Card, account and game settings are kept as JSON strings in the default SharedPreferences; the
 * background BackendHandler writes them and the UI methods read them back. Play sends the card
 * cost, and a returned card drives revealPattern, whose delayed runnables end by opening the prize
 * popup. That popup's result calls startNewGame, which clears the stored card and, for a win,
 * sends a collect request. The isLoading flag blocks the price and action buttons while a request
 * or popup is outstanding, isRevealing blocks the system back key during the reveal, and MoPub,
 * SessionM and Vungle integrations are switched on from Dashboard values in onCreate.
 */
package com.obdenia.luckybingo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.sessionm.api.SessionM;
import com.vungle.sdk.VunglePub;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one instant bingo session; it also listens for MoPub interstitial load results so
 * it can retry failed fetches.
 */
public class LBInstantGameScreen extends LuckyActivity implements
		MoPubInterstitial.MoPubInterstitialListener {

	private static final String TAG = "LBInstantGameScreen";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
	 * must stay distinct. DIALOG_POPUP_ID is used as a dialog id with showDialog and removeDialog
	 * instead.
	 */
	private static final int UNPLAYED_CARD_ACTIVITY_ID = 87928;
	private static final int CONFIRM_PRIZE_ACTIVITY_ID = 87924;
	private static final int MOPUB_STATIC_AD_ID = 87944;
	private static final int MOPUB_INTERSTITIAL_ID = 87943;
	private static final int FORCE_UPGRADE_POPUP_ID = 87923;
	private static final int PAYMENT_ACTIVITY_ID = 87930;
	private static final int BUY_COINS_ACTIVITY_ID = 87947;
	private static final int DIALOG_POPUP_ID = 87948;
	private static final int INSUFFICIENT_FUNDS_ID = 87946;
	private static final int LEVELUP_POPUP_ID = 87929;

	/**
	 * These flags are static, so they are shared by every instance of the screen and outlive any
	 * one of them; onCreate recomputes all but the retry count, which is reset only when the
	 * interstitial is set up.
	 */
	private static int m_retryAdFetch;
	private static boolean instantBingoAdEnabled;
	private static boolean m_sessionMEnabled;
	private static boolean m_videoIncentiveAdEnabled;
	/**
	 * Set by playClickHandler when the chosen cost covers the whole rounded balance, read when the
	 * card response arrives to log the wager_all action, and cleared in onCreate and by the
	 * SessionM runnable.
	 */
	private static boolean hasWageredAll;

	public SessionM sm;
	private Handler m_handler;

	private MoPubInterstitial m_interstitialAd;

	private ObdeNiaBackendHandler llBackend;
	/**
	 * True while a backend request, reveal or popup is pending; every price and action click
	 * handler checks it first and does nothing while it is set.
	 */
	private boolean isLoading;
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	/**
	 * Backend tasks still running; each adds itself in onPreExecute and removes itself in
	 * onPostExecute, and onDestroy cancels whatever remains.
	 */
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	/**
	 * Views that have been given an animation, kept so onDestroy can clear each animation before
	 * the screen goes away.
	 */
	private ArrayList<View> animatedViewList;
	private CountDownTimer animationTimer;

	// reveal state and sounds
	private boolean isRevealing;
	/**
	 * Each player is created once in onCreate from a raw resource, passed to playSound when
	 * needed, and released and nulled in onDestroy.
	 */
	private MediaPlayer instantBingoRevealSound;
	private MediaPlayer instantWinSound;
	private MediaPlayer meowSound;
	private MediaPlayer daubSound;
	private MediaPlayer levelupSound;
	private MediaPlayer failSound;
	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	private MediaPlayer earnXPSound;

	/**
	 * Loaded lazily on first use and then reused; performXPAnimation replaces the listener on
	 * earnXpAnimation each time it runs.
	 */
	Animation valueDecreaseAnimation;
	Animation valueIncreaseAnimation;
	Animation earnXpAnimation;
	Animation catSpinAnimation;
	Animation freeSpotAnimation;

	private final int m_musicResourceId = R.raw.instant_bingo;

	private Dialog m_dialog = null;

	/* Video data */
	private int m_slotsMember = 0;
	/**
	 * Targeting data read from the stored user_info JSON in onCreate; it becomes MoPub keywords
	 * and the age and gender given to VunglePub.init. m_slotsMember is only ever 0 or 1.
	 */
	private int m_age = 0;
	private String m_gender = "";
	private String m_country = "";

	/**
	 * Reads the ad flags and user targeting data, sets up the optional SDKs, creates the sound
	 * players and task lists, and then builds the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LLLog.d(TAG, "onCreate");

		userInfo = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();

		// Instant ads need three things at once: a Dashboard value of 1, a finished tutorial flag
		// in preferences, and a positive UserInfo ad check.
		instantBingoAdEnabled = (Dashboard.getSharedInstance().getInt(
				"instant_ad_placement") == 1)
				&& userInfo.getBoolean("lab_tutorial_complete", false)
				&& UserInfo.getSharedInstance().getAdsAreValid();

		m_sessionMEnabled = (Dashboard.getSharedInstance().getInt("sessionm", 0) == 1);

		// The coin video offer also waits out the Dashboard interval since it was last watched;
		// see hasBeenGreaterThan24Hours.
		m_videoIncentiveAdEnabled = (Dashboard.getSharedInstance().getInt(
				"video_insufficient_coins_ad") == 1) && hasBeenGreaterThan24Hours();

		if (instantBingoAdEnabled || m_videoIncentiveAdEnabled) {
			try {
				// A missing user_info preference parses as an empty object, and the length check
				// below then skips every read.
				String str = userInfo.getString("user_info", "{}");
				JSONObject json = new JSONObject(str);

				if (json.length() > 0) {

					// getInt and getString throw JSONException on a missing key, so the first
					// absent key ends the parsing and any later fields keep their defaults.
					if (json.getInt("birthday") > 0) {
						m_age = json.getInt("birthday");
					}

					if (json.getString("gender") != null) {
						m_gender = json.getString("gender");
					}

					if (json.getString("country") != null) {
						m_country = json.getString("country");
					}

					if (json.getInt("slots_member") > 0) {
						m_slotsMember = 1;
					}
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}

		if (instantBingoAdEnabled) {
			// Keywords take the form "m_age:30,m_gender:female,country:XX,slots_user:1", built
			// from the values read above.
			m_interstitialAd = new MoPubInterstitial(this,
					Consts.getMoPubInstantInterstitialAd());
			m_interstitialAd.setKeywords("m_age:" + m_age + ",m_gender:"
					+ m_gender + ",country:" + m_country + ",slots_user:"
					+ m_slotsMember);
			m_retryAdFetch = 0;
			loadMoPubInterstitials();
		}

		if (m_sessionMEnabled) {
			sm = com.sessionm.api.ext.SessionM.getInstance();
			sm.setAutopresentMode(false);
			m_handler = new Handler();
		}
		
		if (m_videoIncentiveAdEnabled) {
			// Vungle gender code: 1 for female, 0 for male, and -1 for anything else, including
			// the empty default.
			int userGender = -1;
			
			if (m_gender.equals("female")) {
				userGender = 1;
			} else if (m_gender.equals("male")) {
				userGender = 0;
			}
			
			VunglePub.init(this, getPackageName(), m_age, userGender);
			VunglePub.setEventListener(new VunglePubEventListener());
		}

		llBackend = new ObdeNiaBackendHandler();
		isLoading = false;
		hasWageredAll = false;

		// Players are created with the application context, so they are not tied to this
		// activity's window.
		instantBingoRevealSound = MediaPlayer.create(getApplicationContext(),
				R.raw.scratch_card_reveal);
		instantWinSound = MediaPlayer.create(getApplicationContext(),
				R.raw.bingo_success);
		daubSound = MediaPlayer.create(getApplicationContext(), R.raw.daub);

		creditAccountSound = MediaPlayer.create(getApplicationContext(),
				R.raw.win_coins);
		debitAccountSound = MediaPlayer.create(getApplicationContext(),
				R.raw.pay_coin);

		meowSound = MediaPlayer.create(getApplicationContext(),
				R.raw.simple_meow);
		earnXPSound = MediaPlayer.create(getApplicationContext(), R.raw.earnxp);
		levelupSound = MediaPlayer.create(getApplicationContext(),
				R.raw.levelup);
		failSound = MediaPlayer.create(getApplicationContext(),
				R.raw.bingo_checkin_fail);

		handlerList = new ArrayList<AsyncTask<String, Integer, String>>();
		animatedViewList = new ArrayList<View>();

		// Runs last because it reads userInfo and may start the unplayed-card popup, so
		// preferences and lists must already be set.
		updateGameScreen();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (m_sessionMEnabled) {
			sm.onActivityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer = null;
		}

		if (m_sessionMEnabled) {
			sm.onActivityStop(this);
		}
	}

	@Override
	protected void onResume() {
		// Background music is started or continued before super.onResume, so returning from any
		// popup keeps the same track playing.
		MusicPlayer.getSharedInstance().playOrContinue(m_musicResourceId);

		if (m_sessionMEnabled) {
			sm.onActivityResume(this);
		}
		
		if (m_videoIncentiveAdEnabled) {
			VunglePub.onResume();
		}

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (m_sessionMEnabled) {
			sm.onActivityPause(this);
		}
		
		if (m_videoIncentiveAdEnabled) {
			VunglePub.onPause();
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Preference and backend handles are dropped first; a task still running in the background
		// could reach these fields after this point.
		llBackend = null;
		userInfo = null;
		userInfoEditor = null;

		if (m_interstitialAd != null) {
			m_interstitialAd.destroy();
		}

		if (daubSound != null) {
			daubSound.release();
			daubSound = null;
		}

		if (failSound != null) {
			failSound.release();
			failSound = null;
		}

		if (creditAccountSound != null) {
			creditAccountSound.release();
			creditAccountSound = null;
		}

		if (debitAccountSound != null) {
			debitAccountSound.release();
			debitAccountSound = null;
		}

		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimer = null;
		}

		if (meowSound != null) {
			meowSound.release();
			meowSound = null;
		}

		if (earnXPSound != null) {
			earnXPSound.release();
			earnXPSound = null;
		}

		if (instantBingoRevealSound != null) {
			instantBingoRevealSound.release();
			instantBingoRevealSound = null;
		}

		if (instantWinSound != null) {
			instantWinSound.release();
			instantWinSound = null;
		}

		if (levelupSound != null) {
			levelupSound.release();
			levelupSound = null;
		}

		// cancel(true) interrupts each running task, and AsyncTask then calls onCancelled instead
		// of onPostExecute for it, so no result reaches the torn-down views.
		if (handlerList != null) {
			for (int i = 0; i < handlerList.size(); i++) {
				if (handlerList.get(i) != null) {
					handlerList.get(i).cancel(true);
				}
			}

			handlerList.clear();
			handlerList = null;
		}

		if (animatedViewList != null) {
			for (int i = 0; i < animatedViewList.size(); i++) {
				animatedViewList.get(i).clearAnimation();
			}

			animatedViewList.clear();
			animatedViewList = null;
		}

		// The free spot image may still carry the spin or back animation, which is started outside
		// animatedViewList in animateFreeSpot.
		ImageView freeSpot = (ImageView) findViewById(R.id.bingo_card_free_spot);

		if (freeSpot != null) {
			freeSpot.clearAnimation();
		}

		if (sm != null) {
			sm = null;
		}

		if (m_handler != null) {
			m_handler = null;
		}

		super.onDestroy();
	}

	@Override
	protected int getRootViewId() {
		// Root view id handed to LuckyActivity; updateGameScreen looks up the same id to unbind
		// the old layout's drawables.
		return R.id.instant_game_screen_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Method will trigger after initialization of interstitial ads.
	 */
	public void loadMoPubInterstitials() {
		// The listener is set before load so OnInterstitialLoaded or OnInterstitialFailed reach
		// this activity; callers must only invoke this when m_interstitialAd exists, which means
		// the instant ad flag was on in onCreate.
		m_interstitialAd.setListener(this);
		m_interstitialAd.load();
	}

	@Override
	public void OnInterstitialLoaded() {

	}

	@Override
	public void OnInterstitialFailed() {
		// Retries the load off the UI thread. The shared counter is checked before each attempt
		// and incremented after it, so counts 0 through 4 allow five retries in total until
		// onCreate resets it.
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					if (m_retryAdFetch < 5) {
						if (!m_interstitialAd.isReady()) {
							m_interstitialAd.load();
							KontagentHelper.adFailed("mopub", "interstitial");
						}

						m_retryAdFetch++;
					}
				} catch (Exception e) {
					LLLog.e(TAG, e);
				}
			}
		});

		if (m_destroyed == false) {
			th.start();
		}
	}

	/**
	 * AdClassification picks a type at random. Both interstitial types show the MoPub interstitial
	 * if it is ready and otherwise fall back to the static LBAdPopup, while an unrecognised type
	 * goes straight to SessionM.
	 */
	private void handleAdLogic() {
		AdClassification interstitial = new AdClassification("instant");
		String type = interstitial.showRandom();

		if (type.equals("interstitial_ad")) {
			if (m_interstitialAd.isReady()) {
				m_interstitialAd.show();
				KontagentHelper.adShown("mopub", "interstitial");
			} else {
				Intent intent = new Intent(this, LBAdPopup.class);
				intent.putExtra("static_ad_id",
						Consts.getMoPubInstantStaticAd());
				intent.putExtra("static_banner_id",
						Consts.getMoPubInstantBannerAd());
				startActivityForResult(intent, MOPUB_STATIC_AD_ID);
			}
		} else if (type.equals("interstitial_video")) {
			if (m_interstitialAd.isReady()) {
				m_interstitialAd.show();
				KontagentHelper.adShown("mopub", "interstitial");
			} else {
				Intent intent = new Intent(this, LBAdPopup.class);
				intent.putExtra("static_ad_id",
						Consts.getMoPubInstantStaticAd());
				intent.putExtra("static_banner_id",
						Consts.getMoPubInstantBannerAd());
				startActivityForResult(intent, MOPUB_STATIC_AD_ID);
			}
		} else if (type.equals("static_ad")) {
			Intent intent = new Intent(this, LBAdPopup.class);
			intent.putExtra("static_ad_id", Consts.getMoPubInstantStaticAd());
			intent.putExtra("static_banner_id",
					Consts.getMoPubInstantBannerAd());
			startActivityForResult(intent, MOPUB_STATIC_AD_ID);
		} else {
			handleSessionM();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LLLog.d(TAG, "onActivityResult: requestCode:" + requestCode
				+ " resultCode: " + resultCode);

		switch (requestCode) {
		case FORCE_UPGRADE_POPUP_ID:
			// Accepting the upgrade opens the store listing for the package saved with the
			// response, or this app's own package if none was saved; declining closes the screen.
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts
						.getMarketLink()
						+ userInfo.getString("upgrade_package", getPackageName()))));
			} else {
				finish();
			}

			break;
		case CONFIRM_PRIZE_ACTIVITY_ID:
			// Runs whatever the prize popup returned. When ads are off SessionM is shown here;
			// otherwise the ad path runs first, and its popup result triggers SessionM later.
			findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
			startNewGame();

			if (!instantBingoAdEnabled) {
				handleSessionM();
			}

			break;
		case UNPLAYED_CARD_ACTIVITY_ID:
			// OK reveals the stored card. Otherwise, while a card is still stored, the same popup
			// is opened again, so the player cannot leave it unplayed this way.
			if (resultCode == RESULT_OK) {
				isLoading = true;
				revealPattern();
			} else {
				try {
					JSONObject jsonScratchTicket = new JSONObject(userInfo
							.getString("instant_bingo_card", "{}"));
					if (jsonScratchTicket.length() > 0) {
						Intent intent = new Intent(this,
								LBContinuePopup.class);
						intent.putExtra("header",
								this.getString(R.string.instant_bingo_unplayed_card_header));
						intent.putExtra("message",
								this.getString(R.string.instant_bingo_unplayed_card_text));
						intent.putExtra("ok_label",
								this.getString(R.string.instant_bingo_play_now_label));

						startActivityForResult(intent, UNPLAYED_CARD_ACTIVITY_ID);
					}
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
			}

			break;
		case PAYMENT_ACTIVITY_ID:
			// The payment screen may have changed the balance, so the account bar is redrawn from
			// preferences.
			isLoading = false;
			updateAccountInfo();
			break;
		case MOPUB_INTERSTITIAL_ID:
			// Reloads the interstitial for the next round before showing SessionM.
			if (instantBingoAdEnabled) {
				loadMoPubInterstitials();
				handleSessionM();
			}
			isLoading = false;
			break;
		case MOPUB_STATIC_AD_ID:
			// An OK from the static ad popup turns instant ads off for every instance until
			// onCreate recomputes the flag, so the reload and SessionM step just below is then
			// skipped.
			if (resultCode == RESULT_OK) {
				instantBingoAdEnabled = false;

				Intent intent = new Intent(this, LBContinuePopup.class);
				intent.putExtra("header",
						this.getString(R.string.turn_off_ads_header));
				intent.putExtra("message",
						this.getString(R.string.turn_off_ads_body));
				intent.putExtra("ok_label",
						this.getString(R.string.accept_button_label));

				startActivity(intent);
			}

			if (instantBingoAdEnabled) {
				loadMoPubInterstitials();
				handleSessionM();
			}
			isLoading = false;
			break;

		case INSUFFICIENT_FUNDS_ID:
			((ImageView) findViewById(R.id.bingo_card_free_spot)).clearAnimation();
			// Result of the automatic coin purchase: success refreshes the coin display, and any
			// other result offers the reward video if it is enabled and one is ready.
			if (resultCode == RESULT_OK) {
				updateAccountInfo();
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
		case BUY_COINS_ACTIVITY_ID:
			((ImageView) findViewById(R.id.bingo_card_free_spot)).clearAnimation();
			// OK on the out-of-coins popup starts the automatic purchase, whose result returns
			// here as INSUFFICIENT_FUNDS_ID.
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
		case LEVELUP_POPUP_ID:
			isLoading = false;
			break;
		default:
			isLoading = false;
			break;
		}
	}

	@Override
	public void toast(String message) {
		// Shows a long toast using the app's own toast layout instead of the platform default
		// view.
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

	public void setBackground() {
		findViewById(R.id.instant_game_screen_background)
				.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.default_background));
	}
	
	public boolean hasBeenGreaterThan24Hours() {
		// Returns true if the video was never recorded, stored as 0, or if more than the Dashboard
		// interval has passed. With the default of 86,400,000 ms, a video shown 1,000,000 ms ago
		// gives false.
		long lastTimeDisplayed = UserInfo.getSharedInstance().getCurrentTimeInMillis();
		long currentTime = System.currentTimeMillis();
		
		long intervalTime = Dashboard
				.getSharedInstance().getLong("video_insufficient_coins_interval_time", 86400000);

		return (lastTimeDisplayed == 0 || (currentTime - lastTimeDisplayed) > intervalTime);
	}

	/**
	 * Chooses the Google Play or Amazon purchase activity by build, asks it for a coin package,
	 * and routes the result through INSUFFICIENT_FUNDS_ID.
	 */
	public void startShadowPurchase() {
		Intent intent;
		if (Consts.isGooglePlayApp()) {
			intent = new Intent(this, LBAutoPurchase.class);
		} else {
			intent = new Intent(this, LBAutoPurchaseAmazon.class);
		}
		intent.putExtra("coin_package", true);
		startActivityForResult(intent, INSUFFICIENT_FUNDS_ID);
	}

	/**
	 * Rebuilds the whole screen from preferences: it sets the price, fills the pay table, and
	 * prompts about any stored unplayed card. It is called from onCreate, from startNewGame, and
	 * from revealPattern when the card has no cells.
	 */
	private void updateGameScreen() {
		View rootView = findViewById(R.id.instant_game_screen_root_view);

		if (rootView != null) {
			// Old drawables are unbound and collection is requested before the layout is replaced,
			// so bitmaps from the previous screen can be freed.
			unbindDrawables(rootView);
			System.gc();
		}

		setContentView(R.layout.instant_game_screen_view);
		setBackground();

		// The grey overlay hides the card until revealPattern sets it to GONE; the cast requires
		// the overlay background to be a GradientDrawable.
		try {
			((GradientDrawable) ((TextView) findViewById(R.id.instant_game_screen_bingo_card_overlay))
					.getBackground())
					.setColor(this.getResources().getColor(R.color.clear_dark_grey));
			findViewById(R.id.instant_game_screen_bingo_card_overlay)
					.setVisibility(View.VISIBLE);

			int initialBet = Dashboard.getSharedInstance().getInt(
					"IB_default_bet", 500);

			JSONObject jsonAccount = new JSONObject(userInfo.getString(
					"account_info", "{}"));

			int coinBalance = jsonAccount.optInt("coins", 500);

			JSONObject jsonInstantGameInfo = new JSONObject(userInfo.getString(
					"instant_bingo_info", "{}"));
			int defaultCardPrice = jsonInstantGameInfo.optInt("IB_CARD_PRICE",
					100);

			// Example: a balance of 12,345 at the default 5 percent gives 617.25, which rounds to
			// 617; 617 / 100 is 6, giving an initial bet of 600. Balances of 5,000 or less keep
			// the Dashboard default bet.
			if (coinBalance > 5000) {
				// initialize bid to default bet percent if coin balance is
				// greater than 5K
	            float percent = Dashboard.getSharedInstance().getInt("IB_default_bet_percent", 5);
				
	            // Dashboard provides percentage of available coins, so make it a ratio
	            int temp = Math.round(coinBalance * (percent / 100)); 
	             
	            // round down amount to nearest 100
	            initialBet = (int) (Math.ceil(temp / 100) * 100); 
			}

			// A price saved by the last play takes precedence, so the computed initial bet is used
			// only when no price has been saved.
			int cardPrice = userInfo.getInt("instant_bingo_last_card_price",
					initialBet);

			((TextView) findViewById(R.id.instant_bingo_card_price_value))
					.setText(Integer.toString(cardPrice));
			updateElements(cardPrice);

			updateAccountInfo();

			// Integer division: a 2,500 card with a 100 default gives 25, while a 250 card gives
			// 2.
			int prizeMultiplier = (cardPrice / defaultCardPrice);

			JSONArray jsonPayTable = jsonInstantGameInfo
					.getJSONArray("pay_table");

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout payTable = (LinearLayout) findViewById(R.id.instant_game_screen_pay_table_linear_layout);

			int len = jsonPayTable.length();
			// Only entries with a positive coins_prize get a row. Cells 1 to 25 whose key holds 1
			// are marked with a red daub on the small card, found by the text tag plus the cell
			// number.
			for (int i = 0; i < len; i++) {

				if (jsonPayTable.getJSONObject(i).getInt("coins_prize") > 0) {
					RelativeLayout payTableItem = (RelativeLayout) inflater
							.inflate(
									R.layout.instant_game_screen_pay_table_view,
									payTable, false);

					((TextView) payTableItem
							.findViewById(R.id.instant_game_screen_pay_table_item_prize))
							.setText(Integer.toString(jsonPayTable
									.getJSONObject(i).getInt("coins_prize")
									* prizeMultiplier));

					LinearLayout smallBingoCard = (LinearLayout) payTableItem
							.findViewById(R.id.instant_game_screen_pay_table_item_pattern);

					for (int j = 1; j < 26; j++) {
						if (jsonPayTable.getJSONObject(i).getInt(
								Integer.toString(j)) == 1) {
							((ImageView) smallBingoCard
									.findViewWithTag(this
											.getString(R.string.text_tag) + j))
									.setImageDrawable(this.getResources()
											.getDrawable(R.drawable.daub_red));
						}
					}

					payTable.addView(payTableItem);
				}
			}

			// A non-empty stored card is one that was bought but never revealed; the popup result
			// is handled under UNPLAYED_CARD_ACTIVITY_ID.
			JSONObject jsonScratchTicket = new JSONObject(userInfo.getString(
					"instant_bingo_card", "{}"));
			if (jsonScratchTicket.length() > 0) {
				Intent intent = new Intent(this, LBContinuePopup.class);
				intent.putExtra("header",
						this.getString(R.string.instant_bingo_unplayed_card_header));
				intent.putExtra("message",
						this.getString(R.string.instant_bingo_unplayed_card_text));
				intent.putExtra("ok_label",
						this.getString(R.string.instant_bingo_play_now_label));

				startActivityForResult(intent, UNPLAYED_CARD_ACTIVITY_ID);
			}

		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}

	private void handleSessionM() {
		// Posts the SessionM achievement screen 250 ms later and clears hasWageredAll. It relies
		// on m_handler, which exists only when SessionM was enabled in onCreate.
		if (m_sessionMEnabled) {
			Runnable r = new Runnable() {
				public void run() {
					hasWageredAll = false;
					
					if (sm != null) {
						sm.presentActivity(com.sessionm.api.SessionM.ActivityType.ACHIEVEMENT);
					}
				}
			};

			m_handler.postDelayed(r, 250);
		}
	}

	/**
	 * Recomputes the prize in each existing pay table row and resizes the price text. Prices below
	 * the default count as the default, so 50 with a default of 100 gives a multiplier of 1.
	 */
	private void updateElements(int cardPrice) {
		try {
			JSONObject jsonInstantGameInfo = new JSONObject(userInfo.getString(
					"instant_bingo_info", "{}"));

			int defaultCardPrice = jsonInstantGameInfo.optInt("IB_CARD_PRICE",
					100);
			int actualCardPrice = Math.max(cardPrice, defaultCardPrice);

			int prizeMultiplier = actualCardPrice / defaultCardPrice;

			JSONArray jsonPayTable = jsonInstantGameInfo
					.getJSONArray("pay_table");

			LinearLayout payTable = (LinearLayout) findViewById(R.id.instant_game_screen_pay_table_linear_layout);

			// Row i reads pay table entry i + 1, which matches the rows built in updateGameScreen
			// only when entry 0 is the single entry without a coins prize.
			for (int i = 0; i < payTable.getChildCount(); i++) {
				RelativeLayout payTableItem = (RelativeLayout) payTable
						.getChildAt(i);
				((TextView) payTableItem
						.findViewById(R.id.instant_game_screen_pay_table_item_prize))
						.setText(""
								+ ((long) prizeMultiplier * jsonPayTable
										.getJSONObject(i + 1).getInt(
												"coins_prize")));
			}

			TextView tv = (TextView) findViewById(R.id.instant_bingo_card_price_value);

			// Under 10,000 the size is 30sp, under 100,000 it is 25sp, under 1,000,000 it is 20sp,
			// and anything larger stays at 16sp; for example, 25,000 shows at 25sp.
			float textSize = 16;
			if (cardPrice < 10000) {
				textSize = 30;
			} else if (cardPrice < 100000) {
				textSize = 25;
			} else if (cardPrice < 1000000) {
				textSize = 20;
			}

			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			tv.setText(Integer.toString(cardPrice));
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}

	/**
	 * Reveals the stored card in three timed steps, all posted on the root view so they run on the
	 * UI thread. Right away it writes the cell numbers, at 2000 ms it colours daubed cells, and at
	 * 4500 ms it marks pattern cells and plays the result sound before opening the prize popup.
	 */
	private void revealPattern() {
		try {
			findViewById(R.id.instant_game_screen_bingo_card_overlay)
					.setVisibility(View.GONE);

			JSONObject jsonScratchTicket = new JSONObject(userInfo.getString(
					"instant_bingo_card", "{}"));

			// Without card_cells there is nothing to show, so the screen is rebuilt; the delayed
			// steps below are still posted and log their own failures.
			if (!jsonScratchTicket.has("card_cells")) {
				this.updateGameScreen();
			} else {
				LinearLayout bingoCard = (LinearLayout) findViewById(R.id.game_screen_bingo_card_frame);

				bingoCard.invalidate();

				for (int i = 1; i < 26; i++) {
					JSONObject jsonCell = jsonScratchTicket.getJSONObject(
							"card_cells").getJSONObject(Integer.toString(i));

					// Cell 13 is the free spot in the middle of the 5x5 card and has no number.
					if (i != 13) {
						TextView daubTextView = (TextView) bingoCard
								.findViewWithTag(this
										.getString(R.string.daub_tag) + i);

						daubTextView.setText(Integer.toString(jsonCell
								.getInt("value")));
					}
				}
			}
		} catch (Exception e) {
			LLLog.e(TAG, e);
			isLoading = false;
		}

		// Each delayed step reads the card again from preferences, so the card must stay stored
		// until startNewGame clears it after the prize popup.
		findViewById(R.id.instant_game_screen_root_view).postDelayed(
				new Runnable() {

					public void run() {
						try {

							JSONObject jsonScratchTicket = new JSONObject(
									userInfo.getString("instant_bingo_card",
											"{}"));

							LinearLayout bingoCard = (LinearLayout) findViewById(R.id.game_screen_bingo_card_frame);

							for (int i = 1; i < 26; i++) {

								if (i != 13) {
									JSONObject jsonCell = jsonScratchTicket
											.getJSONObject("card_cells")
											.getJSONObject(Integer.toString(i));

									final TextView cellTextView = (TextView) bingoCard
											.findViewWithTag(LBInstantGameScreen.this.getString(R.string.text_tag)
													+ i);
									final TextView daubTextView = (TextView) bingoCard
											.findViewWithTag(LBInstantGameScreen.this.getString(R.string.daub_tag)
													+ i);

									if ((jsonCell.getInt("daubed") == 1)
											&& (cellTextView != null)
											&& (daubTextView != null)) {

										runOnUiThread(new Runnable() {
											public void run() {
												daubTextView
														.setBackgroundDrawable(LBInstantGameScreen.this
																.getResources()
																.getDrawable(
																		R.drawable.daub_blue));
												daubTextView
														.setTextColor(LBInstantGameScreen.this
																.getResources()
																.getColor(
																		R.color.white));
											}
										});

									}
								}
							}

							playSound(instantBingoRevealSound);
						} catch (Exception e) {
							LLLog.e(TAG, e);
						}
					}

				}, 2000L);

		// isRevealing stays true from this step until the prize popup is launched, so the system
		// back key is ignored for that whole window.
		findViewById(R.id.instant_game_screen_root_view).postDelayed(
				new Runnable() {
					public void run() {
						try {
							isRevealing = true;

							JSONObject jsonScratchTicket = new JSONObject(userInfo.getString("instant_bingo_card", "{}"));

							LinearLayout bingoCard = (LinearLayout) findViewById(R.id.game_screen_bingo_card_frame);

							if (jsonScratchTicket.getInt("prize") == 0) {
								playSound(failSound);
							} else {
								playSound(instantWinSound);
							}

							for (int i = 1; i < 26; i++) {

								if (i != 13) {
									JSONObject jsonCell = jsonScratchTicket
											.getJSONObject("card_cells")
											.getJSONObject(Integer.toString(i));

									final TextView cellTextView = (TextView) bingoCard
											.findViewWithTag(LBInstantGameScreen.this.getString(R.string.text_tag)
													+ i);
									final TextView daubTextView = (TextView) bingoCard
											.findViewWithTag(LBInstantGameScreen.this.getString(R.string.daub_tag)
													+ i);

									// Only cells that are both in the winning pattern and daubed
									// switch to the red and tan win look.
									if ((jsonCell.getInt("pattern") == 1)
											&& (jsonCell.getInt("daubed") == 1)) {
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													if ((cellTextView != null)
															&& (daubTextView != null)) {
														cellTextView
																.setBackgroundDrawable(LBInstantGameScreen.this
																		.getResources()
																		.getDrawable(
																				R.drawable.tan_bingo_square));

														daubTextView
																.setBackgroundDrawable(LBInstantGameScreen.this
																		.getResources()
																		.getDrawable(
																				R.drawable.daub_red));
														daubTextView
																.setTextColor(LBInstantGameScreen.this
																		.getResources()
																		.getColor(
																				R.color.white));
													}
												} catch (Exception e) {
													LLLog.e(TAG, e);
												}
											}
										});
									}
								}
							}

							findViewById(R.id.instant_game_screen_root_view)
									.postDelayed(
											new Runnable() {
												public void run() {

													startActivityForResult(
															new Intent(LBInstantGameScreen.this, LBInstantGameScreenPrizePopup.class),
															CONFIRM_PRIZE_ACTIVITY_ID);

													isRevealing = false;
												}
											},
											jsonScratchTicket.getInt("prize") == 0 ? 0
													: 3000);

						} catch (Exception e) {
							LLLog.e(TAG, e);
						}
					}
				}, 4500L);
	}

	/**
	 * Ends the round. It clears the stored card, rebuilds the screen, and either sends a collect
	 * request for a winning card or goes to the ad step for a losing one.
	 */
	private void startNewGame() {

		try {
			isLoading = true;

			JSONObject jsonScratchTicket = new JSONObject(userInfo.getString(
					"instant_bingo_card", "{}"));

			// The id is read before the stored card is cleared; a card without card_id throws
			// here, which leaves the card stored and skips the rebuild.
			int cardId = jsonScratchTicket.getInt("card_id");

			// The card is cleared before updateGameScreen, so the rebuild does not offer the
			// just-played card as unplayed.
			userInfoEditor.putString("instant_bingo_card", "{}");
			userInfoEditor.commit();

			updateGameScreen();

			if (jsonScratchTicket.optInt("prize", 0) > 0) {

				// A random non-negative int, from 0 up to but not including Integer.MAX_VALUE,
				// sent with the request along with the user and session ids.
				int salt = (int) (Math.random() * Integer.MAX_VALUE);

				new BackendHandler()
						.execute(new String[] {
								new JSONObject()
										.put("ll_user_id",
												userInfo.getInt("ll_user_id", 0))
										.put("session_id",
												userInfo.getString(
														"session_id", null))
										.put("card_id", cardId).put("salt",
												salt).toString(),
								"game/instant/cards/collect" });
			} else {
				isLoading = false;

				if (instantBingoAdEnabled) {
					handleAdLogic();
				}
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
			isLoading = false;
		}
	}

	/**
	 * Redraws coins, XP and level from the stored account_info, then consumes each delta flag: it
	 * plays the matching sound and animation once and sets the flag back to 0.
	 */
	private void updateAccountInfo() {
		try {
			JSONObject jsonAccount = new JSONObject(userInfo.getString(
					"account_info", "{}"));

			if (jsonAccount.length() > 0) {

				TextView xp_text = (TextView) findViewById(R.id.xp_value);
				TextView coins_text = (TextView) findViewById(R.id.coins_value);

				int coins = jsonAccount.getInt("coins");
				// Groups thousands, so 1234567 shows as "1,234,567"; from one million up the text
				// drops to 11sp to fit.
				DecimalFormat formatter = new DecimalFormat("#,###");

				coins_text.setText(formatter.format(jsonAccount.getInt("coins")));

				if (coins >= 1000000) {
					((TextView) findViewById(R.id.coins_value)).setTextSize(
							TypedValue.COMPLEX_UNIT_SP, 11);
				}

				updateLevelText(jsonAccount);

				int coins_delta = userInfo.getInt("coins_delta", 0);
				int xp_delta = userInfo.getInt("xp_delta", 0);
				int level_delta = userInfo.getInt("level_delta", 0);

				// coins_delta is written by BackendHandler as +1, -1 or 0, comparing the old and
				// new balances.
				if (coins_delta == 1) {

					playSound(creditAccountSound);
					userInfoEditor.putInt("coins_delta", 0);

					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(
								this, R.anim.value_increase);
					}

					coins_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(coins_text);
				} else if (coins_delta == -1) {

					playSound(debitAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();

					if (valueDecreaseAnimation == null) {
						valueDecreaseAnimation = AnimationUtils.loadAnimation(
								this, R.anim.value_decrease);
					}

					valueDecreaseAnimation.setAnimationListener(AlphaTextView
							.getListener());

					coins_text.startAnimation(valueDecreaseAnimation);
					animatedViewList.add(coins_text);
				}
				if (xp_delta == 1) {
					playSound(earnXPSound);
					userInfoEditor.putInt("xp_delta", 0);

					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(
								this, R.anim.value_increase);
					}

					xp_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(xp_text);
				}

				if (level_delta == 1) {
					playSound(levelupSound);
					userInfoEditor.putInt("level_delta", 0);

					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(
								this, R.anim.value_increase);
					}

					TextView level_text = (TextView) findViewById(R.id.level_value);

					level_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(level_text);
				}

				// A single commit saves every flag reset made above; the debit branch has already
				// committed its own reset.
				userInfoEditor.commit();
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}

	/**
	 * Starts the free spot animation on the card's centre image, which is played when leaving the
	 * screen.
	 */
	private void animateFreeSpot() {
		if (freeSpotAnimation == null) {
			freeSpotAnimation = AnimationUtils.loadAnimation(this,
					R.anim.animate_free_spot);
		}

		ImageView freeSpot = (ImageView) findViewById(R.id.bingo_card_free_spot);

		if (freeSpot != null) {
			freeSpot.startAnimation(freeSpotAnimation);
		}
	}

	/**
	 * Shows "+N XP" over the card and hides it again when the animation ends; for example, 25
	 * shows as "+25XP".
	 */
	private void performXPAnimation(int xp_amount) {

		if (earnXpAnimation == null) {
			earnXpAnimation = AnimationUtils.loadAnimation(this, R.anim.earn_xp);
		}

		final TextView earnedXpTextView = (TextView) findViewById(R.id.instant_bingo_earned_xp_animation_view);
		earnedXpTextView.setText("+" + xp_amount + "XP");
		earnedXpTextView.setVisibility(View.VISIBLE);

		earnXpAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				earnedXpTextView.setVisibility(View.GONE);
			}
		});

		earnedXpTextView.startAnimation(earnXpAnimation);
		animatedViewList.add(earnedXpTextView);
	}

	@Override
	public void onBackPressed() {
		// During the reveal the system back key is swallowed; at other times it shows the spinner
		// and leaves the screen.
		if (isRevealing == false) {
			findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
			playButtonClickSound();
			KontagentHelper.button("LBInstantGameScreen", "back");
			animateFreeSpot();

			super.onBackPressed();
		}
	}

	public void backClickHandler(View v) {
		// The on-screen back button uses isLoading instead, and it sets the flag so that a second
		// tap does nothing.
		if (isLoading == false) {
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.button("LBInstantGameScreen", "back");
			animateFreeSpot();

			super.onBackPressed();
		}
	}

	public void paymentClickHandler(View v) {
		if (isLoading == false) {
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.button("LBInstantGameScreen", "payment");
			animateFreeSpot();

			// startPaymentActivity comes from the base class; its result arrives as
			// PAYMENT_ACTIVITY_ID and clears isLoading there.
			startPaymentActivity(null, PAYMENT_ACTIVITY_ID);
		}
	}

	public void freeSpotClickHandler(View v) {
	}

	public void incrementClickHandler(View v) {
		if (isLoading == false) {
			try {
				JSONObject jsonInstantGameInfo = new JSONObject(
						userInfo.getString("instant_bingo_info", "{}"));
				int defaultCardPrice = jsonInstantGameInfo.optInt(
						"IB_CARD_PRICE", 100);

				TextView cardPriceView = (TextView) findViewById(R.id.instant_bingo_card_price_value);
				// The displayed price text is the single source of the current price; every price
				// button parses it, adjusts it and writes it back.
				int cardPrice = Integer.parseInt(cardPriceView.getText()
						.toString());
				cardPrice += defaultCardPrice;
				cardPriceView.setText(Integer.toString(cardPrice));
				updateElements(cardPrice);
				playButtonClickSound();
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}

	public void decrementClickHandler(View v) {
		if (isLoading == false) {
			try {
				JSONObject jsonInstantGameInfo = new JSONObject(
						userInfo.getString("instant_bingo_info", "{}"));
				int defaultCardPrice = jsonInstantGameInfo.optInt(
						"IB_CARD_PRICE", 100);
				TextView cardPriceView = (TextView) findViewById(R.id.instant_bingo_card_price_value);
				int cardPrice = Integer.parseInt(cardPriceView.getText()
						.toString());
				// The price never drops below one default step, so 100 minus 100 gives 0, which is
				// reset to 100.
				cardPrice -= defaultCardPrice;
				if (cardPrice > 0) {
					cardPriceView.setText(Integer.toString(cardPrice));
				} else {
					cardPriceView.setText(Integer.toString(defaultCardPrice));
					cardPrice = defaultCardPrice;
				}
				updateElements(cardPrice);
				playButtonClickSound();
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}

	public void increaseBy10xDefaultClickHandler(View v) {
		if (isLoading == false) {
			try {
				JSONObject jsonInstantGameInfo = new JSONObject(
						userInfo.getString("instant_bingo_info", "{}"));
				int defaultCardPrice = jsonInstantGameInfo.optInt(
						"IB_CARD_PRICE", 100);
				TextView cardPriceView = (TextView) findViewById(R.id.instant_bingo_card_price_value);
				int cardPrice = Integer.parseInt(cardPriceView.getText()
						.toString());
				cardPrice += (10 * defaultCardPrice);
				// A sum that passes Integer.MAX_VALUE wraps to a negative number and is replaced
				// by the default price.
				if (cardPrice > 0) {
					cardPriceView.setText(Integer.toString(cardPrice));
				} else {
					cardPriceView.setText(Integer.toString(defaultCardPrice));
					cardPrice = defaultCardPrice;
				}
				updateElements(cardPrice);
				playButtonClickSound();
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}

	public void increaseBy100xDefaultClickHandler(View v) {
		if (isLoading == false) {
			try {
				JSONObject jsonInstantGameInfo = new JSONObject(
						userInfo.getString("instant_bingo_info", "{}"));
				int defaultCardPrice = jsonInstantGameInfo.optInt(
						"IB_CARD_PRICE", 100);
				TextView cardPriceView = (TextView) findViewById(R.id.instant_bingo_card_price_value);
				int cardPrice = Integer.parseInt(cardPriceView.getText()
						.toString());
				cardPrice += (100 * defaultCardPrice);
				if (cardPrice > 0) {
					cardPriceView.setText(Integer.toString(cardPrice));
				} else {
					cardPriceView.setText(Integer.toString(defaultCardPrice));
					cardPrice = defaultCardPrice;
				}
				updateElements(cardPrice);
				playButtonClickSound();
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}

	public void clearClickHandler(View v) {
		if (isLoading == false) {
			try {
				JSONObject jsonInstantGameInfo = new JSONObject(
						userInfo.getString("instant_bingo_info", "{}"));
				int defaultCardPrice = jsonInstantGameInfo.optInt(
						"IB_CARD_PRICE", 100);
				TextView cardPriceView = (TextView) findViewById(R.id.instant_bingo_card_price_value);
				int cardPrice = Integer.parseInt(cardPriceView.getText()
						.toString());
				// The parsed value is thrown away, and the price is reset to one default step.
				cardPrice = defaultCardPrice;
				if (cardPrice > 0) {
					cardPriceView.setText(Integer.toString(cardPrice));
				} else {
					cardPriceView.setText(Integer.toString(defaultCardPrice));
					cardPrice = defaultCardPrice;
				}
				updateElements(cardPrice);
				playButtonClickSound();
				KontagentHelper.button("LBInstantGameScreen", "clear");
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}

	public void allInClickHandler(View v) {
		if (isLoading == false) {
			try {
				JSONObject jsonInstantGameInfo = new JSONObject(
						userInfo.getString("instant_bingo_info", "{}"));
				int defaultCardPrice = jsonInstantGameInfo.optInt(
						"IB_CARD_PRICE", 100);

				JSONObject jsonAccountInfo = new JSONObject(
						userInfo.getString("account_info", "{}"));
				// A missing balance counts as 100 coins.
				int allCoins = jsonAccountInfo.optInt("coins", 100);

				// Rounds the balance down to a multiple of 100, so 12,345 becomes 12,300; a
				// balance under 100 becomes 0 and falls back to the default price.
				if (allCoins % 100 != 0) {
					allCoins = (allCoins / 100) * 100;
				}

				TextView cardPriceView = (TextView) findViewById(R.id.instant_bingo_card_price_value);
				int cardPrice = Integer.parseInt(cardPriceView.getText()
						.toString());
				cardPrice = allCoins;

				if (cardPrice > 0) {
					cardPriceView.setText(Integer.toString(cardPrice));
				} else {
					cardPriceView.setText(Integer.toString(defaultCardPrice));
					cardPrice = defaultCardPrice;
				}

				updateElements(cardPrice);
				playButtonClickSound();
				KontagentHelper.button("LBInstantGameScreen", "all_in");
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	}

	/**
	 * Spins the cat head, saves the chosen price for the next visit, and sends the purchase.
	 * isLoading is set by the task's onPreExecute, and the click sound plays even when the click
	 * is ignored.
	 */
	public void playClickHandler(View v) {
		if (isLoading == false) {
			if (catSpinAnimation == null) {
				catSpinAnimation = AnimationUtils.loadAnimation(this,
						R.anim.spin_cat_head);
			}

			View cheshire = findViewById(R.id.bingo_card_free_spot);
			cheshire.startAnimation(catSpinAnimation);
			animatedViewList.add(cheshire);

			KontagentHelper.button("LBInstantGameScreen", "play");

			try {
				TextView cardPriceView = (TextView) findViewById(R.id.instant_bingo_card_price_value);
				int cardCost = Integer.parseInt(cardPriceView.getText()
						.toString());

				userInfoEditor.putInt(
						this.getString(R.string.INSTANT_BINGO_LAST_CARD_PRICE),
						cardCost);
				userInfoEditor.commit();

				int salt = (int) (Math.random() * Integer.MAX_VALUE);

				// The response for this path is handled in BackendHandler.onPostExecute, which can
				// lead to a new card, an unplayed card or an out-of-coins popup.
				new BackendHandler()
						.execute(new String[] {
								new JSONObject()
										.put("ll_user_id",
												userInfo.getInt("ll_user_id", 0))
										.put("session_id",
												userInfo.getString(
														"session_id", null))
										.put("card_cost", cardCost)
										.put("salt", salt).toString(),
								"game/instant/cards" });

				// Get user's account info (coins) and see if the card they
				// selected is their entire coin balance
				JSONObject jsonAccountInfo = new JSONObject(
						userInfo.getString("account_info", "{}"));

				if (jsonAccountInfo != null) {
					// This runs after the request has been sent, so a stored account without coins
					// throws here without stopping the purchase.
					int allCoins = jsonAccountInfo.getInt("coins");

					// round the balance down to a multiple of 100
					if (allCoins % 100 != 0) {
						allCoins = (allCoins / 100) * 100;
					}

					// A cost equal to or above the rounded balance counts as wagering everything;
					// for example, 12,300 with a balance of 12,345 qualifies.
					if (cardCost >= allCoins) {
						hasWageredAll = true;
					}
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}

		playButtonClickSound();
	}

	public void daubingClickHandler(View v) {

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		m_dialog = new Dialog(this, R.style.MyFloatingWindow);
		m_dialog.setContentView(R.layout.watch_video_dialog_view);

		int coinsAwarded = Dashboard.getSharedInstance().getInt("video_insufficient_coins_awarded");

		String msg = getString(R.string.incentive_video_body, coinsAwarded);

		TextView cancel = (TextView) m_dialog.findViewById(R.id.cancel_btn);
		TextView ok = (TextView) m_dialog.findViewById(R.id.ok_btn);
		TextView bodyText = (TextView) m_dialog.findViewById(R.id.body_text);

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
				
				// The video is checked again on OK, because it may have stopped being available
				// since the dialog opened.
				if (VunglePub.isVideoAvailable()) {
					VunglePub.displayIncentivizedAdvert(true);
					KontagentHelper.adShown("vungle", "video");
				} else {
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

	/**
	 * Receives Vungle playback events; only the view report affects state.
	 */
	private class VunglePubEventListener implements VunglePub.EventListener {

		@Override
		public void onVungleAdEnd() {
			LLLog.d(TAG, "onVungleAdEnd");
		}

		@Override
		public void onVungleAdStart() {
			LLLog.d(TAG, "onVungleAdStart");
		}

		@Override
		public void onVungleView(final double watched, final double length) {
			LLLog.d(TAG, "onVungleView -- watched = " + watched + ", length = " + length);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only a full watch earns the reward. In either case the offer is turned off
					// for every instance until onCreate runs again, and the watch time is saved
					// for the interval check.
					if (watched >= length) {
						new WatchVideoRewardTask(1).execute();

						KontagentHelper.adVideoCompleted("vungle");
					} else {
						toast("You must watch the entire video to earn your LuckyCoins.");

						KontagentHelper.adVideoNotCompleted("vungle");
					}
				}
			});

			LBInstantGameScreen.m_videoIncentiveAdEnabled = false;

			UserInfo.getSharedInstance().setCurrentTimeInMillis(System.currentTimeMillis());
		}
	}

	/**
	 * Reports a watched video to the user service with video_watched set to 1; on success the coin
	 * display is refreshed.
	 */
	private class WatchVideoRewardTask extends LBApiTask {
		public WatchVideoRewardTask(int videoWatched) {
			super(LBInstantGameScreen.this, "user/video_incentive/insufficient_coins", Consts.getUserMgmtUrl(), Consts.getUmAccessKey());
			m_apiRequest.setParameter("video_watched", videoWatched);
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			try {
				// if activity has been destroyed (finish called) return
				if (!m_destroyed) {
					super.processSuccessOnMainThread(json);

					String type = json.getString("data_type");

					if (type.equals("success")) {
						updateAccountInfo();
					} else {
						isLoading = false;
					}
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
				isLoading = false;				
			}
		}

		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				isLoading = false;
			}
		}
	}

	/**
	 * Sends one request to the game backend. params[0] is the JSON body and params[1] is the API
	 * path; any other argument count returns null, which onPostExecute reports as a general error.
	 */
	private class BackendHandler extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				if (params.length == 2) {
					String jsonString = params[0];
					String path = params[1];
					String s = llBackend.sendToBackend(
							LBInstantGameScreen.this, Consts.getBackendURL(),
							Consts.getAccessKey(), jsonString, path);

					if (s != null) {
						try {
							LLLog.d(TAG, "BackendHandler:doInBackground:result: " + s);

							JSONObject json = new JSONObject(s);

							// Successful responses update preferences on the worker thread, before
							// onPostExecute runs, so the UI code that follows reads the new
							// account and card.
							if (!json.has("error") && json.has("data_type")) {

								JSONObject oldJsonAccount = new JSONObject(
										userInfo.getString("account_info", "{}"));
								JSONObject newJsonAccount = json
										.getJSONObject("account_info");

								int coins_delta = 0;

								if ((oldJsonAccount != null)
										&& (oldJsonAccount.length() > 0)) {

									// Example: 1,000 coins before and 900 after gives -1, and
									// equal balances give 0. With no stored account, the delta
									// stays 0.
									if (oldJsonAccount.getInt("coins") < newJsonAccount
											.getInt("coins")) {
										coins_delta = 1;
									} else if (oldJsonAccount.getInt("coins") > newJsonAccount
											.getInt("coins")) {
										coins_delta = -1;
									}
								}

								userInfoEditor.putInt("coins_delta", coins_delta);
								userInfoEditor.putString("account_info",
										newJsonAccount.toString());

								JSONObject jsonData = json.getJSONObject("data");

								// Only card responses replace the stored card; other data types
								// leave it as it was.
								if (json.getString("data_type").equals(
										"instant_bingo_card")
										|| json.getString("data_type").equals(
												"instant_bingo_unplayed_card")) {
									userInfoEditor.putString(
											"instant_bingo_card",
											jsonData.toString());
								}

								userInfoEditor.commit();
							}

							// The raw string is returned whether or not parsing succeeded, and
							// onPostExecute parses it again.
							return s;
						} catch (JSONException e) {
							LLLog.e(TAG, e);
						}
					}

					return s;
				}
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				if (result != null) {

					findViewById(R.id.game_screen_spinner).setVisibility(
							View.INVISIBLE);

					try {
						JSONObject json = new JSONObject(result);

						// A forced upgrade takes precedence over all other content; the package
						// name is saved for the FORCE_UPGRADE_POPUP_ID result.
						if (json.has("force_upgrade")) {
							LLLog.d(TAG, "force_upgrade");

							userInfoEditor.putString("upgrade_package",
									json.getString("upgrade_package"));
							userInfoEditor.commit();

							Intent intent = new Intent(LBInstantGameScreen.this,
									LBUpgradePopup.class);
							intent.putExtra("message",
									json.getString("force_upgrade"));
							intent.putExtra(
									"ok_label",
									LBInstantGameScreen.this
											.getString(R.string.confirm_upgrade_label));
							intent.putExtra(
									"cancel_label",
									LBInstantGameScreen.this
											.getString(R.string.confirm_exit_label));
							intent.putExtra("image_url",
									json.getString("upgrade_image_url"));

							startActivityForResult(intent,
									FORCE_UPGRADE_POPUP_ID);
							isLoading = false;
						} else if (json.has("error") || !json.has("data_type")) {
							LLLog.d(TAG, "onPostExecute: error");

							if (json.has("error")
									&& json.getJSONObject("error").has(
											"error_message")) {
								toast(json.getJSONObject("error").getString(
										"error_message"));
							} else {
								toast(LBInstantGameScreen.this
										.getString(R.string.GENERAL_ERROR_MESSAGE));
							}

							// After an error the stored card is cleared, so no prompt is shown
							// later for a card that failed.
							userInfoEditor.putString("instant_bingo_card", "{}");
							userInfoEditor.commit();

							isLoading = false;
						} else {
							// For a new card, isLoading stays true through the reveal and is
							// cleared later along the startNewGame path.
							if (json.getString("data_type").equals(
									"instant_bingo_card")) {
								LLLog.d(TAG, "onPostExecute: instant game data");

								if (!json.getString("message").equals("")) {
									toast(json.getString("message"));
								}

								if (json.getJSONObject("data").has("xp_earned")) {
									int xp_earned = json.getJSONObject("data")
											.getInt("xp_earned");

									// The XP flag is committed before the animation, so
									// updateAccountInfo at the end of this method plays the XP
									// sound and animation.
									if (xp_earned > 0) {
										userInfoEditor.putInt("xp_delta", 1);
										userInfoEditor.commit();
										performXPAnimation(xp_earned);
									}
								}

								if (json.getJSONObject("data").has(
										"levelup_msg")
										&& json.getJSONObject("data")
												.getString("levelup_msg")
												.length() > 0) {
									userInfoEditor.putInt("level_delta", 1);
									userInfoEditor.commit();

									
									// SessionM milestone actions fire only when the level reached
									// is exactly 10, 25 or 50.
									if (m_sessionMEnabled) {
										JSONObject acct = json.optJSONObject("account_info");
										
										sm.setAutopresentMode(false);
										
										if ((acct != null) && (acct.getInt("level") == 10)) {
											LLLog.d(TAG, "SessionM - reached level 10");
											
											sm.logAction("reach_level_ten");											
										} else if ((acct != null) && (acct.getInt("level") == 25)) {
											LLLog.d(TAG, "SessionM - reached level 25");
											
											sm.logAction("reach_level_25");
										} else if ((acct != null) && (acct.getInt("level") == 50)) {
											LLLog.d(TAG, "SessionM - reached level 50");
											
											sm.logAction("reach_level_50");
										}										
									}

									// Reaching level 5 reports a registration event to the Fiksu
									// tracker; this reads account_info with getJSONObject, which
									// throws if the key is absent.
									if (json.getJSONObject("account_info").getInt("level") == 5) {
										FiksuTrackingManager.uploadRegistrationEvent(LBInstantGameScreen.this, "");
									}
									
									Intent intentLevelup = new Intent(LBInstantGameScreen.this, LBLevelupPopup.class);

									intentLevelup.putExtra("header",
											LBInstantGameScreen.this.getString(R.string.levelup_header));
									intentLevelup.putExtra("message",
											json.getJSONObject("data").getString("levelup_msg"));
									intentLevelup.putExtra("ok_label",
											LBInstantGameScreen.this.getString(R.string.levelup_accept_label));
									intentLevelup.putExtra("levelup_coin_bonus",
											json.getJSONObject("data").getString("levelup_coin_bonus"));

									startActivityForResult(intentLevelup,
											LEVELUP_POPUP_ID);
								}

								// Marks the instant game as played and, once the other two games
								// have also been played, logs the three-game action, along with
								// wager_all and the daily play action.
								if (m_sessionMEnabled) {
									sm.setAutopresentMode(false);
									
									UserInfo.getSharedInstance().setHasPlayedInstantGame(true);
									
									boolean hasPlayedPsb = UserInfo.getSharedInstance().getHasPlayedPsbGame();
									boolean hasPlayedLab = UserInfo.getSharedInstance().getHasPlayedLabGame();

									if (hasPlayedPsb && hasPlayedLab) {
										LLLog.d(TAG, "SessionM - played all 3 games");
										
										sm.logAction("play_all_three_games");
									}

									if (hasWageredAll) {
										LLLog.d(TAG, "SessionM - wagered all coins");
										
										sm.logAction("wager_all");
									}

									LLLog.d(TAG, "SessionM - daily play of IB");
									
									sm.logAction("daily_play_ib");
								}

								revealPattern();

							} else if (json.getString("data_type").equals(
									"instant_bingo_unplayed_card")) {
								// The server resends a card that was bought earlier but not
								// revealed; its price is prize_multiplier times 100, so 7 gives
								// 700, and that price is saved as the last price.
								LLLog.d(TAG, "onPostExecute: unplayed card");

								int cardPrice = json.getJSONObject("data")
										.getInt("prize_multiplier") * 100;

								((TextView) findViewById(R.id.instant_bingo_card_price_value))
										.setText(Integer.toString(cardPrice));

								userInfoEditor.putInt("prize_multiplier",
										json.getJSONObject("data").getInt(
												"prize_multiplier"));
								userInfoEditor
										.putInt(LBInstantGameScreen.this
												.getString(R.string.INSTANT_BINGO_LAST_CARD_PRICE),
												cardPrice);
								userInfoEditor.commit();

								updateElements(cardPrice);

								if (!json.getString("message").equals("")) {
									toast(json.getString("message"));
								}

								revealPattern();
							} else if (json
									.getString("data_type")
									.equals("cant_buy_instant_card_not_enough_coins")) {
								// isLoading stays set while the popup is open; the
								// BUY_COINS_ACTIVITY_ID result clears it.
								LLLog.d(TAG, "onPostExecute: need more coins");

								// pick a message variant by a random number between 0 and 100
								String header = LBInstantGameScreen.this
										.getString(R.string.game_get_more_luckycoins_header);
								boolean useAltPopup = false;
								double num = Math.random() * 100;

								String msg;
								String kontagentType;

								// num lies in [0, 100), so each of the five variants has about a
								// 20 percent chance: 80 and up uses the server message, 60 to 80
								// uses body 1, 40 to 60 uses body 2, and below 40 uses the
								// alternative popup with variant 3 or 4.
								if (num >= 80) {
									msg = json.getString("message");
									kontagentType = "default";
								} else if (num >= 60) {
									msg = LBInstantGameScreen.this
											.getString(R.string.kontagent_out_of_coins_body_1);
									kontagentType = "sorry";
								} else if (num >= 40) {
									msg = LBInstantGameScreen.this
											.getString(R.string.kontagent_out_of_coins_body_2);
									kontagentType = "oh_no";
								} else if (num >= 20) {
									header = LBInstantGameScreen.this
											.getString(R.string.kontagent_out_of_coins_header_3);
									msg = LBInstantGameScreen.this
											.getString(R.string.kontagent_out_of_coins_body_3);
									kontagentType = "woman";
									useAltPopup = true;
								} else {
									msg = LBInstantGameScreen.this
											.getString(R.string.kontagent_out_of_coins_body_4);
									header = LBInstantGameScreen.this
											.getString(R.string.kontagent_out_of_coins_header_4);
									useAltPopup = true;
									kontagentType = "gun_dog";
								}

								Intent intent;
								if (useAltPopup) {
									intent = new Intent(LBInstantGameScreen.this,
											LBConfirmAltPopup.class);
								} else {
									intent = new Intent(LBInstantGameScreen.this,
											LBConfirmPopup.class);
								}

								intent.putExtra("kontagent_type", kontagentType);
								intent.putExtra("header", header);
								intent.putExtra("message", msg);
								intent.putExtra(
										"ok_label",
										LBInstantGameScreen.this
												.getString(R.string.game_screen_get_coins_label));
								
								startActivityForResult(intent,
										BUY_COINS_ACTIVITY_ID);
								playSound(failSound);
							} else if (json.getString("data_type").equals(
									"prize_claimed")) {
								// The prize was collected after startNewGame; any ad runs now, and
								// the buttons are enabled again.
								LLLog.d(TAG, "onPostExecute: prize claimed");

								if (!json.getString("message").equals("")) {
									toast(json.getString("message"));
								}

								if (instantBingoAdEnabled) {
									handleAdLogic();
								}

								isLoading = false;
							}

							updateAccountInfo();
						}
					} catch (JSONException e) {
						LLLog.e(TAG, e);
						findViewById(R.id.game_screen_spinner).setVisibility(
								View.INVISIBLE);
						isLoading = false;
					}
				} else {
					toast(LBInstantGameScreen.this
							.getString(R.string.GENERAL_ERROR_MESSAGE));
					findViewById(R.id.game_screen_spinner).setVisibility(
							View.INVISIBLE);
					isLoading = false;
				}

				// The task takes itself off the cancel list; an exception anywhere above is caught
				// below and still hides the spinner and clears isLoading.
				handlerList.remove(this);
			} catch (Exception e) {
				LLLog.e(TAG, e);
				if (!m_destroyed) {
					findViewById(R.id.game_screen_spinner).setVisibility(
							View.INVISIBLE);
				}

				isLoading = false;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				isLoading = true;
				handlerList.add(this);
				findViewById(R.id.game_screen_spinner).setVisibility(
						View.VISIBLE);
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
		}
	}
}
