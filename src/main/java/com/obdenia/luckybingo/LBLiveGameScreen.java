package com.obdenia.luckybingo;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import com.obdenia.luckybingo.push.LLPushService;
import com.obdenia.luckybingo.push.PushService;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.luckybingo.push.events.PushEvent;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import com.sessionm.api.SessionM;
import com.vungle.sdk.VunglePub;
import io.socket.SocketIO;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener
{
	private static final String TAG = "LBLiveGameScreen";
	/**
	 * Indexed by numeric game_type minus one in onResume, so the order must match the game types;
	 * a value outside the array falls back to the first entry.
	 */
	private final int m_musicResourceIds[] = { R.raw.background_song, R.raw.chilling, R.raw.monkey_around, R.raw.spellbound, R.raw.planet_bingo, R.raw.the_reef, R.raw.hell, R.raw.saguaro, R.raw.beaver, R.raw.princess, R.raw.pirate, R.raw.hamburger_hideaway, R.raw.viking_valhalla, R.raw.cloudy_day, R.raw.wealthy_panda };

	// Popup and activity request codes
	private static final int SUCCESSFUL_BINGO_ACTIVITY_ID = 87923;
	private static final int GAME_OVER_ACTIVITY_ID = 87924;
	private static final int INSUFFICIENT_FUNDS_ID = 87946;
	private static final int WARNING_ON_EXIT_POPUP_ID = 87950;
	private static final int PAYMENT_ACTIVITY_ID = 87936;
	private static final int BUY_COINS_ACTIVITY_ID = 87947;
	private static final int LUCKY_CHARMS_POPUP_ID = 87949;
	private static final int VIDEO_POPUP_ID = 87948;
	private static final int HOW_TO_PLAY_ROLLING_BINGO_ID = 87937;
	private static final int CHAT_POPUP_ID = 87942;
	private static final int FORCE_UPGRADE_POPUP_ID = 87926;
	private static final int LEVELUP_POPUP_ID = 87932;
	private static final int PRIZES_POPUP_ID = 87927;
	private static final int MOPUB_INTERSTITIAL_ID = 87943;
	private static final int MOPUB_STATIC_AD_ID = 87944;
	private static final int REPORT_OFFENSIVE_CONTENT_POPUP_ID = 87940;
	private static final int BINGO_HELL_CURRENT_JACKPOT_ID = 87938;
	private static final int PURCHASE_AUTODAUB_POPUP_ID = 87933;
	private static final int PURCHASE_AUTODAUB_PURCHASE_THANKYOU_POPUP_ID = 87935;
	private static final int BUY_MORE_CARDS_POPUP_ID = 87939;
	private static final int MIDDLE_SQUARE_CELL_NUMBER = 13;
	/**
	 * These statics are shared by every instance of this screen and outlive it, so onCreate resets
	 * the ones that must start fresh.
	 */
	private static boolean m_fireSessionM = false;
	private static boolean m_fireAd = false;
	private static int m_retryAdFetch = 0;
	private static String m_productId = "";
	private static boolean m_videoIncentiveAdEnabled;
	private static boolean liveActionAdEnabled;
	private static boolean m_hasShownCurrentJackpotPopup = false;
	private static boolean m_sessionMEnabled;
	private boolean onCreated = false;
	private boolean powerupCoolingDown = false;
	private boolean m_singleAutoDaubEnabled;
	private boolean m_everlastingAutoDaubEnabled;
	private int m_cardCost;
	private MediaPlayer switchCardSound;
	private MediaPlayer daubSound;
	private MediaPlayer freeSpotSound = null;
	private ArrayList<MediaPlayer> ballSounds;
	private CountDownTimer timer;
	private CountDownTimer nextGameTimer;
	private String m_gameType;
	private String m_gameName;
	private boolean m_hasSingleAutoDaub;
	private boolean m_hasEverlastingAutoDaub;
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	private Handler m_handler;
	private boolean isLoading;
	private MediaPlayer failSound;
	private MediaPlayer bingoSuccessSound;
	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	Bitmap bmap = null;
	private Dialog m_dialog = null;
	private MediaPlayer bingosLeftSound;
	private final Lock m_lock = new ReentrantLock();
	private Animation bingosLeftUpdateAnimation;
	private MediaPlayer gameOverSound;
	private ArrayList<String> m_ballsCalled;
	private ArrayList<String> m_lettersCalled;
	private ArrayList<Integer> m_imagesCalled;
	private boolean isTimerRunning;
	private String m_liveMode = "SOCKET";
	private boolean m_chatEnabled = true;
	private boolean m_snapshotAcquired = false;
	private boolean m_gameIsLive = false;
	private boolean waitingForBingo;
	private int m_previousBingosLeft = 0;
	// Push Service vars
	private PushService m_pushService;
	private ArrayList<PushEvent> m_pushEventStash = new ArrayList<PushEvent>();
	private CountDownTimer animationTimer;
	private ArrayList<View> animatedViewList;
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	private ArrayList<SocketIO> socketList;
	// MoPub interstitial ad
	private MoPubInterstitial m_interstitialAd;

	// Age and gender for targeting
	private int m_slotsMember = 0;
	private int m_age = 0;
	private String m_gender = "";
	private String m_country = "";

	// Currently running?
	private boolean currentlyRunning;

	private boolean m_showLuckyCharmsPopup;

	private MediaPlayer powerupSound;
	private CountDownTimer powerupTimer;
	Animation freeSpotAnimation;
	Animation valueIncreaseAnimation;
	Animation valueDecreaseAnimation;
	Animation earnXpAnimation;
	private MediaPlayer earnXPSound;
	private MediaPlayer levelupSound;

	// Lucky Charms
	private boolean m_ownsClover = false;
	private boolean m_ownsPenny = false;
	private boolean m_ownsRabbitFoot = false;
	private boolean m_ownsHorseShoe = false;
	private boolean m_ownsTroll = false;

	// SessionM
	public SessionM sm;

	private String m_lastBallInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();
		// The interstitial is used only when the dashboard flag is exactly 1 and the user's ads
		// are valid.
		liveActionAdEnabled = (Dashboard.getSharedInstance().getInt("live_action_ad_placement") == 1) && UserInfo.getSharedInstance().getAdsAreValid();
		m_sessionMEnabled = (Dashboard.getSharedInstance().getInt("sessionm", 0) == 1);
		// The video ad also needs hasBeenGreaterThan24Hours() to hold, on top of the dashboard
		// flag.
		m_videoIncentiveAdEnabled = (Dashboard.getSharedInstance().getInt("video_insufficient_coins_ad") == 1) && hasBeenGreaterThan24Hours();

		m_fireSessionM = false;
				
		// The profile is read only to target ads, so it is skipped when neither ad is enabled.
		if (liveActionAdEnabled || m_videoIncentiveAdEnabled)
		{
			try
			{
				String str = userInfo.getString("user_info", "{}");
				JSONObject json = new JSONObject(str);

				// The default "{}" has length 0, so with no stored profile the defaults of 0 and
				// "" are kept.
				if (json.length() > 0)
				{
					// getInt and getString throw JSONException on a missing key, so the first
					// absent field ends parsing and later fields keep their defaults.
					if (json.getInt("birthday") > 0)
					{
						m_age = json.getInt("birthday");
					}

					if (json.getString("gender") != null)
					{
						m_gender = json.getString("gender");
					}

					if (json.getString("country") != null)
					{
						m_country = json.getString("country");
					}

					// Any positive slots_member count is reduced to the flag value 1.
					if (json.getInt("slots_member") > 0)
					{
						m_slotsMember = 1;
					}
				}
			}
			catch (JSONException e)
			{
				LLLog.e(TAG, e);
			}
		}

		if (liveActionAdEnabled)
		{
			m_interstitialAd = new MoPubInterstitial(this, Consts.getMoPubLabInterstitialAd());

			// Example: age 30, female, country US, member gives
			// "m_age:30,m_gender:female,country:US,slots_user:1".
			String keywords = "m_age:" + m_age + ",m_gender:" + m_gender + ",country:" + m_country + ",slots_user:" + m_slotsMember;

			m_interstitialAd.setKeywords(keywords);

			// Restart the static retry budget so each new screen gets up to five reload attempts
			// in OnInterstitialFailed.
			m_fireAd = false;
			m_retryAdFetch = 0;

			loadMoPubInterstitials();
		}

		if (m_sessionMEnabled)
		{
			sm = com.sessionm.api.ext.SessionM.getInstance();
			sm.setAutopresentMode(false);
		}
		if (m_videoIncentiveAdEnabled)
		{
			// VunglePub receives 1 for female, 0 for male and -1 for any other or empty value.
			int gender = -1;

			if (m_gender.equals("female"))
				gender = 1;
			else if (m_gender.equals("male"))
				gender = 0;

			VunglePub.init(this, getPackageName(), m_age, gender);
			VunglePub.setEventListener(new VunglePubEventListener());
		}
		
		m_handler = new Handler(); // handler instantiated on main thread
		isLoading = false;
		waitingForBingo = false;
		onCreated = true;
		isTimerRunning = false;
		powerupCoolingDown = false;
		currentlyRunning = false;
		m_showLuckyCharmsPopup = true;

		daubSound = MediaPlayer.create(getApplicationContext(), R.raw.daub);
		switchCardSound = MediaPlayer.create(getApplicationContext(), R.raw.switch_card);
		failSound = MediaPlayer.create(getApplicationContext(), R.raw.bingo_checkin_fail);
		bingoSuccessSound = MediaPlayer.create(getApplicationContext(), R.raw.bingo_success);
		creditAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.win_coins);
		debitAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.pay_coin);
		bingosLeftSound = MediaPlayer.create(getApplicationContext(), R.raw.bingos_left_change);
		gameOverSound = MediaPlayer.create(getApplicationContext(), R.raw.game_over);
		earnXPSound = MediaPlayer.create(getApplicationContext(), R.raw.earnxp);
		levelupSound = MediaPlayer.create(getApplicationContext(), R.raw.levelup);
		powerupSound = MediaPlayer.create(getApplicationContext(), R.raw.powerup);

		handlerList = new ArrayList<AsyncTask<String, Integer, String>>();
		animatedViewList = new ArrayList<View>();
		ballSounds = new ArrayList<MediaPlayer>();
		socketList = new ArrayList<SocketIO>();
		m_ballsCalled = new ArrayList<String>(4);
		m_lettersCalled = new ArrayList<String>(4);
		m_imagesCalled = new ArrayList<Integer>(4);
		// Without a card_cost extra, a card is priced at 100.
		m_cardCost = getIntent().getIntExtra("card_cost", 100);
		m_gameType = getIntent().getStringExtra("game_type");
		m_gameName = getIntent().getStringExtra("game_name");
		m_hasEverlastingAutoDaub = getIntent().getBooleanExtra("bought_everlasting_autodaub", false);
		m_everlastingAutoDaubEnabled = getIntent().getBooleanExtra("everlasting_autodaub_enabled", false);

		KontagentHelper.roomEntered(m_gameName);

		// The shared live-game JSON is written only under m_lock.
		m_lock.lock();

		try
		{
			// parseInt throws NumberFormatException, which is not caught here, so the game_type
			// extra must be a numeric string.
			UserInfo.getSharedInstance().getLiveGame().put("game_type", Integer.parseInt(m_gameType));
		}
		catch (JSONException e)
		{
			LLLog.e(TAG, e);
		}
		finally
		{
			m_lock.unlock();
		}

		setContentView(R.layout.live_game_screen_view);

		setBackground(Integer.parseInt(m_gameType));

		updateAccountInfo();

		setLiveSnapshotAcquired(false);
		((TextView) findViewById(R.id.live_game_screen_card_price_value)).setText(Integer.toString(m_cardCost));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (m_sessionMEnabled)
		{
			sm.onActivityStart(this);
		}

		// onCreated tells the first start apart from a restart; only a restart refreshes the
		// screen here, and the flag is then cleared.
		if (!onCreated)
		{
			updateGameScreen(0, false);
		}

		onCreated = false;
		powerupCoolingDown = false;
		isLoading = false;
		waitingForBingo = false;

		// A new push connection is opened on every start and is torn down in onStop, so one is
		// never shared across stop/start cycles.
		m_pushService = new LLPushService();
		m_pushService.addListener(this);
		m_pushService.connect(LBLiveGameScreen.this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Example: game_type "3" gives index 2, R.raw.monkey_around; "0" or "16" is clamped to
		// background_song.
		int musicResourceIdIndex = Integer.parseInt(m_gameType) - 1;

		// sm is assigned in onCreate only when SessionM is enabled, so each SessionM call sits
		// behind the same flag.
		if (m_sessionMEnabled)
		{
			sm.onActivityResume(this);
		}

		if (m_videoIncentiveAdEnabled)
		{
			VunglePub.onResume();
		}

		if (musicResourceIdIndex < 0 || musicResourceIdIndex >= m_musicResourceIds.length)
		{
			musicResourceIdIndex = 0;
		}

		MusicPlayer.getSharedInstance().playOrContinue(m_musicResourceIds[musicResourceIdIndex]);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (m_sessionMEnabled)
		{
			sm.onActivityPause(this);
		}

		if (m_videoIncentiveAdEnabled)
		{
			VunglePub.onPause();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		isTimerRunning = false;

		// The single auto-daub state is stored per game type; if the saved info has no entry for
		// this type, getJSONObject throws and nothing is written.
		if (m_hasSingleAutoDaub)
		{
			try
			{
				JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));

				daubInfo.getJSONObject(m_gameType).put("live_single_auto_daub_bought", true);
				daubInfo.getJSONObject(m_gameType).put("live_single_auto_daub_enabled", m_singleAutoDaubEnabled);
				userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
			}
			catch (JSONException e)
			{
				LLLog.e(TAG, e);
			}
		}

		// These flags are reset every time the screen stops; commit writes them synchronously
		// before the timers are cancelled.
		userInfoEditor.putBoolean("display_roll_bingo_popup", true);
		userInfoEditor.putBoolean("already_bought_one_card", false);
		userInfoEditor.putBoolean("lab_auto_daub_enabled", m_everlastingAutoDaubEnabled);
		userInfoEditor.commit();

		if (m_sessionMEnabled)
		{
			sm.onActivityStop(this);
		}

		// Timers and background tasks are cancelled here so that none of their callbacks run
		// against a stopped screen.
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if (nextGameTimer != null)
		{
			nextGameTimer.cancel();
			nextGameTimer = null;
		}

		if (powerupTimer != null)
		{
			powerupTimer.cancel();
			powerupTimer = null;
		}

		if (m_pushService != null)
		{
			m_pushService.removeAllListeners();
			m_pushService.disconnect();
			m_pushService = null;
		}

		if (animationTimer != null)
		{
			animationTimer.cancel();
			animationTimer = null;
		}

		if (handlerList != null)
		{
			for (int i = 0; i < handlerList.size(); i++)
			{
				if (handlerList.get(i) != null)
				{
					handlerList.get(i).cancel(true);
				}
			}

			handlerList.clear();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Repeats the push teardown from onStop in case the service is still set when the screen
		// is destroyed.
		if (m_pushService != null)
		{
			m_pushService.removeListener(this);
			m_pushService.disconnect();
			m_pushService = null;
		}

		m_gameType = null;
		userInfo = null;
		userInfoEditor = null;

		// m_interstitialAd is created only under the same flag in onCreate.
		if (liveActionAdEnabled)
		{
			m_interstitialAd.destroy();
		}

		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}

		if (nextGameTimer != null)
		{
			nextGameTimer.cancel();
			nextGameTimer = null;
		}

		if (powerupTimer != null)
		{
			powerupTimer.cancel();
			powerupTimer = null;
		}

		if (daubSound != null)
		{
			daubSound.release();
			daubSound = null;
		}

		if (failSound != null)
		{
			failSound.release();
			failSound = null;
		}

		if (switchCardSound != null)
		{
			switchCardSound.release();
			switchCardSound = null;
		}

		if (bingoSuccessSound != null)
		{
			bingoSuccessSound.release();
			bingoSuccessSound = null;
		}

		if (creditAccountSound != null)
		{
			creditAccountSound.release();
			creditAccountSound = null;
		}

		if (debitAccountSound != null)
		{
			debitAccountSound.release();
			debitAccountSound = null;
		}

		if (freeSpotSound != null)
		{
			freeSpotSound.release();
			freeSpotSound = null;
		}

		if (bingosLeftSound != null)
		{
			bingosLeftSound.release();
			bingosLeftSound = null;
		}

		if (gameOverSound != null)
		{
			gameOverSound.release();
			gameOverSound = null;
		}

		if (earnXPSound != null)
		{
			earnXPSound.release();
			earnXPSound = null;
		}

		if (levelupSound != null)
		{
			levelupSound.release();
			levelupSound = null;
		}

		if (powerupSound != null)
		{
			powerupSound.release();
			powerupSound = null;
		}

		if (bingosLeftUpdateAnimation != null)
		{
			bingosLeftUpdateAnimation = null;
		}

		if (valueIncreaseAnimation != null)
		{
			valueIncreaseAnimation = null;
		}

		if (valueDecreaseAnimation != null)
		{
			valueDecreaseAnimation = null;
		}

		if (freeSpotAnimation != null)
		{
			freeSpotAnimation = null;
		}

		if (earnXpAnimation != null)
		{
			earnXpAnimation = null;
		}

		if (handlerList != null)
		{
			for (int i = 0; i < handlerList.size(); i++)
			{
				if (handlerList.get(i) != null)
				{
					handlerList.get(i).cancel(true);
				}
			}

			handlerList.clear();
			handlerList = null;
		}

		if (animatedViewList != null)
		{
			for (int i = 0; i < animatedViewList.size(); i++)
			{
				animatedViewList.get(i).clearAnimation();
			}

			animatedViewList.clear();
			animatedViewList = null;
		}

		if (m_pushEventStash != null)
		{
			m_pushEventStash.clear();
			m_pushEventStash = null;
		}

		ImageView freeSpot = (ImageView) findViewById(R.id.bingo_card_free_spot);

		if (freeSpot != null)
			freeSpot.clearAnimation();

		if (m_lastBallInfo != null)
			m_lastBallInfo = null;

		if (m_handler != null)
		{
			m_handler = null;
		}

		if (m_liveMode != null)
		{
			m_liveMode = null;
		}

		if (sm != null)
			sm = null;

		// The background is detached before recycling so the root view never draws a recycled
		// bitmap.
		if (bmap != null && !bmap.isRecycled())
		{
			findViewById(R.id.live_game_root_view).setBackgroundDrawable(null);
			bmap.recycle();
			bmap = null;
		}

		resetAllSockets(true);
		nullSounds();

		// Called last, because findViewById above still needs the views in place.
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// The back press is ignored entirely while loading.
		if (!isLoading)
		{
			// Game type 15 asks for confirmation, and the answer comes back under
			// WARNING_ON_EXIT_POPUP_ID; every other type leaves at once behind the spinner.
			if (Integer.parseInt(m_gameType) == 15)
			{
				Intent intent;
				intent = new Intent(this, LBConfirmPopup.class);
				intent.putExtra("header", getString(R.string.warning_on_exit_header));
				intent.putExtra("message", getString(R.string.warning_on_exit_body));
				intent.putExtra("ok_label", getString(R.string.warning_on_exit_accept_btn));
				intent.putExtra("cancel_label", getString(R.string.warning_on_exit_cancel_btn));
				startActivityForResult(intent, WARNING_ON_EXIT_POPUP_ID);
			}
			else
			{
				findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
				KontagentHelper.button("LBLiveGameScreen", "back");
				super.onBackPressed();
			}

			playButtonClickSound();
			animateFreeSpot();
		}
	}

	@Override
	protected int getRootViewId()
	{
		return R.id.live_game_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private void getLiveGameSnapshot()
	{
		new GetLiveGameSnapshotTask().execute(new Void[0]);
	}

	public void loadMoPubInterstitials()
	{
		// Set the listener to use the callbacks below
		m_interstitialAd.setListener(this);

		// Load an ad.
		m_interstitialAd.load();
	}

	@Override
	public void OnInterstitialLoaded()
	{
	}

	/**
	 * Retries run on a worker thread and are capped at five by the static counter; the counter
	 * also advances when the ad is already ready and no reload is made.
	 */
	@Override
	public void OnInterstitialFailed()
	{
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (m_retryAdFetch < 5)
					{
						if (!m_interstitialAd.isReady())
						{
							m_interstitialAd.load();
							KontagentHelper.adFailed("mopub", "interstitial");
						}

						m_retryAdFetch++;
					}
				}
				catch (Exception e)
				{
					LLLog.e(TAG, e);
				}
			}
		});

		// No retry thread is started once the screen has been destroyed.
		if (!m_destroyed)
		{
			th.start();
		}
	}
}
