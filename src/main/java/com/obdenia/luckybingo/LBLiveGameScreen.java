/*
 * Runs one live bingo room. It connects a push service, fetches a snapshot of the room's live game
 * into UserInfo, and redraws the called ball, number grid, current card and small-card strip from
 * that shared JSON. Push events patch the shared game under m_lock and trigger a redraw. Game
 * events that arrive before a snapshot are stashed, then replayed against the snapshot's timestamp
 * and game id. Per-card daub, bonus and powerup state lives as JSON strings in SharedPreferences,
 * keyed by game type, and is rebuilt whenever the game id changes. Server tasks buy cards and
 * auto-daub, claim bingos and settle the game, and each popup reports back through
 * onActivityResult by its request code.
 */
package com.obdenia.luckybingo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.obdenia.account.FacebookHelper;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.push.LLPushService;
import com.obdenia.luckybingo.push.PushService;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.luckybingo.push.events.BallCallEvent;
import com.obdenia.luckybingo.push.events.BingoEvent;
import com.obdenia.luckybingo.push.events.ChatMessageEvent;
import com.obdenia.luckybingo.push.events.ConnectionEvent;
import com.obdenia.luckybingo.push.events.GameOverEvent;
import com.obdenia.luckybingo.push.events.GameOverReminderEvent;
import com.obdenia.luckybingo.push.events.NewGameMessageEvent;
import com.obdenia.luckybingo.push.events.NumUsersUpdateEvent;
import com.obdenia.luckybingo.push.events.PushEvent;
import com.obdenia.luckybingo.push.events.ReauthorizeEvent;
import com.obdenia.luckybingo.push.events.SocketErrorEvent;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.ui.AlphaTextView;
import com.obdenia.ui.LBAdPopup;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.mopub.mobileads.MoPubInterstitial;
import com.sessionm.api.SessionM;
import com.tapjoy.TapjoyConnect;
import com.vungle.sdk.VunglePub;
import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live game screen. Each popup returns here by request code, and most branches clear isLoading and
 * waitingForBingo once it closes.
 * <p>
 * Live game activity that draws the current bingo card, the strip of small card views, and the
 * powerbar and auto-daub state. It also receives push service and interstitial callbacks. Every
 * read of the shared live game goes through m_lock.
 * <p>
 * Screen for a live bingo game. It redraws the current ball, the called-number grid and the
 * counters from the shared live game JSON, and plays the ball-call and bingos-left sounds.
 * <p>
 * Live-game screen. Each card's daub and bonus state is kept as JSON in shared preferences under
 * m_gameType, so one game type's state never overwrites another's.
 * <p>
 * Activity for a live bingo game. Game push events are held back until a game snapshot is in
 * place, and each one is checked against the current live game id before it changes state.
 * <p>
 * Live bingo game screen. The tasks below verify a bingo claim, buy cards and
 * buy auto-daub options, plus the result handling for each.
 */
public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener
{
	private static final String TAG = "LBLiveGameScreen";
	/**
	 * Indexed by game type minus one in onResume. The array has 15 tracks, so only types 1 to 15
	 * get their own track; any other type falls back to the first one.
	 */
	private final int m_musicResourceIds[] = { R.raw.background_song, R.raw.chilling, R.raw.monkey_around, R.raw.spellbound, R.raw.planet_bingo, R.raw.the_reef, R.raw.hell, R.raw.saguaro, R.raw.beaver, R.raw.princess, R.raw.pirate, R.raw.hamburger_hideaway, R.raw.viking_valhalla, R.raw.cloudy_day, R.raw.wealthy_panda };

	// Popup and activity request codes
	private static final int SUCCESSFUL_BINGO_ACTIVITY_ID = 87923;
	/**
	 * Each code must be distinct, because onActivityResult picks its branch only by this value. A
	 * code with no case of its own takes the default branch, which clears isLoading and
	 * waitingForBingo.
	 */
	private static final int GAME_OVER_ACTIVITY_ID = 87924;
	private static final int INSUFFICIENT_FUNDS_ID = 87946;
	private static final int WARNING_ON_EXIT_POPUP_ID = 87950;
	private static final int PAYMENT_ACTIVITY_ID = 87936;
	private static final int BUY_COINS_ACTIVITY_ID = 87947;
	private static final int LUCKY_CHARMS_POPUP_ID = 87949;
	/**
	 * VIDEO_POPUP_ID and CHAT_POPUP_ID are used as dialog ids for showDialog and onCreateDialog,
	 * not as activity request codes.
	 */
	private static final int VIDEO_POPUP_ID = 87948;
	/**
	 * HOW_TO_PLAY_ROLLING_BINGO_ID, LEVELUP_POPUP_ID and PAYMENT_ACTIVITY_ID have no case in
	 * onActivityResult, so their results take the default branch and only clear the busy flags.
	 */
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
	/**
	 * Cells are numbered 1 to 25 and 13 is the centre free spot. Daubing, bonus placement and
	 * powerups all skip it, and distance-to-bingo counts it as covered.
	 */
	private static final int MIDDLE_SQUARE_CELL_NUMBER = 13;
	/**
	 * These statics are shared by every instance of this screen and outlive it, so onCreate resets
	 * the ones that must start fresh.
	 * These flags are static and outlive a single instance of this screen within the process.
	 * Static, so these flags outlive this activity instance and carry over to the next one.
	 */
	private static boolean m_fireSessionM = false;
	/**
	 * Set after a game-over popup closes. The next live_game_info response then runs handleAdLogic
	 * once and clears it.
	 */
	private static boolean m_fireAd = false;
	/**
	 * Counts reload attempts after failed interstitial loads. OnInterstitialFailed stops at 5, and
	 * onCreate resets the count only when live ads are on.
	 */
	private static int m_retryAdFetch = 0;
	/**
	 * Filled by LabAutodaubTask when the server reports too few coins. startShadowPurchase passes
	 * it on while it is non-empty.
	 */
	private static String m_productId = "";
	/**
	 * Computed in onCreate from the dashboard flag and the display interval. A reported video view
	 * turns it off for the rest of the process.
	 */
	private static boolean m_videoIncentiveAdEnabled;
	/**
	 * Needs both the dashboard placement flag and valid ads. A RESULT_OK from the static ad popup
	 * turns it off.
	 */
	private static boolean liveActionAdEnabled;
	/**
	 * Keeps the jackpot popup from reopening on every snapshot of a roll-prize game. The popup's
	 * own result clears it again.
	 */
	private static boolean m_hasShownCurrentJackpotPopup = false;
	private static boolean m_sessionMEnabled;
	/**
	 * True only between onCreate and the first onStart, so onStart redraws from the stored game
	 * only when the screen comes back from a stop.
	 */
	private boolean onCreated = false;
	/**
	 * While true, a game screen refresh leaves the powerup meter untouched.
	 * When true, daubs neither advance the stored meter nor redraw it.
	 */
	private boolean powerupCoolingDown = false;
	/**
	 * Restored per game type from preferences by GetLiveGameSnapshotTask, and written back in
	 * onStop when single auto-daub was bought.
	 */
	private boolean m_singleAutoDaubEnabled;
	/** these track features that the user can enable if they buy them */
	private boolean m_everlastingAutoDaubEnabled;
	/**
	 * Taken from the card_cost intent extra, 100 when absent; shown beside the buy button and
	 * passed to the buy-more popup.
	 */
	private int m_cardCost;
	private MediaPlayer switchCardSound;
	private MediaPlayer daubSound;
	// Free Spot sounds
	private MediaPlayer freeSpotSound = null;
	/**
	 * Holds at most the one ball-call player in use, because playBallCall releases earlier ones
	 * before adding a new one.
	 */
	private ArrayList<MediaPlayer> ballSounds;
	/** the CountDownTimer for the current game */
	private CountDownTimer timer;
	/**
	 * Counts down to the next game on the card overlay while the current ball is 0:0. The first
	 * ball call cancels it.
	 */
	private CountDownTimer nextGameTimer;
	/**
	 * A numeric string from the intent. It is used both as an int through parseInt and as the key
	 * of this type's entries in the preference JSON, so it must stay non-null and numeric while
	 * the screen runs.
	 */
	private String m_gameType;
	private String m_gameName;
	/**
	 * Set by GetLiveGameSnapshotTask from stored state, or by LabSingleGameAutodaubTask after a
	 * purchase; it takes precedence over the everlasting option in autoDaubClickHandler.
	 */
	private boolean m_hasSingleAutoDaub;
	/**
	 * Comes from the intent, or becomes true when LabAutodaubTask reports a purchase.
	 */
	private boolean m_hasEverlastingAutoDaub;
	// Persistent Key Value Store
	/** local storage */
	private SharedPreferences userInfo;
	/**
	 * One editor shared by every writer on this screen; each group of puts ends in a commit.
	 * onDestroy nulls it.
	 */
	private SharedPreferences.Editor userInfoEditor;
	/**
	 * Runs delayed work on the main thread: the 3 second handleGameOver retry and the 2 second
	 * achievement display.
	 */
	private Handler m_handler;
	/** this indicates if we're in the middle of a server request */
	private boolean isLoading;
	private MediaPlayer failSound;
	private MediaPlayer bingoSuccessSound;
	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	/**
	 * Background bitmap decoded in setBackground, kept so onDestroy can detach and recycle it.
	 */
	Bitmap bmap = null;
	/**
	 * Whichever dialog onCreateDialog built last, chat or video. Its click handlers and
	 * postToChatBox reach their views through this field.
	 */
	private Dialog m_dialog = null;
	private MediaPlayer bingosLeftSound;
	// Guards access to the live game data shared with the daub task.
	/**
	 * Reentrant, so a thread that already holds it can call updateCard without deadlocking itself.
	 * Guards the read-modify-write of "live_game_daub_info" in handleDaubs and
	 * daubingClickHandler, so one save cannot drop the other's changes.
	 * Guards reads and writes of the shared live game JSON in UserInfo. Push handlers and the
	 * stash replay both take it.
	 * Guards reads and writes of UserInfo's live game object. The tasks' constructors read game_id
	 * under it, and the success handlers replace the whole object under it.
	 */
	private final Lock m_lock = new ReentrantLock();
	/**
	 * Loaded on the first decrease of bingos left and reused after that.
	 */
	private Animation bingosLeftUpdateAnimation;
	private MediaPlayer gameOverSound;
	/**
	 * Recent ball numbers, newest first, parallel to m_lettersCalled and m_imagesCalled.
	 * updateBallList trims them back to three each time they reach four.
	 */
	private ArrayList<String> m_ballsCalled;
	private ArrayList<String> m_lettersCalled;
	private ArrayList<Integer> m_imagesCalled;
	/** true if the timer is currently running */
	private boolean isTimerRunning;
	private String m_liveMode = "SOCKET";
	/**
	 * Gates both incoming chat lines in chatMessage and outgoing ones in socketio_sendChat. The
	 * chat dialog's connect and disconnect buttons toggle it.
	 */
	private boolean m_chatEnabled = true;
	/**
	 * False until GetLiveGameSnapshotTask succeeds. It is set and read under the m_pushEventStash
	 * monitor, so onPushEvent's choice between stashing and processing matches the replay.
	 */
	private boolean m_snapshotAcquired = false;
	/**
	 * Set by switchToNewGame and cleared once GameOverTask has started, so handleGameOver settles
	 * each game only once.
	 */
	private boolean m_gameIsLive = false;
	/**
	 * True while a LiveBingoTask is in flight. During that time game-over settlement is deferred
	 * and autoDaub starts no DaubTask.
	 */
	private boolean waitingForBingo;
	/**
	 * The bingos-left value last shown. updateBallList compares against it to redraw only on
	 * change and to play the sound only on a decrease.
	 */
	private int m_previousBingosLeft = 0;
	// Push Service vars
	private PushService m_pushService;
	/** array to stash push events that happen before we've gotten the current
	 * game snapshot loaded */
	private ArrayList<PushEvent> m_pushEventStash = new ArrayList<PushEvent>();
	/**
	 * Drives RotatingPattern while the pattern is Any Bingo; determinePattern cancels the old one
	 * before starting a new one.
	 */
	private CountDownTimer animationTimer;
	/** animations for shiny buttons */
	private ArrayList<View> animatedViewList;
	/**
	 * Every task in this list is cancelled with interruption in onStop and in onDestroy.
	 */
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	/**
	 * Chat sockets, with the newest at index 0, which is the one onChatSocketConnect
	 * authenticates.
	 */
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

	/**
	 * True from onCreate until the lucky charms popup is first opened, either by a non-roll
	 * snapshot or by the jackpot popup's result.
	 */
	private boolean m_showLuckyCharmsPopup;

	private MediaPlayer powerupSound;
	/**
	 * The 10 second cool-down after a powerup is spent. Its onFinish clears powerupCoolingDown and
	 * re-enables the bar.
	 */
	private CountDownTimer powerupTimer;
	/**
	 * Shared by animateFreeSpot and animateLargeBingoBall and loaded by whichever runs first.
	 */
	Animation freeSpotAnimation;
	Animation valueIncreaseAnimation;
	Animation valueDecreaseAnimation;
	Animation earnXpAnimation;
	private MediaPlayer earnXPSound;
	private MediaPlayer levelupSound;

	// Lucky Charms
	// hard code the lucky charms
	private boolean m_ownsClover = false;
	/**
	 * Set from the lucky charms popup result. redrawLuckyCharms lights only the charms that are
	 * owned.
	 */
	private boolean m_ownsPenny = false;
	private boolean m_ownsRabbitFoot = false;
	private boolean m_ownsHorseShoe = false;
	private boolean m_ownsTroll = false;

	// SessionM
	/** access to the sessionM api for game-related stats */
	public SessionM sm;

	/**
	 * Game id and number of the last ball whose call was played, as gameId/number. updateBallList
	 * compares against it so the same call is not announced twice.
	 */
	private String m_lastBallInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The default preferences hold the account, daub, powerup and chat JSON strings this
		// screen reads and writes.
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();
		// Both flags are static, so a value chosen here also applies to code running in later
		// instances until it is recomputed.
		liveActionAdEnabled = (Dashboard.getSharedInstance().getInt("live_action_ad_placement") == 1) && UserInfo.getSharedInstance().getAdsAreValid();
		m_sessionMEnabled = (Dashboard.getSharedInstance().getInt("sessionm", 0) == 1);
		m_videoIncentiveAdEnabled = (Dashboard.getSharedInstance().getInt("video_insufficient_coins_ad") == 1) && hasBeenGreaterThan24Hours();

		// Cleared on every creation, whereas m_fireAd and m_retryAdFetch are reset only when live
		// ads are enabled.
		m_fireSessionM = false;
				
		if (liveActionAdEnabled || m_videoIncentiveAdEnabled)
		{
			// Each getInt or getString throws on a missing key, which ends the parse at that key.
			// Fields read before it keep their values and the rest keep their defaults.
			try
			{
				String str = userInfo.getString("user_info", "{}");
				JSONObject json = new JSONObject(str);

				// An empty stored object, the "{}" default, skips the parse and leaves age 0 and
				// the empty strings.
				if (json.length() > 0)
				{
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

					// Any positive slots_member value is reduced to the flag 1.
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

			// With nothing parsed this yields m_age:0,m_gender:,country:,slots_user:0.
			String keywords = "m_age:" + m_age + ",m_gender:" + m_gender + ",country:" + m_country + ",slots_user:" + m_slotsMember;

			m_interstitialAd.setKeywords(keywords);

			m_fireAd = false;
			m_retryAdFetch = 0;

			// The first load starts here; a failure enters the retry path in OnInterstitialFailed.
			loadMoPubInterstitials();
		}

		if (m_sessionMEnabled)
		{
			sm = com.sessionm.api.ext.SessionM.getInstance();
			sm.setAutopresentMode(false);
		}
		if (m_videoIncentiveAdEnabled)
		{
			// female maps to 1, male to 0 and anything else to -1 for the video library.
			int gender = -1;

			if (m_gender.equals("female"))
				gender = 1;
			else if (m_gender.equals("male"))
				gender = 0;

			VunglePub.init(this, getPackageName(), m_age, gender);
			VunglePub.setEventListener(new VunglePubEventListener());
		}
		
		m_handler = new Handler(); // handler instantiated on main thread
		// These start cleared here, and onStart clears several again because it runs on every
		// return to the screen.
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
		// Capacity 4 matches the most entries the ball history reaches before it is trimmed.
		m_ballsCalled = new ArrayList<String>(4);
		m_lettersCalled = new ArrayList<String>(4);
		m_imagesCalled = new ArrayList<Integer>(4);
		// The extras use the keys listed in IntentExtras.
		m_cardCost = getIntent().getIntExtra("card_cost", 100);
		m_gameType = getIntent().getStringExtra("game_type");
		m_gameName = getIntent().getStringExtra("game_name");
		m_hasEverlastingAutoDaub = getIntent().getBooleanExtra("bought_everlasting_autodaub", false);
		m_everlastingAutoDaubEnabled = getIntent().getBooleanExtra("everlasting_autodaub_enabled", false);

		KontagentHelper.roomEntered(m_gameName);

		// The game type goes into the shared live game so code holding only the game JSON, such as
		// autoDaub and DaubTask, can find this type's preference entries. A non-numeric type makes
		// parseInt throw, and that is not caught here.
		m_lock.lock();

		try
		{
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

		// The layout must exist before setBackground, updateAccountInfo and the price text look up
		// their views.
		setContentView(R.layout.live_game_screen_view);

		setBackground(Integer.parseInt(m_gameType));

		updateAccountInfo();

		// Until a snapshot arrives, game push events are stashed rather than applied.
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

		// Skipped on the first start because no snapshot has been loaded yet. On later starts the
		// stored live game is redrawn at once, before the reconnect brings a fresh snapshot.
		if (!onCreated)
		{
			updateGameScreen(0, false);
		}

		onCreated = false;
		// This must be cleared here because onStop cancels powerupTimer, and that timer's onFinish
		// would otherwise have been the one to clear it.
		powerupCoolingDown = false;
		isLoading = false;
		waitingForBingo = false;

		// A fresh push service is made on each start, and onStop disconnects and drops it. Its
		// CONNECTION_SUCCEEDED event is what requests the snapshot, through handleConnectionEvent.
		m_pushService = new LLPushService();
		m_pushService.addListener(this);
		m_pushService.connect(LBLiveGameScreen.this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Game types run from 1, so type 15 uses index 14, the last of the 15 tracks.
		int musicResourceIdIndex = Integer.parseInt(m_gameType) - 1;

		if (m_sessionMEnabled)
		{
			sm.onActivityResume(this);
		}

		if (m_videoIncentiveAdEnabled)
		{
			VunglePub.onResume();
		}

		// Example: type 16 gives index 15, which is past the end, so the first track plays.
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

		// Cleared so that a countdown can be created again after a restart, since nextGameTimer is
		// cancelled below.
		isTimerRunning = false;

		// Only a bought single auto-daub is saved. This type's entry must already exist, or
		// getJSONObject throws and neither flag is written.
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

		// These are reset on every stop: the roll-bingo how-to popup may show again on the next
		// visit, and the next first card is bought without the buy-more popup.
		userInfoEditor.putBoolean("display_roll_bingo_popup", true);
		userInfoEditor.putBoolean("already_bought_one_card", false);
		userInfoEditor.putBoolean("lab_auto_daub_enabled", m_everlastingAutoDaubEnabled);
		// One commit covers the daub info and the three flags above.
		userInfoEditor.commit();

		if (m_sessionMEnabled)
		{
			sm.onActivityStop(this);
		}

		// Every timer is cancelled and dropped so none of their callbacks touch the views of a
		// stopped screen.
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

		// Listeners are removed before the disconnect so no event reaches this screen during
		// teardown; onStart builds a new service.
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

		// cancel(true) also interrupts background work that is already running.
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
		// onStop normally cleared this already; this covers a destroy without a stop first.
		if (m_pushService != null)
		{
			m_pushService.removeListener(this);
			m_pushService.disconnect();
			m_pushService = null;
		}

		// From here on m_gameType, userInfo and userInfoEditor are null. DaubTask tests userInfo
		// for null, and its catch blocks absorb later failures.
		m_gameType = null;
		userInfo = null;
		userInfoEditor = null;

		// m_interstitialAd is created in onCreate only when the flag was set at that time.
		if (m_interstitialAd != null)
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

		// Each player is released once and nulled, so it is never used after release.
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

		// Running animations are cleared before the list is dropped, so no view keeps animating
		// after teardown.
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

		// The free spot is cleared separately because it is animated without being added to
		// animatedViewList.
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

		// The drawable is detached before the bitmap is recycled, so the root view never draws a
		// recycled bitmap.
		if (bmap != null && !bmap.isRecycled())
		{
			findViewById(R.id.live_game_root_view).setBackgroundDrawable(null);
			bmap.recycle();
			bmap = null;
		}

		// totalReset disconnects every chat socket and also drops the list.
		resetAllSockets(true);
		// Releases any remaining ball-call player and leaves the list null.
		nullSounds();

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Ignored while a request or popup is pending.
		if (!isLoading)
		{
			// Game type 15 asks for confirmation through WARNING_ON_EXIT_POPUP_ID, and RESULT_OK
			// from that popup finishes the screen.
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
				// The spinner stays visible while the activity finishes.
				findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
				KontagentHelper.button("LBLiveGameScreen", "back");
				super.onBackPressed();
			}

			// The click sound and free-spot pulse run for both branches.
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

	/**
	 * On success the task replaces the shared live game and then replays stashed push events; on
	 * failure it closes the screen.
	 */
	private void getLiveGameSnapshot()
	{
		new GetLiveGameSnapshotTask().execute(new Void[0]);
	}

	/**
	 * Needs m_interstitialAd, which exists only when live ads were enabled at onCreate. Results
	 * come back through OnInterstitialLoaded and OnInterstitialFailed.
	 */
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

		// No retry thread starts once the activity is destroyed, since onDestroy destroys
		// m_interstitialAd.
		if (!m_destroyed)
		{
			th.start();
		}
	}

	/**
	 * Posts the reported user name to user/reportchat on the user management server.
	 * Auxiliary task to report bad behavior of another user
	 */
	private class ReportBehaviorTask extends LBApiTask 
	{
        /**
         * Uses the user-management URL and access key instead of the two-argument default
         * endpoint, and sends only the reported name.
         */
        public ReportBehaviorTask(String report_username)
        {
			super(LBLiveGameScreen.this, "user/reportchat", Consts.getUserMgmtUrl(), Consts.getUmAccessKey());
			
			LLLog.d("LBLiveGameScreen", "ReportBehaviorTask constructor");
           
			m_apiRequest.setParameter("report_username", report_username);
        }
     }

	@Override
	protected void onActivityResult(int activityRequestCode, int resultCode, Intent intent)
	{
		// The base class sees every result first; the switch below then acts on this screen's own
		// codes.
		super.onActivityResult(activityRequestCode, resultCode, intent);  
		LLLog.d("LBLiveGameScreen", "onActivityResult: requestCode:" + activityRequestCode + " resultCode: " + resultCode);
				
		switch(activityRequestCode)
		{
			// The bingo popup only needs the busy flags cleared; the card already shows its bingo
			// overlay.
			case SUCCESSFUL_BINGO_ACTIVITY_ID:
				
				isLoading = false;
				waitingForBingo = false;
				
				break;
				
			case GAME_OVER_ACTIVITY_ID:
				// Game type 15 ends the visit after each game. Other types rebuild the layout and
				// request a fresh snapshot, and the two flags make that snapshot's response run
				// the ad logic or the achievement display once.
				if(Integer.parseInt(m_gameType) == 15)
				{
					toast("The panda loves you. Buy another ticket to play again.");
					finish();
				}
				else
				{
					isLoading = false;
					m_fireAd = true;
					m_fireSessionM = true;
					
					redrawAllViews();
					getLiveGameSnapshot();
					redrawLuckyCharms();
				}
				
			
				break;
				
			case FORCE_UPGRADE_POPUP_ID:
			
				// OK opens the store page for the package saved with the upgrade response; any
				// other result closes the screen.
				if(resultCode == RESULT_OK)
				{
					// upgrade this package via the market
					startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package",getPackageName()))));
				}
				else // closing the dialog will close the app 
				{
					// just close the app, there's no activity to go back to
					finish();
				}
			
				break;
			
			// Restores the pay-table button that payTableClickHandler swapped out.
			case PRIZES_POPUP_ID:
				isLoading = false;
				findViewById(R.id.live_pay_table_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.live_balls_called_btn).setVisibility(View.GONE);
				break;
				
			case PURCHASE_AUTODAUB_POPUP_ID:

				isLoading = false;
				waitingForBingo = false;
				// The type extra is read only on RESULT_OK, when the popup supplies single or
				// everlasting.
				if (resultCode == RESULT_OK)
				{
					String type = intent.getStringExtra("type");
					if(type.equals("single"))
					{
						new LabSingleGameAutodaubTask().execute();
					}
					else if(type.equals("everlasting"))
					{
						new LabAutodaubTask().execute();
					}
				}
				
				break;
				
			// After the thank-you popup, the auto-daub button is pressed on the user's behalf.
			// That toggles whichever auto-daub option the screen now owns.
			case PURCHASE_AUTODAUB_PURCHASE_THANKYOU_POPUP_ID:
				findViewById(R.id.game_screen_spinner).setVisibility(View.GONE);
				autoDaubClickHandler(findViewById(R.id.live_game_screen_auto_daub_button));
				break;
				
			// On RESULT_OK BuyCardTask sends the card count held by UserInfo.
			case BUY_MORE_CARDS_POPUP_ID:
				isLoading = false;
				waitingForBingo = false;
				if (resultCode == RESULT_OK)
				{
					new BuyCardTask().execute();
				}
				
				break;
				
			case BINGO_HELL_CURRENT_JACKPOT_ID:
				
				// After the jackpot popup, the lucky charms popup opens once per screen instance.
				if(m_showLuckyCharmsPopup)
				{
					// do the popup
					m_showLuckyCharmsPopup = false;
					Intent gift_intent;
					if (Consts.isGooglePlayApp())
					{
						gift_intent = new Intent(this, LBLuckyCharmsPopup.class);
					}
					else
					{
						gift_intent = new Intent(this, LBLuckyCharmsPopupAmazon.class);
					}
					startActivityForResult(gift_intent, LUCKY_CHARMS_POPUP_ID);
				}
				
				// Clearing the static flag lets the jackpot popup show again for the next
				// roll-prize snapshot.
				m_hasShownCurrentJackpotPopup = false;
				
				isLoading = false;
				waitingForBingo = false;
				
				break;
				
			case LUCKY_CHARMS_POPUP_ID:
				// A missing extra reads as false, so any charm the popup does not report stays
				// off.
				boolean clover	   = intent.getExtras().getBoolean("clover");
				boolean penny	  = intent.getExtras().getBoolean("penny");
				boolean rabbit	  = intent.getExtras().getBoolean("rabbit_foot");
				boolean horseshoe  = intent.getExtras().getBoolean("horse_shoe");
				boolean troll	= intent.getExtras().getBoolean("troll");
				
				m_ownsClover = clover;
				m_ownsPenny = penny;
				m_ownsRabbitFoot = rabbit;
				m_ownsHorseShoe = horseshoe;
				m_ownsTroll = troll;
				
				LLLog.d("LBLiveGameScreen", "lucky charms " +
						  "m_ownsClover: " + m_ownsClover + 
						 ", penny: " + m_ownsPenny + 
						 ", rabbit: " + m_ownsRabbitFoot + 
						 ", horseshoe: " + m_ownsHorseShoe +
					 	  ", troll: " + m_ownsTroll);
				
				redrawLuckyCharms();
				isLoading = false;
				waitingForBingo = false;
				
				break;
				
			// OK leaves the room; cancel just frees the screen again.
			case WARNING_ON_EXIT_POPUP_ID:
				
				if (resultCode == RESULT_OK)
				{
					finish();
				}
				else
				{
					isLoading = false;
					waitingForBingo = false;
				}
				
				break;
				
				
			// The popup returns the reported name as ll_user_name, which ReportBehaviorTask posts.
			case REPORT_OFFENSIVE_CONTENT_POPUP_ID:

				isLoading = false;
				waitingForBingo = false;
				if (resultCode == RESULT_OK)
				{
					String reported_user = intent.getExtras().getString("ll_user_name");
					new ReportBehaviorTask(reported_user).execute();
				}
				
				break;
				
				
			// RESULT_OK continues to an automatic purchase whose result returns as
			// INSUFFICIENT_FUNDS_ID. Declining offers a reward video when videos are allowed and
			// one is available.
			case BUY_COINS_ACTIVITY_ID:
				findViewById(R.id.game_screen_spinner).setVisibility(View.INVISIBLE);
				if(resultCode == RESULT_OK)
				{
					startShadowPurchase();
				}
				else
				{
					if (m_videoIncentiveAdEnabled)
					{
						
						if (VunglePub.isVideoAvailable())
						{
							showDialog(VIDEO_POPUP_ID);
						}
						else
						{
							KontagentHelper.adFailed("vungle", "video");
						}
					}
				}
				isLoading = false;
				break;
				
				
			// Once an interstitial closes, the next one is preloaded while live ads are still on.
			case MOPUB_INTERSTITIAL_ID:
				if (liveActionAdEnabled)
				{
					loadMoPubInterstitials();
				}
				m_fireAd = false;
				m_fireSessionM = true;
				isLoading = false;
				break;
				
			case MOPUB_STATIC_AD_ID:
				if (resultCode == RESULT_OK)
				{
					// RESULT_OK from the static ad popup turns live ads off for the rest of the
					// process and tells the user so.
					liveActionAdEnabled = false;

					Intent continue_intent = new Intent(this, LBContinuePopup.class);
					continue_intent.putExtra("header", getString(R.string.turn_off_ads_header));
					continue_intent.putExtra("message", getString(R.string.turn_off_ads_body));
					continue_intent.putExtra("ok_label", getString(R.string.accept_button_label));
					startActivity(continue_intent);
				}
				
				if (liveActionAdEnabled)
				{
					loadMoPubInterstitials();
				}
				handleSessionM();
				isLoading = false;
				break;
				
				
				
			// A completed purchase refreshes the wallet. Otherwise a reward video is offered under
			// the same rules as BUY_COINS_ACTIVITY_ID.
			case INSUFFICIENT_FUNDS_ID:
				
				if(resultCode == RESULT_OK)
				{
					updateAccountInfo();
				}
				else
				{
					if (m_videoIncentiveAdEnabled)
					{
						
						if (VunglePub.isVideoAvailable())
						{
							showDialog(VIDEO_POPUP_ID);
						}
						else
						{
							KontagentHelper.adFailed("vungle", "video");
						}
					}
				}
				
				break;
				
			// This covers every code without its own case, including the level-up and how-to-play
			// popups.
			default:
				isLoading = false;
				waitingForBingo = false;
				break;
		};
		// This runs after every request code, so the INSUFFICIENT_FUNDS_ID success path refreshes account info
		// twice.
		updateAccountInfo();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void toast(String msg)
	{
		// Inflates the app's toast layout instead of the stock one. LBLiveGameScreenTask routes
		// server messages here as well.
		LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_view,(ViewGroup) findViewById(R.id.toast_layout_id));
    	TextView text = (TextView) layout.findViewById(R.id.toast_text);
    	text.setText(msg);
    	Toast toast = new Toast(getApplicationContext());
    	toast.setDuration(Toast.LENGTH_LONG);
    	toast.setView(layout);
    	toast.show();
	}
	
	/**
	 * Uses a separate layout, pinned to the right edge, vertically centred and shifted 10 pixels.
	 * It is used for other players' bingos.
	 */
	public void toast_short(String msg)
	{
		LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_bingo_view,(ViewGroup) findViewById(R.id.toast_bingo_layout_id));
    	TextView text = (TextView) layout.findViewById(R.id.toast_bingo_text);
    	text.setText(msg);
    	Toast toast = new Toast(getApplicationContext());
    	toast.setDuration(Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL, -10, 0);
    	toast.setView(layout);
    	toast.show();
	}

	/**
	 * Releases every ball-call player and leaves an empty list for the next one. nullSounds does
	 * the same but leaves the list null, for teardown.
	 */
	private void resetSounds()
	{
		if(ballSounds != null)
		{
		  for(int i = 0; i < ballSounds.size(); i++)
		  {
			  ballSounds.get(i).release();
		  }
		    
		  ballSounds.clear();
		  ballSounds = null;
		}
  
		 // scrub prior ball sounds
		ballSounds = new ArrayList<MediaPlayer>();
	}
	
	private void nullSounds()
	{
		if(ballSounds != null)
		{
		  for(int i = 0; i < ballSounds.size(); i++)
		  {
			  ballSounds.get(i).release();
		  }
		    
		  ballSounds.clear();
		  ballSounds = null;
		}
	}
	
	
	private void setBackground(int gameType) 
	{
    	 // Types 2 to 15 have their own background; type 1 and any other value keep the default.
    	 int resid = R.drawable.default_background;
    	 
    	 switch(gameType)
    	 {
	    	 case 2:
	    		 resid = R.drawable.live_background_2;
	    		 break;
	    		 
	    	case 3:
	    		 resid = R.drawable.live_background_3;
	    		 break;
	    		 
	    	case 4:
	    		 resid = R.drawable.live_background_4;
	    		 break;
	    		 
	    	case 5:
	    		 resid = R.drawable.live_background_5;
	    		 break;
	    		 
	    	case 6:
	    		 resid = R.drawable.live_background_6;
	    		 break;
	    		 
	    	case 7:
	    		 resid = R.drawable.live_background_7;
	    		 break;
	    		 
	    	case 8:
	    		 resid = R.drawable.live_background_8;
	    		 break;
	    		 
	    	case 9:
	    		 resid = R.drawable.live_background_9;
	    		 break;
	    	
	    	case 10:
	    		 resid = R.drawable.live_background_10;
	    		 break;
	    	
	    	case 11:
	    		 resid = R.drawable.live_background_11;
	    		 break;
	    	
	    	case 12:
	    		 resid = R.drawable.live_background_12;
	    		 break;
	    	
	    	case 13:
	    		 resid = R.drawable.live_background_13;
	    		 break;
	    		 
	    	case 14:
	    		 resid = R.drawable.live_background_14;
	    		 break;
	    		 
	    	case 15:
	    		 resid = R.drawable.live_background_15;
	    		 break;
	    		
	    		 
	    	default:
	    		 break;
    	 }
       
    	 BitmapFactory.Options options=new BitmapFactory.Options();
    	 // A purgeable bitmap lets the system reclaim its pixel memory on older platform versions.
    	 options.inPurgeable=true;
    	 bmap = BitmapFactory.decodeResource(getResources(), resid, options);
    	 // bmap keeps the decoded bitmap so onDestroy can recycle it.
    	 this.findViewById(R.id.live_game_root_view).setBackgroundDrawable(new BitmapDrawable(bmap));
	}
	
	private void handleSessionM()
	{
		if(m_sessionMEnabled)
		{
			// The runnable checks sm again because onDestroy may have nulled it during the 2
			// second delay.
			Runnable r = new Runnable()
			{
				  public void run()
				  {
					  if (sm != null) 
					  {
							  sm.presentActivity(SessionM.ActivityType.ACHIEVEMENT);
					  }
				  }
			};

			// m_handler is nulled in onDestroy, so nothing is posted once the screen is destroyed.
			if (!m_destroyed)
				m_handler.postDelayed(r, 2000L);
		}
		
	}
	
	/**
	 * Discards the whole layout and inflates it again, so every view returns to its layout state:
	 * the small-card strip is empty, the number grid uncoloured and the meter blank. The next
	 * updateGameScreen rebuilds them.
	 */
	private void redrawAllViews() 
	{  
		 View target = findViewById(R.id.live_game_root_view); 
		 if (target != null)
		 {
		           unbindDrawables(target);
		           System.gc();//reclaim some memory before allocating more
		 }
	
		setContentView(R.layout.live_game_screen_view);
		setBackground(Integer.parseInt(m_gameType));
		
       
		((TextView) findViewById(R.id.live_game_screen_card_price_value)).setText(Integer.toString(m_cardCost));
    	// Zero makes the next bingos-left value count as a change. Its text is redrawn, but
    	// without the decrease sound.
    	m_previousBingosLeft = 0;
    	
    	
    	// The history is cleared because the small ball views on the new layout are blank.
    	m_ballsCalled.clear();
        m_lettersCalled.clear();
        m_imagesCalled.clear();
	}
	
	/**
	 * Only owned charms get their lit icon; the rest keep the layout's image.
	 */
	private void redrawLuckyCharms()
	{
		if(m_ownsClover)	((ImageView) findViewById(R.id.clover_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_clover));
		if(m_ownsPenny)		((ImageView) findViewById(R.id.penny_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_penny));
		if(m_ownsRabbitFoot)((ImageView) findViewById(R.id.rabbit_foot_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_rabbits_foot));
		if(m_ownsHorseShoe)	((ImageView) findViewById(R.id.horse_shoe_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_horse_shoe));
		if(m_ownsTroll)		((ImageView) findViewById(R.id.troll_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_troll));
	}
	
	private void handleAdLogic()
	{
		// The type string returned by showRandom selects the branch below.
		AdClassification adClass = new AdClassification("live_action");
		
		// Both interstitial types fall back to LBAdPopup (MOPUB_STATIC_AD_ID) when MoPub is not ready. Any
		// other type skips the ad and reloads the game directly.
		String adType = adClass.showRandom();
		
		if(adType.equals("interstitial_ad"))
		{
			if (m_interstitialAd.isReady())
			{
				m_interstitialAd.show();
				KontagentHelper.adShown("mopub", "interstitial");
			}
			else
			{
				Intent intent_lab = new Intent(this, LBAdPopup.class);
				intent_lab.putExtra("static_ad_id", Consts.getMoPubLabStaticAd());
				intent_lab.putExtra("static_banner_id", Consts.getMoPubLabBannerAd());
				startActivityForResult(intent_lab, MOPUB_STATIC_AD_ID);
			}
		}
		else if(adType.equals("interstitial_video"))
		{
			
			if (m_interstitialAd.isReady())
			{
				m_interstitialAd.show();
				KontagentHelper.adShown("mopub", "interstitial");
			}
			else
			{
				Intent intent_lab = new Intent(this, LBAdPopup.class);
				intent_lab.putExtra("static_ad_id", Consts.getMoPubLabStaticAd());
				intent_lab.putExtra("static_banner_id", Consts.getMoPubLabBannerAd());
				startActivityForResult(intent_lab, MOPUB_STATIC_AD_ID);
			}
		}
		else if(adType.equals("static_ad"))
		{
			Intent intent_lab = new Intent(this, LBAdPopup.class);
			intent_lab.putExtra("static_ad_id", Consts.getMoPubLabStaticAd());
			intent_lab.putExtra("static_banner_id", Consts.getMoPubLabBannerAd());
			startActivityForResult(intent_lab, MOPUB_STATIC_AD_ID);
		}
		else
		{
			// This order matches the GAME_OVER_ACTIVITY_ID path: views first, then the snapshot and charms on the
			// new layout.
			redrawAllViews();
			getLiveGameSnapshot();
			handleSessionM();
			redrawLuckyCharms();
			
	    	// Only this branch clears isLoading here; the ad branches clear it in onActivityResult
	    	// when the ad closes.
	    	isLoading = false;
		}
	}
	
	/**
	 * True when no time has been stored yet (0) or more than the dashboard interval has passed,
	 * 86,400,000 ms by default. Example: a time stored 10 hours ago is 36,000,000 ms back, under
	 * the default, so the result is false.
	 */
	public boolean hasBeenGreaterThan24Hours()
	{
		long lastTimeDisplayed = UserInfo.getSharedInstance().getCurrentTimeInMillis();
		
		long currentTime = System.currentTimeMillis();
		long intervalTime = Dashboard.getSharedInstance().getLong("video_insufficient_coins_interval_time", 86400000L);

		return lastTimeDisplayed == 0 || (currentTime - lastTimeDisplayed) > intervalTime;
	}

    /**
     * Rebuilds the screen from the shared live game in a fixed order. handleDaubs first makes sure
     * every card has daub and bonus entries, updateBallList then redraws the ball area and may
     * auto-daub, and only then are the free spot, small cards and current card drawn. playBallCall
     * is true only when a snapshot response is applied.
     */
    private void updateGameScreen(int cardNumber, boolean playBallCall) {
        LLLog.d("LBLiveGameScreen", "updateGameScreen");

        JSONObject jsonGame = null;

        // Only the reference is taken under the lock. handleDaubs and updateBallList take the lock
        // themselves.
        m_lock.lock();
        try {
            jsonGame = UserInfo.getSharedInstance().getLiveGame();
        } finally {
            m_lock.unlock();
        }

        try {

            handleDaubs();
            updateBallList(playBallCall);

            int gameType = Integer.parseInt(m_gameType);

            // incrementPowerupMeter every time except for game type 1.
            if (gameType != 1) {
                // An increment of 0 redraws the meter from the stored count without saving
                // anything.
                if (!powerupCoolingDown) {
                    incrementPowerupMeter(0, null, null);
                }
            }

            // Each type gets its free-spot image and sound; type 1 and unknown types also show the
            // disabled powerbar logo.
            switch (gameType) {
                case 1:
                    findViewById(R.id.powerbar_logo_disabled).setVisibility(View.VISIBLE);
                    findViewById(R.id.powerbar_logo).setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.cheshire_smile));
                    // The sound is created only once per screen and reused across redraws.
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.simple_meow);
                    }

                    break;
                case 2:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_2));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_2);
                    }

                    break;
                case 3:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_3));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_3);
                    }

                    break;
                case 4:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_4));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_4);
                    }

                    break;
                case 5:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_5));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_5);
                    }

                    break;
                case 6:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_6));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_6);
                    }

                    break;
                case 7:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_7));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_7);
                    }

                    break;
                case 8:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_8));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_8);
                    }

                    break;
                case 9:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_9));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_9);
                    }

                    break;
                case 10:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_10));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_10);
                    }

                    break;
                case 11:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_11));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_11);
                    }

                    break;
                case 12:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_12));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_12);
                    }

                    break;
                case 13:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_13));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_13);
                    }

                    break;
                case 14:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_14));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_14);
                    }

                    break;
                case 15:
                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.live_free_spot_15));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_15);
                    }

                    break;
                default:
                    findViewById(R.id.powerbar_logo_disabled).setVisibility(View.VISIBLE);
                    findViewById(R.id.powerbar_logo).setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.cheshire_smile));
                    if (freeSpotSound == null) {
                        freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.simple_meow);
                    }

                    break;
            }


            // Add small card views for cards not yet shown
            JSONArray jsonCards = jsonGame.optJSONArray("card_info");
            // Existing small cards are kept, and only indexes past the current child count are
            // inflated, so each bought card is added once. If cardNumber is beyond the card array,
            // getJSONObject throws and the rest of this block, including the checkbox, is skipped.
            if (jsonCards != null) {
                JSONObject jsonCardInfo = jsonCards.getJSONObject(cardNumber);
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
                int len = jsonCards.length();
                int existingLen = cardsLinearLayout.getChildCount();
                for (int i = existingLen; i < len; i++) {
                    // Unbought slots, those with card_id 0, get no small card.
                    if (jsonCards.getJSONObject(i).getInt("card_id") != 0) {
                        RelativeLayout individualCard = (RelativeLayout)inflater.inflate(R.layout.live_game_screen_individual_cards_view, cardsLinearLayout, false);
                        updateSmallCards(individualCard, i, jsonCards.getJSONObject(i));
                        // The tag is the card's index in card_info, which cardClickHandler parses
                        // back.
                        individualCard.setTag(Integer.toString(i));
                        cardsLinearLayout.addView(individualCard);
                    }
                }

            }

            // Update price of cards
            ((TextView)findViewById(R.id.live_game_screen_card_price_value)).setText(Integer.toString(m_cardCost));

            // Update the auto-daub button
            ((CheckBox)findViewById(R.id.live_game_screen_auto_daub_checkbox)).setChecked(m_everlastingAutoDaubEnabled || m_singleAutoDaubEnabled);

        } catch (JSONException e) {
            LLLog.e("LBLiveGameScreen", e);
        }

        // These two calls run even when the block above failed.
        updateAccountInfo();
        updateCard(cardNumber);
    }

    /**
     * Draws one card from the live game and its stored daub and bonus state, highlights its small
     * card and records it as current_card_number. The daub handlers, the bingo claim, autoDaub and
     * DaubTask all read that stored index. The lock is held for the whole redraw, and because it
     * is reentrant, addBonusCell can call this while already holding it.
     */
    private void updateCard(int cardNumber) {
        LLLog.d("LBLiveGameScreen", "updateCard: " + cardNumber);

        JSONObject jsonGame = null;
        m_lock.lock();
        try {
            jsonGame = UserInfo.getSharedInstance().getLiveGame();

            if (jsonGame == null) {
                return;
            }
            JSONArray jsonCards = jsonGame.optJSONArray("card_info");

            if (jsonCards == null) {
                return;
            }

            try {
                JSONObject jsonCardInfo = jsonCards.getJSONObject(cardNumber);
                JSONObject jsonCardCells = jsonCardInfo.getJSONObject("card_cells");
                JSONObject jsonDaubInfo = null;
                JSONObject jsonBonusInfo = null;
                // Unbought cards, with card_id 0, keep no daub state, so only the pattern
                // backgrounds are drawn for them and the card-count label is left unchanged.
                if (jsonCardInfo.getInt("card_id") != 0) {
                    JSONObject liveGameDaubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
                    JSONObject gameInfo = liveGameDaubInfo.getJSONObject(m_gameType);
                    JSONObject daubInfoJson = gameInfo.getJSONObject("daub_info");
                    JSONObject bonusInfoJson = gameInfo.getJSONObject("bonus_info");
                    String cardId = Integer.toString(jsonCardInfo.getInt("card_id"));
                    // A card with no entry yet leaves jsonDaubInfo null, and its daub views are
                    // then not drawn.
                    if (daubInfoJson.has(cardId)) {
                        jsonDaubInfo = daubInfoJson.getJSONObject(cardId);
                        jsonBonusInfo = bonusInfoJson.getJSONObject(cardId);
                    }
                    ((TextView)findViewById(R.id.lab_num_cards_value)).setText(getString(R.string.game_screen_num_cards_text, cardNumber+1, jsonCards.length()));
                }
                // The verified-bingo overlay covers the card and also blocks daub clicks, since
                // daubingClickHandler checks its visibility.
                if (jsonCardInfo.getBoolean("bingo_already_verified")) {
                    findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.GONE);
                }

                RelativeLayout bingoCard = (RelativeLayout) findViewById(R.id.game_screen_bingo_card_frame);

                // Each cell has a text view tagged text_tag plus its number for the pattern
                // background. Every cell except the free spot also has a daub view tagged daub_tag
                // plus the number.
                for (int i = 1; i < 26; i++) {
                    JSONObject jsonCard = jsonCardCells.getJSONObject(Integer.toString(i));
                    TextView cellTextView = ((TextView) bingoCard.findViewWithTag(
                            getString(R.string.text_tag) + i));

                    // pattern 1 marks a cell of the pattern to complete. For Any Bingo,
                    // updateHowFarAwayFromBingo rewrites these flags to the line closest to
                    // completion.
                    if (jsonCard.getInt("pattern") == 1) {
                        cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tan_bingo_square));
                    } else {
                        cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bingo_square));
                    }

                    // Cell 13 is the free spot
                    if (i != MIDDLE_SQUARE_CELL_NUMBER && jsonCardInfo.getInt("card_id") != 0 && jsonDaubInfo != null) {
                        TextView daubTextView = (TextView) bingoCard.findViewWithTag(getString(R.string.daub_tag) + i);
                        daubTextView.setText(Integer.toString(jsonCard.getInt("value")));
                        daubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F);
                        daubTextView.setShadowLayer(0,0,0,getResources().getColor(R.color.white));
                        String bonusType = jsonBonusInfo.getJSONObject(Integer.toString(i)).getString("bonus_type");
                        int daubType = jsonDaubInfo.getInt(Integer.toString(i));
                        // Marked cells and powerup free spots get white text on the type's daub
                        // background; a free spot also reads FREE in a smaller size.
                        if (daubType == DaubType.DAUBED_UNCOLLECTED || daubType == DaubType.DAUBED_COLLECTED || daubType == DaubType.FREE_SQUARE) {
                            daubTextView.setTextColor(getResources().getColor(R.color.white));
                            switch (Integer.parseInt(m_gameType)) {
                                case 2:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_2));
                                    break;
                                case 3:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_3));
                                    break;
                                case 4:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_4));
                                    break;
                                case 5:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_5));
                                    break;
                                case 6:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_6));
                                    break;
                                case 7:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_7));
                                    break;
                                case 8:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_8));
                                    break;
                                case 9:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_9));
                                    break;
                                case 10:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_10));
                                    break;
                                case 11:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_11));
                                    break;
                                case 12:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_12));
                                    break;
                                case 13:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_13));
                                    break;
                                case 14:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_14));
                                    break;
                                case 15:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_15));
                                    break;
                                default:
                                    daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
                                    break;
                            }
                            if (daubType == DaubType.FREE_SQUARE) {
                                daubTextView.setText("FREE");
                                daubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F);
                            }
                        } else if (bonusType.equals("no_bonus") || jsonDaubInfo.getInt(Integer.toString(i)) == DaubType.UNDAUBED_COLLECTED) {
                            daubTextView.setBackgroundDrawable(null);
                            daubTextView.setTextColor(getResources().getColor(R.color.black));
                        } else if (bonusType.equals("xp_square")) {
                            daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_square_gray));
                            daubTextView.setShadowLayer(2,2,2,getResources().getColor(R.color.white));
                            daubTextView.setTextColor(getResources().getColor(R.color.black));
                        } else if (bonusType.equals("coin_square")) {
                            daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.coin_square_gray));
                            daubTextView.setShadowLayer(2,2,2,getResources().getColor(R.color.white));
                            daubTextView.setTextColor(getResources().getColor(R.color.black));
                        }
                    }
                }
                LinearLayout cardsLinearLayout = (LinearLayout) findViewById(R.id.game_screen_more_cards_linear_layout);
                int len = cardsLinearLayout.getChildCount();
                // Only the chosen card is highlighted. A child without a card-number view keeps
                // its background.
                for (int i = 0; i < len; i++) {
                    RelativeLayout individualCard = (RelativeLayout)cardsLinearLayout.getChildAt(i);
                    if (i == cardNumber) {
                        individualCard.setBackgroundDrawable(getResources().getDrawable(R.drawable.highlight_individual_card));
                    } else if (individualCard.findViewById(R.id.live_game_screen_card_number) != null){
                        individualCard.setBackgroundDrawable(null);
                    }
                }

                // Saved at once, because click handlers and DaubTask read the current card from
                // preferences rather than from a field.
                userInfoEditor.putInt("current_card_number", cardNumber);
                userInfoEditor.commit();

            } catch (JSONException e) {
                LLLog.e("LBLiveGameScreen", e);
            }

        } finally {
            m_lock.unlock();
        }

    }

    /**
     * Redraws the ball area, counters and number grid from the shared live game. When playBallCall
     * is true it also announces a new ball and restarts the ball timer, and it re-runs auto-daub
     * whenever the first card is bought.
     */
    private void updateBallList(boolean playBallCall)
    {
        final JSONObject rootObject;
        m_lock.lock();
        try {
            rootObject = UserInfo.getSharedInstance().getLiveGame();
        } finally {
            m_lock.unlock();
        }

        if(rootObject != null)
        {
            final JSONObject jsonBallsCalled = rootObject.optJSONObject("balls_called");

            if(jsonBallsCalled != null)
            {
                try
                {
                    int gameId = rootObject.getInt("game_id");
                    // current_ball has the form letter:number, such as B:7; 0:0 means no ball has
                    // been called yet.
                    String[] currentBall = rootObject.getString("current_ball").split(":");

                    // Example: game 512 with current ball B:7 gives 512/7.
                    String ballInfo = Integer.toString(gameId) + "/" + currentBall[1];

                    boolean isNewBall = (m_lastBallInfo == null || !m_lastBallInfo.equals(ballInfo));

                    // Only calls that play record the ball, so redraws from bingo or player-count
                    // events do not mark it as heard.
                    if(playBallCall)
                    {
                        m_lastBallInfo = ballInfo;
                    }

                    // Before the first ball the card is covered, and the overlay shows either a
                    // countdown or the no-game text.
                    if(currentBall[0].equals("0") && currentBall[1].equals("0"))
                    {
                        ((TextView)findViewById(R.id.game_screen_ball_letter_large)).setText(" ");
                        ((TextView)findViewById(R.id.game_screen_ball_number_large)).setText(" ");

                        findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.VISIBLE);

                        long milliToStart = rootObject.getLong("milliseconds_to_next_ball_call");
                        // 0 means no next game is scheduled.
                        if(milliToStart == 0)
                        {
                            ((TextView)findViewById(R.id.game_screen_bingo_card_overlay)).setText(getString(R.string.live_game_no_current_game_overlay_text));
                        }
                        else
                        {
                            // don't create or update countdown timer if already running
                            if(!isTimerRunning)
                            {
                                try
                                {
                                    // Set before the timer is created, and cleared only in onStop
                                    // and after GameOverTask succeeds, so repeated redraws keep
                                    // the first countdown running.
                                    isTimerRunning = true;
                                    nextGameTimer = new CountDownTimer(milliToStart, 1000)
                                    {
                                        public void onTick(long millisUntilFinished)
                                        {
                                            // The null check skips ticks once ballCall has
                                            // cancelled and cleared the timer. The text shows
                                            // whole seconds, so 30,500 ms left reads 30.
                                            if (nextGameTimer != null)
                                            {
                                                ((TextView) findViewById(R.id.game_screen_bingo_card_overlay)).setText(getString(R.string.live_game_next_game_countdown) + " " + millisUntilFinished / 1000 + "\nSeconds");
                                            }
                                        }

                                        public void onFinish()
                                        {
                                            if (nextGameTimer != null)
                                            {
                                                ((TextView) findViewById(R.id.game_screen_bingo_card_overlay)).setText(getString(R.string.live_game_screen_buy_card_to_play_text));
                                            }
                                        }
                                    }.start();
                                }
                                catch(Exception e)
                                {
                                    LLLog.e("LBLiveGameScreen", e);
                                }
                            }
                        }
                    }
                    else
                    {
                        // check if a card has been bought for the bingo card window
                        JSONArray jsonCards = rootObject.getJSONArray("card_info");
                        // Only the first card decides whether the buy-card overlay covers the play
                        // area.
                        JSONObject jsonCardInfo = jsonCards.getJSONObject(0);

                        if(jsonCardInfo.getInt("card_id") == 0)
                        {
                            ((TextView)findViewById(R.id.game_screen_bingo_card_overlay)).setText(getString(R.string.live_game_screen_buy_card_to_play_text));
                            findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.GONE);
                        }

                        ((TextView)findViewById(R.id.game_screen_ball_letter_large)).setText(currentBall[0]);
                        ((TextView)findViewById(R.id.game_screen_ball_number_large)).setText(currentBall[1]);

                        // Both conditions are needed, so redrawing the same ball, for instance
                        // from a repeated snapshot, plays nothing.
                        if(playBallCall && isNewBall)
                        {
                            int ball = Integer.parseInt(currentBall[1]);
                            playBallCall(ball);

                            ImageView bingoBallImage = (ImageView)findViewById(R.id.live_game_screen_ball_large);

                            if(currentBall[0].equals("B"))
                            {
                                bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.ball_red_large));
                                m_imagesCalled.add(0,R.drawable.ball_red_small);
                            }
                            else if(currentBall[0].equals("I"))
                            {
                                bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.ball_orange_large));
                                m_imagesCalled.add(0,R.drawable.ball_orange_small);
                            }
                            else if(currentBall[0].equals("N"))
                            {
                                bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.ball_green_large));
                                m_imagesCalled.add(0,R.drawable.ball_green_small);
                            }
                            else if(currentBall[0].equals("G"))
                            {
                                bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.ball_blue_large));
                                m_imagesCalled.add(0,R.drawable.ball_blue_small);
                            }
                            else if(currentBall[0].equals("O"))
                            {
                                bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.ball_purple_large));
                                m_imagesCalled.add(0,R.drawable.ball_purple_small);
                            }

                            animateLargeBingoBall();

                            // Newest first, so index 1 always holds the previous ball.
                            m_ballsCalled.add(0, currentBall[1]);
                            m_lettersCalled.add(0, currentBall[0]);

                            // update the previously called balls shown beside the current one
                            if(m_ballsCalled.size() == 2)
                            {
                                ((TextView) findViewById(R.id.game_screen_ball_number_small_right)).setText(m_ballsCalled.get(1));
                                ((TextView) findViewById(R.id.game_screen_ball_letter_small_right)).setText(m_lettersCalled.get(1));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_right)).setImageDrawable(getResources().getDrawable(m_imagesCalled.get(1)));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_right)).setVisibility(View.VISIBLE);
                            }
                            else if(m_ballsCalled.size() == 3)
                            {
                                ((TextView) findViewById(R.id.game_screen_ball_number_small_right)).setText(m_ballsCalled.get(1));
                                ((TextView) findViewById(R.id.game_screen_ball_letter_small_right)).setText(m_lettersCalled.get(1));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_right)).setImageDrawable(getResources().getDrawable(m_imagesCalled.get(1)));
                                ((TextView) findViewById(R.id.game_screen_ball_number_small_center)).setText(m_ballsCalled.get(2));
                                ((TextView) findViewById(R.id.game_screen_ball_letter_small_center)).setText(m_lettersCalled.get(2));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_center)).setImageDrawable(getResources().getDrawable(m_imagesCalled.get(2)));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_right)).setVisibility(View.VISIBLE);
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_center)).setVisibility(View.VISIBLE);
                            }
                            else if(m_ballsCalled.size() == 4)
                            {
                                ((TextView) findViewById(R.id.game_screen_ball_number_small_right)).setText(m_ballsCalled.get(1));
                                ((TextView) findViewById(R.id.game_screen_ball_letter_small_right)).setText(m_lettersCalled.get(1));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_right)).setImageDrawable(getResources().getDrawable(m_imagesCalled.get(1)));
                                ((TextView) findViewById(R.id.game_screen_ball_number_small_center)).setText(m_ballsCalled.get(2));
                                ((TextView) findViewById(R.id.game_screen_ball_letter_small_center)).setText(m_lettersCalled.get(2));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_center)).setImageDrawable(getResources().getDrawable(m_imagesCalled.get(2)));
                                ((TextView) findViewById(R.id.game_screen_ball_number_small_left)).setText(m_ballsCalled.get(3));
                                ((TextView) findViewById(R.id.game_screen_ball_letter_small_left)).setText(m_lettersCalled.get(3));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_left)).setImageDrawable(getResources().getDrawable(m_imagesCalled.get(3)));
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_right)).setVisibility(View.VISIBLE);
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_center)).setVisibility(View.VISIBLE);
                                ((ImageView) findViewById(R.id.live_game_screen_ball_small_left)).setVisibility(View.VISIBLE);

                                // Trace: after calls A, B, C and D the lists read D, C, B, A. C, B
                                // and A are shown right, centre and left, then A is dropped, so
                                // each later call reaches four entries again and shows the three
                                // before it.
                                m_ballsCalled.remove(3);
                                m_lettersCalled.remove(3);
                                m_imagesCalled.remove(3);
                            }
                        }
                    }

                    // Game type 7 shows the jackpot, taken from first_prize, in place of bingos
                    // left.
                    if(Integer.parseInt(m_gameType) != 7)
                    {
                        TextView bingosLeftTextView = (TextView) findViewById(R.id.live_game_screen_bingos_left_value);
                        int newBingosLeft = rootObject.optInt("bingos_left", 0);

                        // A missing bingos_left reads as 0.
                        if(m_previousBingosLeft != newBingosLeft)
                        {
                            if(bingosLeftUpdateAnimation == null)
                            {
                                bingosLeftUpdateAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
                            }

                            bingosLeftTextView.setText(getString(R.string.live_game_bingos_left_label, newBingosLeft));

                            // The animation and sound mark only a decrease, and not while the
                            // previous sound is still playing. For example 3 after 0 only updates
                            // the text, while 2 after 3 animates.
                            if((bingosLeftSound != null) && (!bingosLeftSound.isPlaying()) && newBingosLeft < m_previousBingosLeft)
                            {
                                bingosLeftTextView.startAnimation(bingosLeftUpdateAnimation);
                                animatedViewList.add(bingosLeftTextView);
                                playSound(bingosLeftSound);
                            }

                            m_previousBingosLeft = newBingosLeft;
                        }
                    }
                    else
                    {
                        int firstPrize = rootObject.getInt("first_prize");
                        ((TextView) findViewById(R.id.live_game_screen_bingos_left_value)).setText(getString(R.string.live_game_jackpot_label, firstPrize));
                    }

                    String playerCount = rootObject.optString("player_count", "0");
                    ((TextView) findViewById(R.id.live_game_screen_player_count)).setText(getString(R.string.live_game_screen_players_label, playerCount));

                    String balls_left = rootObject.optString("balls_left", "0");
                    ((TextView)findViewById(R.id.live_game_balls_remaining_value)).setText(getString(R.string.live_game_screen_balls_left_label_2, balls_left));

                    LinearLayout numberGrid = (LinearLayout) findViewById(R.id.live_number_grid);

                    // Balls run 1 to 75. A called number turns yellow and stays so until the
                    // layout is rebuilt.
                    for (int i = 1; i < 76; i++)
                    {
                        if (jsonBallsCalled.getInt(Integer.toString(i)) >= 1)
                        {
                            ((TextView) numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setTextColor(getResources().getColor(R.color.yellow));
                        }
                    }

                    JSONArray jsonCardInfo = rootObject.getJSONArray("card_info");
                    // autoDaub(false) still runs: it recomputes how far the current card is from
                    // bingo and starts DaubTask to refresh the other cards.
                    if(jsonCardInfo.getJSONObject(0).getInt("card_id") != 0)
                    {
                        if (m_everlastingAutoDaubEnabled || m_singleAutoDaubEnabled)
                        {
                            autoDaub(true);
                        } else
                        {
                            autoDaub(false);
                        }
                    }

                    // The ball timer restarts only on calls that play, and the previous timer is
                    // cancelled first.
                    if(playBallCall)
                    {
                        if (timer != null)
                        {
                            timer.cancel();
                            timer = null;
                        }

                        long milliToCall = rootObject.getLong("milliseconds_to_next_ball_call");
                        // 0 falls back to 10 seconds.
                        if (milliToCall == 0)
                        {
                            milliToCall = 10 * 1000;
                        }

                        // One extra second is added and the bar updates every half second, so
                        // 8,000 ms gives a 9,000 ms timer.
                        timer = new LLCountDownTimer(milliToCall + 1000, 500).start();
                    }

                } catch (JSONException e)
                {
                    LLLog.e("LBLiveGameScreen", e);
                }
            }
        }
    }

    private void playBallCall(int ball)
    {
        // Releasing the previous call first keeps only one ball-call player alive.
        resetSounds();
        MediaPlayer tempMedia = null;

        // Balls 1 to 75 map to their recordings; any other value plays nothing and adds no player.
        switch(ball)
        {
            case 1:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_1);
                break;
            case 2:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_2);
                break;
            case 3:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_3);
                break;
            case 4:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_4);
                break;
            case 5:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_5);
                break;
            case 6:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_6);
                break;
            case 7:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_7);
                break;
            case 8:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_8);
                break;
            case 9:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_9);
                break;
            case 10:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_10);
                break;
            case 11:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_11);
                break;
            case 12:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_12);
                break;
            case 13:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_13);
                break;
            case 14:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_14);
                break;
            case 15:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.b_15);
                break;
            case 16:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_16);
                break;
            case 17:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_17);
                break;
            case 18:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_18);
                break;
            case 19:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_19);
                break;
            case 20:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_20);
                break;
            case 21:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_21);
                break;
            case 22:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_22);
                break;
            case 23:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_23);
                break;
            case 24:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_24);
                break;
            case 25:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_25);
                break;
            case 26:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_26);
                break;
            case 27:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_27);
                break;
            case 28:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_28);
                break;
            case 29:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_29);
                break;
            case 30:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.i_30);
                break;
            case 31:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_31);
                break;
            case 32:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_32);
                break;
            case 33:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_33);
                break;
            case 34:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_34);
                break;
            case 35:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_35);
                break;
            case 36:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_36);
                break;
            case 37:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_37);
                break;
            case 38:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_38);
                break;
            case 39:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_39);
                break;
            case 40:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_40);
                break;
            case 41:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_41);
                break;
            case 42:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_42);
                break;
            case 43:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_43);
                break;
            case 44:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_44);
                break;
            case 45:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.n_45);
                break;
            case 46:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_46);
                break;
            case 47:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_47);
                break;
            case 48:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_48);
                break;
            case 49:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_49);
                break;
            case 50:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_50);
                break;
            case 51:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_51);
                break;
            case 52:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_52);
                break;
            case 53:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_53);
                break;
            case 54:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_54);
                break;
            case 55:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_55);
                break;
            case 56:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_56);
                break;
            case 57:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_57);
                break;
            case 58:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_58);
                break;
            case 59:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_59);
                break;
            case 60:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.g_60);
                break;
            case 61:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_61);
                break;
            case 62:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_62);
                break;
            case 63:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_63);
                break;
            case 64:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_64);
                break;
            case 65:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_65);
                break;
            case 66:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_66);
                break;
            case 67:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_67);
                break;
            case 68:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_68);
                break;
            case 69:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_69);
                break;
            case 70:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_70);
                break;
            case 71:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_71);
                break;
            case 72:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_72);
                break;
            case 73:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_73);
                break;
            case 74:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_74);
                break;
            case 75:
                tempMedia = MediaPlayer.create(getApplicationContext(), R.raw.o_75);
                break;
        }

        if(tempMedia != null)
        {
            playSound(tempMedia);
            ballSounds.add(tempMedia);
        }
    }

	/**
	 * Holds the XP and coins that one daub earned.
	 * XP and coins earned by one daub, summed by autoDaub.
	 */
	private class DaubValues {
		protected int xp_earned;
		protected int coins_earned;
		
		public DaubValues(int xp_earned, int coins_earned )
		{
			this.xp_earned = xp_earned;
			this.coins_earned = coins_earned;
		}
		
		public int getXpEarned()
		{
			return xp_earned;
		}
		
		public int getCoinsEarned()
		{
			return coins_earned;
		}
	}
	
	
	/**
	 * Keeps this game type's stored daub and bonus state in step with the live game. A new game
	 * id, or no entry at all, replaces the type's whole entry with fresh bonus squares and a fresh
	 * powerup entry; otherwise only cards not yet listed get an entry. Entries are keyed by
	 * card_id, so an unbought slot is stored under 0.
	 */
	private void handleDaubs()
	{	
		m_lock.lock();
		
		try
		{
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			
			if (jsonGame != null)
			{
				// Daubing card info...
				JSONArray jsonCards = jsonGame.optJSONArray("card_info");
				
				if (jsonCards != null) {
					try
					{				
						JSONObject jsonGameBonusInfo = jsonGame.getJSONObject("game_bonus_info");
						int xpSquaresPerBoard = 0;
						int xpSquareValue = 0;
						int coinSquaresPerBoard = 0;
						int coinSquareValue = 0;
						// These four keys are optional and default to 0.
						if(jsonGameBonusInfo.has("xp_squares_per_board")) xpSquaresPerBoard = jsonGameBonusInfo.getInt("xp_squares_per_board");
						if(jsonGameBonusInfo.has("xp_square_value")) xpSquareValue = jsonGameBonusInfo.getInt("xp_square_value");
						if(jsonGameBonusInfo.has("coin_squares_per_board")) coinSquaresPerBoard = jsonGameBonusInfo.getInt("coin_squares_per_board");
						if(jsonGameBonusInfo.has("coin_square_value")) coinSquareValue = jsonGameBonusInfo.getInt("coin_square_value");
						
						JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
						JSONObject powerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
						
						// Setup daub info object for this game session if there is none...
						if (!daubInfo.has(m_gameType) || daubInfo.getJSONObject(m_gameType).getInt("game_id") != jsonGame.getInt("game_id")) {
							// Erase old client side daub/bonus info and assign new...
							JSONObject tempDaubInfo = new JSONObject();
							JSONObject tempDaubCardsInfo = new JSONObject();
							JSONObject tempBonusCardsInfo = new JSONObject();
							JSONObject tempPowerupInfo = new JSONObject();
							JSONArray tempPowerupList = new JSONArray();
							// Both multipliers start at 1. A 2x powerup sets one to 2, and the
							// bingo claim, the snapshot icons and GameOverTask test for a value
							// above 1.
							tempPowerupInfo.put("payout_multiplier", 1);
							tempPowerupInfo.put("xp_multiplier", 1);
							
							// Unlike the four keys above, these seven are read with getInt and
							// must be present, or the whole reset throws before anything is saved.
							// When daubs_for_powerup is 0 the meter keys are left out, so code
							// that reads the count later throws and stops in its catch.
							if(jsonGameBonusInfo.getInt("daubs_for_powerup") > 0) {
								tempPowerupInfo.put("daubs_for_powerup", jsonGameBonusInfo.getInt("daubs_for_powerup"));
								tempPowerupInfo.put("powerup_daub_count", 0);
							}
							// Each enabled powerup type enters the list once with a use count of
							// 0, which selectPowerup later raises.
							if(jsonGameBonusInfo.getInt("powerup_2x_payout") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_2x_payout");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_2x_xp") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_2x_xp");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_single_free_spot") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_single_free_spot");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_double_free_spot") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_double_free_spot");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_extra_coin_square") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_extra_coin_square");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_extra_xp_square") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_extra_xp_square");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							// The list is stored only when non-empty, so with no powerups
							// getJSONArray in powerupBarClickHandler throws and the press does
							// nothing.
							if(tempPowerupList.length() > 0) tempPowerupInfo.put("powerup_list", tempPowerupList);
							
							int len = jsonCards.length();
							
							for (int i = 0; i < len; i++ ) {
								// init daub info
								JSONObject tempDaubCardInfo = new JSONObject();
								
								// init bonus info
								JSONObject tempBonusCardInfo = new JSONObject();
								JSONObject tempBonusCardSquareInfo = new JSONObject();
								tempBonusCardInfo.put("prize_value", 0);
								
								// All 25 cells start undaubed and uncollected, with no bonus and a
								// prize_value of 0 for the card.
								for (int j = 1; j < 26; j++ ) {
									tempDaubCardInfo.put(Integer.toString(j), DaubType.UNDAUBED_UNCOLLECTED);
									
									tempBonusCardSquareInfo.put("bonus_type", "no_bonus");
									tempBonusCardSquareInfo.put("bonus_value", 0);
									tempBonusCardInfo.put(Integer.toString(j), tempBonusCardSquareInfo);
								}
								
								// Bonus squares are placed after the defaults, so assignBonusCell
								// can find cells still marked no_bonus.
								if(xpSquaresPerBoard > 0) {
									JSONObject bonusSquareInfo = new JSONObject();
									bonusSquareInfo.put("bonus_type", "xp_square");
									bonusSquareInfo.put("bonus_value", xpSquareValue);
									for (int j = 0; j < xpSquaresPerBoard; j++) {
										assignBonusCell(tempBonusCardInfo, bonusSquareInfo);
									}
								}
								
								if(coinSquaresPerBoard > 0) {
									JSONObject bonusSquareInfo = new JSONObject();
									bonusSquareInfo.put("bonus_type", "coin_square");
									bonusSquareInfo.put("bonus_value", coinSquareValue);
									for (int j = 0; j < coinSquaresPerBoard; j++) {
										assignBonusCell(tempBonusCardInfo, bonusSquareInfo);
									}
								}
								
								// Keyed by card_id, not by position, so the entries survive
								// changes to card order.
								tempDaubCardsInfo.put(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id")), tempDaubCardInfo);
								tempBonusCardsInfo.put(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id")), tempBonusCardInfo);
							}
				
							tempDaubInfo.put("game_id", jsonGame.getInt("game_id"));
							
							tempDaubInfo.put("daub_info", tempDaubCardsInfo);
							tempDaubInfo.put("bonus_info", tempBonusCardsInfo);
							daubInfo.put(m_gameType, tempDaubInfo);
							powerupInfo.put(m_gameType, tempPowerupInfo);
							
							// Daub and powerup state are replaced together, so a new game also
							// empties the meter, the use counts and the multipliers.
							userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
							userInfoEditor.putString("live_game_powerup_info", powerupInfo.toString());
							userInfoEditor.commit();
							
							
						}
						else {
							
							JSONObject tempDaubInfo = daubInfo.getJSONObject(m_gameType);
							JSONObject tempDaubCardsInfo = tempDaubInfo.getJSONObject("daub_info");
							JSONObject tempBonusCardsInfo = tempDaubInfo.getJSONObject("bonus_info");
						
							//check for new cards and create daub objects for them...
							int len = jsonCards.length();
							
							// Cards bought during a running game get an entry here; the powerup
							// state is left as it is.
							for (int i = 0; i < len; i++ ) {
								if(!tempDaubCardsInfo.has(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id"))))
								{
									// init daub info
									JSONObject tempDaubCardInfo = new JSONObject();
									
									// init bonus info
									JSONObject tempBonusCardInfo = new JSONObject();
									JSONObject tempBonusCardSquareInfo = new JSONObject();
									tempBonusCardInfo.put("prize_value", 0);
									
									for (int j = 1; j < 26; j++ ) {
										tempDaubCardInfo.put(Integer.toString(j), DaubType.UNDAUBED_UNCOLLECTED);
										
										tempBonusCardSquareInfo.put("bonus_type", "no_bonus");
										tempBonusCardSquareInfo.put("bonus_value", 0);
										tempBonusCardInfo.put(Integer.toString(j), tempBonusCardSquareInfo);
									}
									
									if(xpSquaresPerBoard > 0) {
										JSONObject bonusSquareInfo = new JSONObject();
										bonusSquareInfo.put("bonus_type", "xp_square");
										bonusSquareInfo.put("bonus_value", xpSquareValue);
										for (int j = 0; j < xpSquaresPerBoard; j++) {
											assignBonusCell(tempBonusCardInfo, bonusSquareInfo);
										}
									}
									
									if(coinSquaresPerBoard > 0) {
										JSONObject bonusSquareInfo = new JSONObject();
										bonusSquareInfo.put("bonus_type", "coin_square");
										bonusSquareInfo.put("bonus_value", coinSquareValue);
										for (int j = 0; j < coinSquaresPerBoard; j++) {
											assignBonusCell(tempBonusCardInfo, bonusSquareInfo);
										}
									}
									
									tempDaubCardsInfo.put(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id")), tempDaubCardInfo);
									tempBonusCardsInfo.put(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id")), tempBonusCardInfo);
								}
							}
							
							tempDaubInfo.put("daub_info", tempDaubCardsInfo);
							tempDaubInfo.put("bonus_info", tempBonusCardsInfo);
							daubInfo.put(m_gameType, tempDaubInfo);
							
							userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
							userInfoEditor.commit();
						}
					}
					catch(JSONException e) {
						LLLog.e("LBLiveGameScreen", e);
					}
				}
			}
		
		}
		finally
		{
			m_lock.unlock();
		}	
	}
	
	// Puts the bonus on a random cell that has no bonus yet, skipping the free spot (13)
	private void assignBonusCell(JSONObject tempBonusCardInfo, JSONObject bonusSquareInfo )
	{
		// Keeps drawing until it hits a cell other than 13 with no bonus, so at least one such
		// cell must remain: xp and coin squares per board together must stay at or below 24.
		try
		{	   
			int randomCell = -1;
		   
		   do
		   {
			   randomCell = getRandomNumber(25);
		   }while(randomCell == MIDDLE_SQUARE_CELL_NUMBER || !tempBonusCardInfo.getJSONObject(Integer.toString(randomCell)).getString("bonus_type").equals("no_bonus"));
		   
		   tempBonusCardInfo.put(Integer.toString(randomCell), bonusSquareInfo);
	   }
	   catch(Exception e)
	   {
		   LLLog.e("LBLiveGameScreen", e);
	   } 
	}
	
	/**
	 * Redraws coins, XP and level from the stored account JSON and plays one-shot feedback for the
	 * delta flags set by server responses. Each flag is reset to 0 once used, so a later refresh
	 * does not replay it.
	 */
	private void updateAccountInfo() {
		try {
			JSONObject jsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
			
			if (jsonAccount.length() > 0)
			{
				TextView xp_text = (TextView)findViewById(R.id.xp_value);
				TextView coins_text = (TextView)findViewById(R.id.coins_value);
				
				// Update wallet amount values
				int coins = jsonAccount.getInt("coins");
				// Example: 1234567 is shown as 1,234,567.
				DecimalFormat formatter = new DecimalFormat("#,###");
				coins_text.setText( formatter.format( coins ) );
				
				// Seven-digit amounts switch to 11sp text.
				if( coins >= 1000000 )
				{
					((TextView)findViewById(R.id.coins_value)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				}
				
				updateLevelText(jsonAccount);
				
				// coins_delta is 1, -1 or 0 from processJSONFromDoInBackground; xp_delta and
				// level_delta are set to 1 by GameOverTask.
				int coins_delta = userInfo.getInt("coins_delta", 0);
				int xp_delta = userInfo.getInt("xp_delta", 0);
				int level_delta = userInfo.getInt("level_delta", 0);
				
				if (coins_delta == 1) {
					playSound(creditAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();
					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					coins_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(coins_text);
				}
				else if (coins_delta == -1) {
					playSound(debitAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();
					if (valueDecreaseAnimation == null) {
						valueDecreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_decrease);
					}
					valueDecreaseAnimation.setAnimationListener(AlphaTextView.getListener());
					coins_text.startAnimation(valueDecreaseAnimation);
					animatedViewList.add(coins_text);
				}
				
				
				if (xp_delta == 1) {
					userInfoEditor.putInt("xp_delta", 0);
					userInfoEditor.commit();
					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					xp_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(xp_text);
				}
				if (level_delta == 1) {
					playSound(levelupSound);
					userInfoEditor.putInt("level_delta", 0);
					userInfoEditor.commit();
					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					TextView level_text = (TextView)findViewById(R.id.level_value);
					level_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(level_text);
				}
			}

		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
	}
	
	/**
	 * The animation is loaded once and shared with animateLargeBingoBall.
	 */
	private void animateFreeSpot() {
		if (freeSpotAnimation == null) {
			freeSpotAnimation = AnimationUtils.loadAnimation(this, R.anim.animate_free_spot);
		}
		ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
		if (freeSpot != null) {
			freeSpot.startAnimation(freeSpotAnimation);
		}
	}
	
	private void animateLargeBingoBall() {
		if (freeSpotAnimation == null) {
			freeSpotAnimation = AnimationUtils.loadAnimation(this, R.anim.animate_free_spot);
		}
		ImageView freeSpot = (ImageView)findViewById(R.id.live_game_screen_ball_large);
		if (freeSpot != null) {
			freeSpot.startAnimation(freeSpotAnimation);
		}
	}

	/**
	 * Nothing shows when xp_earned is 0, even if coins were earned. Example: 10 XP and 5 coins
	 * show +10XP, AND 5, COINS! on three lines with the coin sound.
	 */
	private void performXPAnimation(int xp_earned, int coins_earned) {
		if (xp_earned > 0) {
			if (earnXpAnimation == null) {
				earnXpAnimation = AnimationUtils.loadAnimation(this, R.anim.earn_xp);
			}
			
			final TextView earnedXpTextView = (TextView)findViewById(R.id.lab_earned_xp_animation_view);
			
			if (coins_earned > 0) {
				earnedXpTextView.setText("+" + xp_earned + "XP\n" 
						+ "AND " + coins_earned + "\n" + "COINS!");
				playSound(creditAccountSound);
			}
			else {
				earnedXpTextView.setText("+" + xp_earned + "XP!");
				playSound(earnXPSound);
			}
			
			earnedXpTextView.setVisibility(View.VISIBLE);
			
			// The listener is set again each time because the one animation object is shared, and
			// it must hide the view passed in this call.
			earnXpAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					earnedXpTextView.setVisibility(View.GONE);
				}
			});
			earnedXpTextView.startAnimation(earnXpAnimation);
			animatedViewList.add(earnedXpTextView);
		}
	}
	
	public void backClickHandler(View v) {
		if (!isLoading) {
			// Game type 15 asks for confirmation before leaving, with request code WARNING_ON_EXIT_POPUP_ID. Other
			// types leave at once. m_gameType must be numeric, or parseInt throws.
			if( Integer.parseInt(m_gameType) == 15)
			{
				Intent intent = new Intent(this, LBConfirmPopup.class);
				intent.putExtra("header", getString(R.string.warning_on_exit_header));
				intent.putExtra("message", getString(R.string.warning_on_exit_body));
				intent.putExtra("ok_label", getString(R.string.warning_on_exit_accept_btn));
				intent.putExtra("cancel_label", getString(R.string.warning_on_exit_cancel_btn));
				startActivityForResult(intent, WARNING_ON_EXIT_POPUP_ID);
			}
			else
			{
				// Set before leaving so further clicks are ignored while the activity finishes.
				isLoading = true;
				playButtonClickSound();
				
				KontagentHelper.button("LBLiveGameScreen", "back");
				
				super.onBackPressed();
			}
		}
	}

	/**
	 * Toggles one cell of the current card by hand. It runs only when neither overlay covers the
	 * card, that is when a first card is bought, a game is running and this card has no verified
	 * bingo. daub decides the new state and returns any XP and coins it earned.
	 */
	public void daubingClickHandler(View v) {
		if (!isLoading) {
			try {					
				if (findViewById(R.id.game_screen_bingo_card_overlay).getVisibility() != View.VISIBLE &&
						findViewById(R.id.game_screen_bingo_card_bingo_overlay).getVisibility() != View.VISIBLE) {
					// Blocks re-entry while the daub is applied; cleared again at the end whatever
					// happened.
					isLoading = true;
					
					m_lock.lock();
					
					try
					{
						JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
						
						// The index is the one updateCard saved.
						JSONObject jsonCard = jsonGame.getJSONArray("card_info").getJSONObject(userInfo.getInt("current_card_number", 0));
						JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
						
						JSONObject jsonBallsCalled = jsonGame.getJSONObject("balls_called");
						
						int card_id = jsonCard.getInt("card_id");
						
						if (card_id == 0) {
							toast(getString(R.string.live_game_screen_buy_card_to_play_text));
						} else {
							// Daub the cell
							String cellNumber = ((String)v.getTag()).split("_")[1];
							
							// The view tag holds a prefix and the cell number; the text after the
							// first underscore is taken as the cell number. Passing false selects
							// the manual toggle rules in daub.
							DaubValues daubValues = daub( (TextView)v, cellNumber, false, jsonGame, jsonCard, daubInfo, jsonBallsCalled);
							
							int xp_earned = daubValues.getXpEarned();
							int coins_earned = daubValues.getCoinsEarned();
							
							playSound(daubSound);
							animateFreeSpot();
							
							if (xp_earned > 0) {
								performXPAnimation(xp_earned, coins_earned);
							}
							
							// daub changed daubInfo only in memory, so it is saved here unless the
							// stored string was empty.
							if(daubInfo.length() > 0)
							{
								userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
								userInfoEditor.commit();
							}
						}
					}
					finally
					{
						m_lock.unlock();
					}
				}
			} catch (JSONException e) {
				LLLog.e("LBLiveGameScreen", e);
			}
			isLoading = false;
		}
	}

	/**
	 * Only the pulse and sound happen; the free spot has no stored state to change.
	 */
	public void freeSpotClickHandler(View v) {
		if (findViewById(R.id.game_screen_bingo_card_overlay).getVisibility() != View.VISIBLE &&
				findViewById(R.id.game_screen_bingo_card_bingo_overlay).getVisibility() != View.VISIBLE) {
			if (valueIncreaseAnimation == null) {
				valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
			}
			ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
			if (freeSpot != null) {
				freeSpot.startAnimation(valueIncreaseAnimation);
			}
			playSound(freeSpotSound);
		}
	}

	public void cardClickHandler(View v) {
		// The tag is the card index set by updateGameScreen. The switch sound plays only when the
		// card actually changes.
		int cardNumber = Integer.parseInt((String)v.getTag());
		
		int oldCardNumber = userInfo.getInt("current_card_number", 0);
		updateCard(cardNumber);
		if (oldCardNumber != cardNumber) {
			playSound(switchCardSound);
			animateFreeSpot();
		}
	} 

	/**
	 * Claims a bingo for the current card. The card's stored daubs are sent with a prize
	 * multiplier of 2 when a 2x payout powerup is active and 1 otherwise, and LiveBingoTask
	 * receives the server's verdict.
	 */
	public void checkinBingoNotifyClickHandler(View v)
	{
		if(isLoading)
		{
			return;
		}
		
		m_lock.lock();
		try
		{
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			int cardNumber = userInfo.getInt("current_card_number", 0);
			int cardId = jsonGame.getJSONArray("card_info").getJSONObject(cardNumber).getInt("card_id");
			
			if(cardId == 0)
			{
				toast(getString(R.string.live_game_screen_buy_card_to_play_text));
			}
			else
			{
				// A card with no daub entry yet is not claimed.
				if(new JSONObject(userInfo.getString("live_game_daub_info", "{}")).getJSONObject(m_gameType).getJSONObject("daub_info").has(Integer.toString(cardId)))
				{	
					JSONObject cardDaubs = new JSONObject(userInfo.getString("live_game_daub_info", "{}")).getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(cardId));
					
					JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
					JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
					
					int prizeMultiplier = 1;
					if (powerupInfo.has("payout_multiplier"))
					{
						int payoutMultiplier = powerupInfo.getInt("payout_multiplier");
						if (payoutMultiplier > 1)
						{
							prizeMultiplier = 2;
						}
					}
					
					int gameId = jsonGame.getInt("game_id");
					new LiveBingoTask(prizeMultiplier, cardId, gameId, cardDaubs).execute();
				}
				else
				{
					isLoading = false;
				}			
			}
		}
		catch (JSONException e)
		{
			LLLog.e("LBLiveGameScreen", e);			
		}
		finally
		{
			m_lock.unlock();
		}
		
		// The click feedback plays even when no claim was sent.
		playButtonClickSound();
		KontagentHelper.button("LBLiveGameScreen", "checkin");
		
		animateFreeSpot();
	}
	
	public void paymentClickHandler(View v)
	{
		// Ignored until the tutorial is complete; the default for the preference comes from
		// Consts.
		if(userInfo.getBoolean("lab_tutorial_complete", Consts.TUTORIAL_COMPLETE_DEFAULT))
		{
			if(isLoading) return;
			
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.button("LBLiveGameScreen", "payment");
			
			animateFreeSpot();
			startPaymentActivity(null, PAYMENT_ACTIVITY_ID);
		}
	}
	
	public void buyCardClickHandler(View v)
	{
		if(isLoading) return;
		
		// The popup branch clears this in onActivityResult. The direct branch leaves it to
		// BuyCardTask, whose base class clears it after the request.
		isLoading = true;
		
		// The first purchase of a game buys one card at once; after that the buy-more popup
		// chooses the count. The flag is set by BuyCardTask and cleared in onStop and after each
		// game.
		if (userInfo.getBoolean("already_bought_one_card", false))
		{
			Intent intent = new Intent(this, LBBuyMoreCardsPopup.class);
			intent.putExtra("card_cost", m_cardCost);
			startActivityForResult(intent, BUY_MORE_CARDS_POPUP_ID);
		}
		else
		{
			UserInfo.getSharedInstance().setNumberOfCardsBought(1);
			new BuyCardTask().execute();
		}
		
		KontagentHelper.button("LBLiveGameScreen", "buy_card");
		
		playButtonClickSound();	
		animateFreeSpot();		
	}
	
	public void payTableClickHandler(View v)
	{
		if (isLoading) return;
		LLLog.d("LBLiveGameScreen", "payTableClickHandler");
		isLoading = true;
		
		m_lock.lock();
		try
		{
			// The pay-table button is hidden while its popup is open, and the PRIZES_POPUP_ID
			// result restores it.
			findViewById(R.id.live_pay_table_btn).setVisibility(View.GONE);
			findViewById(R.id.live_balls_called_btn).setVisibility(View.VISIBLE);
			
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			// The first card's cells carry the pattern flags the popup draws.
			JSONObject jsonCardCells = jsonGame.getJSONArray("card_info").getJSONObject(0).getJSONObject("card_cells");
			
			Intent intent = new Intent(LBLiveGameScreen.this, LBPrizesPopup.class);
			intent.putExtra("first_prize", jsonGame.getString("first_prize"));
			intent.putExtra("second_prize", jsonGame.getString("second_prize"));
			intent.putExtra("third_prize", jsonGame.getString("third_prize"));
			intent.putExtra("other_prize", jsonGame.getString("other_prize"));
			intent.putExtra("pattern_name", jsonGame.getString("pattern_name"));
			intent.putExtra("card_cells", jsonCardCells.toString());
			startActivityForResult(intent, PRIZES_POPUP_ID);
		}
		catch (JSONException e)
		{
			LLLog.e("LBLiveGameScreen", e); 
			isLoading = false;
		}
		catch (Exception e)
		{
			LLLog.e("LBLiveGameScreen", e); 
			isLoading = false;
		}
		finally
		{
			m_lock.unlock();
		}
		
		playButtonClickSound();
		KontagentHelper.button("LBLiveGameScreen", "pay_table");
				
		animateFreeSpot();
	}
	
	public void luckyCharmsClickHandler(View v)
	{		
		Intent intent;
		// The store build decides which popup class opens; both report back as
		// LUCKY_CHARMS_POPUP_ID.
		if (Consts.isGooglePlayApp()) 
		{
			 intent = new Intent(LBLiveGameScreen.this, LBLuckyCharmsPopup.class); 
		}
		else{
			 intent = new Intent(LBLiveGameScreen.this, LBLuckyCharmsPopupAmazon.class);
		}
		startActivityForResult(intent, LUCKY_CHARMS_POPUP_ID);
	}
	
	public void chatClickHandler(View v)
	{
		playButtonClickSound();
		showDialog(CHAT_POPUP_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{

		// The dialog is built and shown here, and super's value is returned. Cancel and dismiss
		// both call removeDialog, so each showDialog builds it again and reloads the saved chat
		// text.
		if (id == CHAT_POPUP_ID)
		{
			m_dialog = new Dialog(this, R.style.MyFloatingWindow);
			m_dialog.setContentView(R.layout.chat_popup_view);
			TextView sendChat = (TextView) m_dialog.findViewById(R.id.send_chat_btn);
			final ImageView disconnectChat = (ImageView) m_dialog.findViewById(R.id.disconnect_chat_btn);
			final ImageView connectChat = (ImageView) m_dialog.findViewById(R.id.connect_chat_btn);
			ImageView reportChat = (ImageView) m_dialog.findViewById(R.id.report_chat_btn);
			ImageView exitChat = (ImageView) m_dialog.findViewById(R.id.exit_chat_btn);

			// With chat off, the connect button is offered in place of disconnect.
			if (!m_chatEnabled)
			{
				connectChat.setVisibility(View.VISIBLE);
				disconnectChat.setVisibility(View.INVISIBLE);
			}

			sendChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					EditText chatEditText = (EditText) m_dialog.findViewById(R.id.chat_popup_text_box);
					String editTextString = chatEditText.getText().toString();
					if (editTextString != null && editTextString.length() > 0)
					{
						// A user barred from chat sees the line only in their own box; nothing is
						// sent.
						if(UserInfo.getSharedInstance().getBannedFromChat() == 0)
						{
							socketio_sendChat(editTextString);
						}
						else
						{
							postToChatBox(userInfo.getString("ll_user_name", "fluffybunny27") + ":", editTextString);
						}
					}
					chatEditText.setText("");
					// The keyboard is hidden after every send, including an empty one.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(chatEditText.getWindowToken(), 0);
					playButtonClickSound();
				}
			});
			
			disconnectChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					socketio_chatLogoutHandler();
					TextView chatTextBox = (TextView) m_dialog.findViewById(R.id.chat_text_box);
					chatTextBox.setText("\n\nDisconnected from chat...");
					disconnectChat.setVisibility(View.INVISIBLE);
					connectChat.setVisibility(View.VISIBLE);
				}
			});
			
			connectChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					socketio_chatLoginHandler();			
					TextView chatTextBox = (TextView) m_dialog.findViewById(R.id.chat_text_box);	
					chatTextBox.setText("\n\nYou are now connected to chat...\n");					
					disconnectChat.setVisibility(View.VISIBLE);
					connectChat.setVisibility(View.INVISIBLE);
				}
			});

			reportChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					playButtonClickSound();
					Intent intent = new Intent(LBLiveGameScreen.this, LBReportBehaviorPopup.class);
					startActivityForResult(intent, REPORT_OFFENSIVE_CONTENT_POPUP_ID);
				}
			});
			
			
			exitChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					playButtonClickSound();
					m_dialog.cancel();
				}
			});
			
			
			m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					LLLog.d("LBLiveGameScreen", "onCancel");

					removeDialog(CHAT_POPUP_ID);
				}
			});

			m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(CHAT_POPUP_ID);
				}
			});

			// The transcript saved by postToChatBox is restored as HTML. switchToNewGame empties
			// it for each new game.
			String chats = userInfo.getString("current_chat_text", "");
			TextView chatTextBox = (TextView) m_dialog.findViewById(R.id.chat_text_box);
			chatTextBox.setText(Html.fromHtml(chats));

			m_dialog.show();
		}
		else if (id == VIDEO_POPUP_ID)
		{
			m_dialog = new Dialog(this, R.style.MyFloatingWindow);
			m_dialog.setContentView(R.layout.watch_video_dialog_view);
			// The reward amount comes from the dashboard and fills the dialog's body text.
			int coinsAwarded = Dashboard.getSharedInstance().getInt("video_insufficient_coins_awarded");
			String msg = getString(R.string.incentive_video_body,
					Integer.valueOf(coinsAwarded));

			TextView cancel = (TextView) m_dialog.findViewById(R.id.cancel_btn);
			TextView ok = (TextView) m_dialog.findViewById(R.id.ok_btn);
			TextView bodyText = (TextView) m_dialog.findViewById(R.id.body_text);
			bodyText.setText(msg);

			cancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					playButtonClickSound();
					m_dialog.cancel();
				}
			});
			
			ok.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					playButtonClickSound();
					m_dialog.cancel();

					if (VunglePub.isVideoAvailable())
					{
						// true requests the incentivised form of the video; its outcome arrives in
						// VunglePubEventListener.onVungleView.
						VunglePub.displayIncentivizedAdvert(true);
						KontagentHelper.adShown("vungle", "video");
					}
					else
					{
						toast("We're sorry. That video is not available at this time. Please try again later");
						KontagentHelper.adFailed("vungle", "video");
					}
					
				}
			});
			
			m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					LLLog.d("LBLiveGameScreen", "onCancel");

					removeDialog(VIDEO_POPUP_ID);
				}
			});
			
			m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(VIDEO_POPUP_ID);
				}
			});         
				
			m_dialog.show();
		}
	
		return super.onCreateDialog(id);
	}
	
	public void socketio_chatLoginHandler()
	{
		m_chatEnabled = true;
		playButtonClickSound();
		KontagentHelper.chatLogin();
	}
	
	public void socketio_chatLogoutHandler()
	{
		m_chatEnabled = false;
		playButtonClickSound();
		KontagentHelper.chatLogout();
	}
	
	 public void autoDaubClickHandler(View v)
	 {
		 // Single auto-daub takes precedence over everlasting. The checkbox's current state
		 // decides the toggle, and autoDaub runs at once, so switching on daubs every called
		 // number on the current card straight away.
		 if (m_hasSingleAutoDaub)
		 {
			 CheckBox cb = (CheckBox)findViewById(R.id.live_game_screen_auto_daub_checkbox);
			 if (cb.isChecked())
			 {
				 m_singleAutoDaubEnabled = false;
				 cb.setChecked(false);
				 autoDaub(false);
			 }
			 else 
			 {
				 cb.setChecked(true);
				 m_singleAutoDaubEnabled = true;
				 autoDaub(true);
			 }
		 }
		 else if (m_hasEverlastingAutoDaub)
		 {
			 CheckBox cb = (CheckBox)findViewById(R.id.live_game_screen_auto_daub_checkbox);
			 if (cb.isChecked())
			 {
				 m_everlastingAutoDaubEnabled = false;
				 cb.setChecked(false);
				 autoDaub(false);
			 }
			 else 
			 {
				 cb.setChecked(true);
				 m_everlastingAutoDaubEnabled = true;
				 autoDaub(true);
			 }
		 }
		 else
		 {
			 // Without either option, this opens the purchase popup with the single-game cost, or
			 // -1 if the live game lacks it. isLoading stays set until that popup returns.
			 m_lock.lock();
			 int singleAutoDaubCost;
			 try
			 {
				 isLoading = true;
				 singleAutoDaubCost = UserInfo.getSharedInstance().getLiveGame().optInt("LAB_SINGLE_AUTO_DAUB_COST", -1);
			 } 
			 finally
			 {
				 m_lock.unlock();
			 }
			 
			 Intent intent = new Intent(this, LBBuyAutoDaub.class);
			 intent.putExtra("LAB_SINGLE_AUTO_DAUB_COST", singleAutoDaubCost);
			 startActivityForResult(intent, PURCHASE_AUTODAUB_POPUP_ID);
		 }
		 
		 playButtonClickSound();
		 KontagentHelper.button("LBLiveGameScreen", "autodaub"); 
	 } 
	  
	 /**
	  * Spends a full powerup meter: a random allowed powerup is applied to the current card, the
	  * count drops to 0 and the bar runs a 10 second cool-down.
	  */
	 public void powerupBarClickHandler(View v)
	 {		 
		try
		{
			int gameType = Integer.parseInt(m_gameType);
			// game type 1 is the room without powerups
			if(gameType!=1)
			{
				JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
				JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
				int daubsForPowerup = powerupInfo.getInt("daubs_for_powerup");
				if (daubsForPowerup>0)
				{
					int currentDaubCount = powerupInfo.getInt("powerup_daub_count");		
					// Nothing happens until the stored count reaches the threshold.
					if (currentDaubCount>=daubsForPowerup)
					{
						// Set before activatePowerup, so daubs it triggers through a new free spot
						// and auto-daub neither raise the meter nor save it before the count is
						// reset and saved below.
						powerupCoolingDown = true;
	
						JSONArray powerupList = powerupInfo.getJSONArray("powerup_list");
						String powerupType = selectPowerup(powerupList);
						// With no allowed powerup left the meter stays full and nothing is spent.
						if (powerupType == null)
						{
							powerupCoolingDown = false;
							return;
						}
						
						int cardNumber = userInfo.getInt("current_card_number", 0);
						
						if (powerupType.equals("powerup_2x_payout"))
						{
							// The payout multiplier takes effect at the bingo claim and in
							// GameOverTask; the icon shows it is active.
							powerupInfo.put("payout_multiplier", 2);
							
							((ImageView)findViewById(R.id.lab_double_coins_icon)).setImageDrawable(getResources().getDrawable(R.drawable.powerup_coins_enabled));
						}
						else if (powerupType.equals("powerup_2x_xp"))
						{
							powerupInfo.put("xp_multiplier", 2);
							((ImageView)findViewById(R.id.lab_double_xp_icon)).setImageDrawable(getResources().getDrawable(R.drawable.powerup_xp_enabled));
						}
						
						activatePowerup(powerupType, cardNumber);		
						playSound(powerupSound);
						      
				        //Create timer for cool down
						if (powerupTimer!=null)
						{
							powerupTimer.cancel();
							powerupTimer = null;
						}
						
						((TextView)findViewById(R.id.live_game_screen_powerup_text)).setText(getString(R.string.powerbar_cool_down));
						findViewById(R.id.live_game_screen_powerup_bar).setEnabled(false);
						((ProgressBar)findViewById(R.id.live_game_screen_powerup_bar)).clearAnimation();
						// 10,000 ms with 10 ms ticks; progress is the remaining milliseconds over
						// 100, so 5,000 ms left shows 50 and the bar drains from 100 to 0.
						powerupTimer = new CountDownTimer(10000, 10) {
							public void onTick(long millisUntilFinished) {
								((ProgressBar)findViewById(R.id.live_game_screen_powerup_bar)).setProgress((int)millisUntilFinished/100);
							}
		
							public void onFinish() {
								((TextView)findViewById(R.id.live_game_screen_powerup_text)).setText(getString(R.string.powerbar_text));
								((ProgressBar)findViewById(R.id.live_game_screen_powerup_bar)).setProgress(0);
								
								findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.INVISIBLE);
								findViewById(R.id.live_game_screen_powerup_bar).setEnabled(true);
								   
								powerupCoolingDown = false;
							}
						}.start();       
						
						// Saving allPowerupInfo also stores the multiplier and the use count
						// selectPowerup raised, since both live in this same object.
						powerupInfo.put("powerup_daub_count", 0);
						userInfoEditor.putString("live_game_powerup_info", allPowerupInfo.toString());
						userInfoEditor.commit(); 
					} 
				}
			}
			else
			{
				toast("Sorry, PowerUps are not available in this room (The Basics). Please try our other rooms!");
			}
		}
		catch (JSONException e) 
		{
			LLLog.e("LBLiveGameScreen", e);
		}
	}

	// This section of the class handles
	// auto-daubing, daubing individual cells, and powerup activation and meter updates.
	// Members used here and declared further down in the class:
	//   private boolean addBonusCell(int cardNumber, String type, int amount)
	//   private int getRandomNumber(int listSize)
	//   private int updateHowFarAwayFromBingo(boolean enabled, boolean isCurrentCard, JSONObject jsonGame, JSONObject jsonBallsCalled, int cardNumber, JSONObject daubValue)
	//   private void updateSmallCards(RelativeLayout individualCard, int cardNumber, JSONObject json)
	//   private class DaubTask extends AsyncTask<Integer, Void, Void>

	private void autoDaub(boolean enabled) {
		// When enabled, marks every called number on the current card as daubed and collected and
		// sums the XP and coins earned. In both modes it recomputes the card's number_away, saves
		// the daub info and live game, starts DaubTask for the other cards and refreshes the
		// current small card. The lock is held for the whole pass.
		m_lock.lock();
		try {
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			JSONArray jsonCards = jsonGame.getJSONArray("card_info");
            JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
			JSONObject jsonBallsCalled = jsonGame.getJSONObject("balls_called");
			RelativeLayout bingoCard = (RelativeLayout) findViewById(R.id.game_screen_bingo_card_frame);
			int xp_earned = 0;
			int coins_earned = 0;
			int currentCardNumber = userInfo.getInt("current_card_number", 0);
			JSONObject jsonCurrentCard = jsonCards.getJSONObject(currentCardNumber);
			boolean isCurrentCard;
			if(currentCardNumber == userInfo.getInt("current_card_number", 0))
				isCurrentCard = true;
			else
				isCurrentCard = false;
			// The enabled path daubs the current card here, and the other cards in DaubTask.
			if (enabled) {
				for(int i=1;i<26;i++)
				{
					if(i != MIDDLE_SQUARE_CELL_NUMBER)
					{
						// The centre cell is skipped, and cells whose numbers are not called stay
						// as they are in auto mode.
						DaubValues daubValues = daub((TextView)bingoCard.findViewWithTag(getString(R.string.daub_tag)+i), Integer.toString(i), enabled, jsonGame, jsonCurrentCard, daubInfo, jsonBallsCalled);
						xp_earned += daubValues.getXpEarned();
						coins_earned += daubValues.getCoinsEarned();
					}
				}
				JSONObject daubValue = daubInfo.getJSONObject(jsonGame.getString("game_type")).getJSONObject("daub_info").
				getJSONObject(Integer.toString(jsonCurrentCard.getInt("card_id")));
				int numberAway = updateHowFarAwayFromBingo(enabled, isCurrentCard, jsonGame,
						jsonBallsCalled, currentCardNumber, daubValue);
				// -1 means an unbought card or an error, and is shown as 25.
				if(numberAway < 0)
				{
					numberAway = 25;
				}
				jsonGame.getJSONArray("card_info").getJSONObject(currentCardNumber).put("number_away", numberAway);
				if(daubInfo != null && daubInfo.length() > 0) {
					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
					userInfoEditor.commit();
				}
				if(jsonGame != null && jsonGame.length() > 0)
					UserInfo.getSharedInstance().setLiveGame(jsonGame);
				// Skipped while a bingo claim is pending or a DaubTask is still running. The XP
				// and coins from this card are passed along and added to the other cards' totals
				// for one animation.
				if(!waitingForBingo && !currentlyRunning) {
					new DaubTask(true).execute(new Integer[]{xp_earned, coins_earned});
				}
				LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
				if(cardsLinearLayout.getChildCount() != 0)
				{
					RelativeLayout individualCard = (RelativeLayout)cardsLinearLayout.getChildAt(currentCardNumber);
					updateSmallCards(individualCard, currentCardNumber, jsonCurrentCard);
				}
			} else {
				JSONObject daubValue = daubInfo.getJSONObject(jsonGame.getString("game_type")).getJSONObject("daub_info").
				getJSONObject(Integer.toString(jsonCurrentCard.getInt("card_id")));
				int numberAway = updateHowFarAwayFromBingo(enabled, isCurrentCard, jsonGame,
						jsonBallsCalled, currentCardNumber, daubValue);
				if(numberAway < 0)
					numberAway = 25;
				jsonGame.getJSONArray("card_info").getJSONObject(currentCardNumber).put("number_away", numberAway);
				if(daubInfo != null && daubInfo.length() > 0) {
					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
					userInfoEditor.commit();
				}
				if(jsonGame != null && jsonGame.length() > 0)
					UserInfo.getSharedInstance().setLiveGame(jsonGame);
				// Unlike the enabled path, only a pending claim stops it here; xp and coins are 0.
				if(!waitingForBingo) {
					new DaubTask(false).execute(new Integer[]{xp_earned, coins_earned});
				}
				LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
				if(cardsLinearLayout.getChildCount() != 0) {
					RelativeLayout individualCard = (RelativeLayout)cardsLinearLayout.getChildAt(currentCardNumber);
					updateSmallCards(individualCard, currentCardNumber, jsonCurrentCard);
				}
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}

	/**
	 * Applies one daub to one cell, changes the cell's value in daubInfo in memory (the caller
	 * saves it) and returns the XP and coins earned. Nothing changes once game_result has
	 * game_over, for an unbought card, for the centre cell or for a FREE_SQUARE cell.
	 */
	private DaubValues daub(TextView daubTextView, String cellValue,
			boolean autodaub, JSONObject jsonGame, JSONObject jsonCard, JSONObject daubInfo,
			JSONObject jsonBallsCalled) {
		int xp_earned = 0;
		int coins_earned = 0;
		try {
			if (!jsonGame.has("game_result") || !jsonGame.getJSONObject("game_result").has("game_over")) {
				int card_id = jsonCard.getInt("card_id");
				if (card_id != 0 && !cellValue.equals(Integer.toString(MIDDLE_SQUARE_CELL_NUMBER))) {
					String daubCellValue = cellValue;
					int daubValue = -1;
					if (daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").has(Integer.toString(card_id))) {
						int priorDaubValue = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").
							getJSONObject(Integer.toString(card_id)).getInt(daubCellValue);
						// Powerup free spots never change state.
						if(priorDaubValue != DaubType.FREE_SQUARE) {
							JSONObject priorBonusValue = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info").
								getJSONObject(Integer.toString(card_id)).getJSONObject(daubCellValue);
							int cellValue1 = jsonCard.getJSONObject("card_cells").getJSONObject(daubCellValue).getInt("value");
							String bonusType = priorBonusValue.getString("bonus_type");
							// The number is called: the daub that first collects a cell earns
							// daub_xp plus any bonus, once, since the cell ends as
							// DAUBED_COLLECTED. Example: an undaubed, uncollected cell with a coin
							// square worth 20 and daub_xp 5 yields 5 XP and 20 coins.
							if(jsonBallsCalled.getInt(Integer.toString(cellValue1)) > 0) {
								if(priorDaubValue == DaubType.DAUBED_UNCOLLECTED) {
									// A cell marked before its number was called is collected by
									// auto-daub, while a manual click unmarks it.
									if(autodaub)	{
										daubValue = DaubType.DAUBED_COLLECTED;
										xp_earned = jsonGame.getInt("daub_xp");
										if(Integer.parseInt(m_gameType) != 1 && !powerupCoolingDown) {
											incrementPowerupMeter(1, jsonCard, daubInfo);
										}
										if(!bonusType.equals("no_bonus")) {
											int bonusValue = priorBonusValue.getInt("bonus_value");
											if(bonusType.equals("xp_square")) {
												xp_earned += bonusValue;
											} else if(bonusType.equals("coin_square")) {
												coins_earned += bonusValue;
											}
										}
									} else {
										daubValue = DaubType.UNDAUBED_UNCOLLECTED;
									}
								} else if(priorDaubValue == DaubType.UNDAUBED_COLLECTED) {
									daubValue = DaubType.DAUBED_COLLECTED;
								} else if(priorDaubValue == DaubType.DAUBED_COLLECTED) {
									// Auto-daub never unmarks a cell.
									if(!autodaub)
										daubValue = DaubType.UNDAUBED_COLLECTED;
								} else if(priorDaubValue == DaubType.UNDAUBED_UNCOLLECTED) {
									daubValue = DaubType.DAUBED_COLLECTED;
									xp_earned = jsonGame.getInt("daub_xp");
									if(Integer.parseInt(m_gameType) != 1 && !powerupCoolingDown) {
										incrementPowerupMeter(1, jsonCard, daubInfo);
									}
									if(!bonusType.equals("no_bonus")) {
										int bonusValue = priorBonusValue.getInt("bonus_value");
										if(bonusType.equals("xp_square")) {
											xp_earned += bonusValue;
										} else if(bonusType.equals("coin_square")) {
											coins_earned += bonusValue;
										}
									}
								}
							} else {
								// The number is not called: manual clicks only toggle the mark and
								// keep the collected state, while auto-daub leaves the cell alone.
								if(priorDaubValue == DaubType.DAUBED_UNCOLLECTED) {
									if(!autodaub)
										daubValue = DaubType.UNDAUBED_UNCOLLECTED;
								} else if(priorDaubValue == DaubType.UNDAUBED_COLLECTED) {
									if(!autodaub)
										daubValue = DaubType.DAUBED_COLLECTED;
								} else if(priorDaubValue == DaubType.DAUBED_COLLECTED) {
									if(!autodaub)
										daubValue = DaubType.UNDAUBED_COLLECTED;
								} else if(priorDaubValue == DaubType.UNDAUBED_UNCOLLECTED) {
									if(!autodaub)
										daubValue = DaubType.DAUBED_UNCOLLECTED;
								}
							}
							// -1 means no change, so neither the view nor the stored value is
							// touched.
							if(daubValue >= 0) {
								if(daubTextView != null) {
									if(daubValue == DaubType.DAUBED_UNCOLLECTED || daubValue == DaubType.DAUBED_COLLECTED)
									{
										// The bonus pop-up shows only when this daub has just
										// collected a bonus cell, which is exactly when xp_earned
										// is above 0.
										if(xp_earned > 0 && (bonusType.equals("coin_square") || bonusType.equals("xp_square")))
										{
											RelativeLayout bingoCard = (RelativeLayout) findViewById(R.id.game_screen_bingo_card_frame);
											final ImageView bonusAnim = (ImageView) bingoCard.findViewWithTag(new StringBuilder().append("bonus_square_").append(daubCellValue).toString());
											if(bonusAnim != null)
											{
												if(bonusType.equals("coin_square"))
													bonusAnim.setImageDrawable(getResources().getDrawable(R.drawable.coins));
												else
													bonusAnim.setImageDrawable(getResources().getDrawable(R.drawable.xp_square));

												bonusAnim.setVisibility(View.VISIBLE);

												// Load the animation for this image
												Animation animShow = AnimationUtils.loadAnimation(LBLiveGameScreen.this,
												R.anim.animate_bonus_spot);
												animShow.setAnimationListener(new Animation.AnimationListener(){

													public void onAnimationStart(Animation arg0) {
													}

													public void onAnimationRepeat(Animation arg0) {
													}

													public void onAnimationEnd(Animation arg0) {
														bonusAnim.setVisibility(View.GONE);
													}

												});
												bonusAnim.startAnimation(animShow);
											}
										}
										daubTextView.setTextColor(getResources().getColor(R.color.white));
										// Types 2 to 15 use their own daub image; any other type
										// uses the red one.
										switch(Integer.parseInt(m_gameType))	
										{
											default:
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
												break;
											case 2:
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_2));
												break;
											}
												
											case 3:
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_3));
												break;
											}
												
											case 4:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_4));
												break;
											}
												
											case 5:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_5));
												break;
											}
												
											case 6:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_6));
												break;
											}
												
											case 7:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_7));
												break;
											}
												
											case 8:								
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_8));
												break;
											}
												
											case 9:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_9));
												break;
											}
												
											case 10:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_10));
												break;
											}
												
											case 11:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_11));
												break;
											}
												
											case 12:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_12));
												break;
											}
												
											case 13:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_13));
												break;
											}	
												
											case 14:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_14));
												break;
											}	
											case 15:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_15));
												break;
											}
										}
										if(!bonusType.equals("no_bonus"))
											daubTextView.setShadowLayer(0, 0, 0, getResources().getColor(R.color.white));
									} else if(daubTextView.getBackground() != null) {
										daubTextView.setBackgroundDrawable(null);
										daubTextView.setTextColor(getResources().getColor(R.color.black));
										if(daubValue != DaubType.UNDAUBED_COLLECTED && !bonusType.equals("no_bonus")) {
											if(bonusType.equals("xp_square")) {
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_square_gray));
												daubTextView.setShadowLayer(2, 2, 2, getResources().getColor(R.color.white));
											} else if(bonusType.equals("coin_square")) {
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.coin_square_gray));
												daubTextView.setShadowLayer(2, 2, 2, getResources().getColor(R.color.white));
											}
										}
									}
								}
								if(daubInfo != null && daubInfo.length() > 0)
									daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(card_id)).put(daubCellValue, daubValue);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
		return new DaubValues(xp_earned, coins_earned);
	}

	/**
	 * Adds increment to the stored daub count and draws the bar; an increment of 0 only redraws.
	 * Example: 3 of 8 daubs shows 37, since 37.5 is truncated, and at 8 or more the bar shows 100,
	 * throbs and the white backing view appears. When this type has no daubs_for_powerup, getInt
	 * throws and nothing is drawn.
	 */
	private void incrementPowerupMeter(int increment, JSONObject jsonCard, JSONObject daubInfo) {
		try {
            JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
			JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
			int daubsForPowerup = powerupInfo.getInt("daubs_for_powerup");
			if (daubsForPowerup > 0) {
				ProgressBar powerupBar = (ProgressBar)findViewById(R.id.live_game_screen_powerup_bar);
				// A white background view placed behind the bar is shown only while the meter is full,
				// and hidden (invisible) otherwise.
				int currentDaubCount = powerupInfo.getInt("powerup_daub_count");
				currentDaubCount += increment;
				if (daubsForPowerup > currentDaubCount) {
					powerupBar.setProgress((int) ((double) currentDaubCount / (double) daubsForPowerup * 100.0));
					findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.INVISIBLE);
				} else {
					powerupBar.setProgress(100);
					// Animate throbbing
					Animation throbPowerBar = AnimationUtils.loadAnimation(LBLiveGameScreen.this, R.anim.throbbing_power_bar);
					powerupBar.startAnimation(throbPowerBar);
					findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.VISIBLE);
				}
				if(increment > 0) {
					powerupInfo.put("powerup_daub_count", currentDaubCount);
					userInfoEditor.putString("live_game_powerup_info", allPowerupInfo.toString());
					userInfoEditor.commit();
				}
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
	}

	/**
	 * getRandomNumber is used as 1-based here, hence the - 1. It retries until a pick is allowed
	 * and raises that entry's count in the passed array. Returns null on a JSONException or when
	 * no entry may be picked.
	 */
	private String selectPowerup(JSONArray powerupList) {
		String powerup_type = null;
		try {
			// Double payout and double XP can only be picked once
			boolean anyAllowed = false;
			// Checked first so the loop below cannot spin forever when every entry is a 2x type
			// already used. The condition reads: not a 2x type, or a use count of 0 or less.
			for (int k = 0; k < powerupList.length(); k++) {
				JSONObject candidate = powerupList.getJSONObject(k);
				if (!candidate.getString("powerup_type").equals("powerup_2x_payout") && !candidate.getString("powerup_type").equals("powerup_2x_xp") || candidate.getInt("powerup_count") <= 0) {
					anyAllowed = true;
				}
			}
			if (!anyAllowed) {
				return null;
			}
			while (true) {
    			int powerupIndex = getRandomNumber(powerupList.length());
    			// Example: with 2x payout already used once and a single free spot unused, a draw
    			// of 1 is retried until 2 comes up, and the free spot's count becomes 1.
    			JSONObject powerup = powerupList.getJSONObject(powerupIndex - 1);
    			if (!powerup.getString("powerup_type").equals("powerup_2x_payout") && !powerup.getString("powerup_type").equals("powerup_2x_xp") || powerup.getInt("powerup_count") <= 0) {
    				int powerup_count = powerup.getInt("powerup_count");
    				powerup_count++;
    				powerup.put("powerup_count", powerup_count);
    				powerup_type = powerup.getString("powerup_type");
    				break;
    			}
            }
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
		return powerup_type;
	}

	/**
	 * Applies the chosen powerup to a card and shows its banner. Free spots and extra squares are
	 * placed through addBonusCell; when no cell fits, one is added to extra_xp_earned, which
	 * GameOverTask multiplies by xp_square_value. The 2x types only show their banner here,
	 * because the caller has already set the multiplier.
	 */
	private void activatePowerup(final String powerupType, int cardNumber) {
		m_lock.lock();
		try {
			String animationString = null;
            int additional_xp_earned = 0;
            JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
            JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
            KontagentHelper.powerUp(m_gameName, powerupType);
            if (powerupType.equals("powerup_2x_payout")) {
            	animationString = "Double PAYOUT!";
            } else if (powerupType.equals("powerup_2x_xp")) {
            	animationString = "Double XP!";
            } else if (powerupType.equals("powerup_single_free_spot")) {
            	animationString = "Extra free spot!";
            	if(!addBonusCell(cardNumber, "free_spot", 1)) {
            		if(daubInfo.getJSONObject(m_gameType).has("extra_xp_earned"))
            			additional_xp_earned += daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
            		additional_xp_earned++;
            		daubInfo.getJSONObject(m_gameType).put("extra_xp_earned", additional_xp_earned);
					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
					userInfoEditor.commit();
            	}
            } else if (powerupType.equals("powerup_double_free_spot")) {
            	animationString = "TWO extra free spots!";
            	// Two spots are tried first, then one, and only then the XP fallback.
            	if(!addBonusCell(cardNumber, "free_spot", 2)) {
            		animationString = "Extra free spot!";
                	if(!addBonusCell(cardNumber, "free_spot", 1)) {
                		if(daubInfo.getJSONObject(m_gameType).has("extra_xp_earned"))
                			additional_xp_earned += daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
                		additional_xp_earned++;
                		daubInfo.getJSONObject(m_gameType).put("extra_xp_earned", additional_xp_earned);
    					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
    					userInfoEditor.commit();
                	}
            	}
            } else if (powerupType.equals("powerup_extra_coin_square")) {
            	animationString = "Extra coin square!";
            	if(!addBonusCell(cardNumber, "coin_square", 1)) {
            		if(daubInfo.getJSONObject(m_gameType).has("extra_xp_earned"))
            			additional_xp_earned += daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
            		additional_xp_earned++;
            		daubInfo.getJSONObject(m_gameType).put("extra_xp_earned", additional_xp_earned);
    				userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
    				userInfoEditor.commit();
            	}
            } else if (powerupType.equals("powerup_extra_xp_square")) {
            	animationString = "Extra XP square!";
            	if(!addBonusCell(cardNumber, "xp_square", 1)) {
            		if(daubInfo.getJSONObject(m_gameType).has("extra_xp_earned"))
            			additional_xp_earned += daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
            		additional_xp_earned++;
            		daubInfo.getJSONObject(m_gameType).put("extra_xp_earned", additional_xp_earned);
					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
					userInfoEditor.commit();
            	}
            }
			if(earnXpAnimation == null)
				earnXpAnimation = AnimationUtils.loadAnimation(LBLiveGameScreen.this, R.anim.earn_xp);
			final TextView earnedXpTextView = (TextView) findViewById(R.id.lab_earned_xp_animation_view);
			// additional_xp_earned is above 0 only when a fallback happened during this call.
			if(additional_xp_earned > 0)
    		{
    			int value = jsonGame.getJSONObject("game_bonus_info").getInt("xp_square_value");
    			earnedXpTextView.setText("+"+value+" Free XP Bonus");
    		}
    		else
        		earnedXpTextView.setText(animationString);
            earnedXpTextView.setVisibility(View.VISIBLE);
    		earnXpAnimation.setAnimationListener(new Animation.AnimationListener(){

    			public void onAnimationStart(Animation arg0) {
    			}

    			public void onAnimationRepeat(Animation arg0) {
    			}

    			public void onAnimationEnd(Animation arg0) {
    				earnedXpTextView.setVisibility(View.GONE);
    			}

    		});
    		earnedXpTextView.startAnimation(earnXpAnimation);
    		animatedViewList.add(earnedXpTextView);
    		if(powerupType.equals("powerup_extra_coin_square"))
    			playSound(creditAccountSound);
    		else
    			playSound(earnXPSound);
		} catch(Exception e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}

	/**
	 * Places amount bonus cells of the given type on a card at random. It returns false and
	 * changes nothing when too few cells qualify.
	 */
	private boolean addBonusCell(int cardIndex, String type, int amount) {
		m_lock.lock();
		try {
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			JSONArray jsonCards = jsonGame.getJSONArray("card_info");
			JSONObject jsonCardInfo = jsonCards.getJSONObject(cardIndex);
			JSONObject jsonCardCells = jsonCardInfo.getJSONObject("card_cells");
			
			JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
			JSONObject jsonDaubInfo = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(jsonCardInfo.getInt("card_id")));
			JSONObject jsonBonusInfo = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info").getJSONObject(Integer.toString(jsonCardInfo.getInt("card_id")));

			ArrayList<Integer> availableCells = new ArrayList<Integer>();
			ArrayList<Integer> availableCellsBackup = new ArrayList<Integer>(); // cells already holding an xp or coin bonus, used when too few cells are free
			
			// xp and coin squares go only on unused cells: not the centre, not collected, and
			// without a bonus.
			if(type.equals("xp_square") || type.equals("coin_square")) {				
				for(int i=1; i<26; ++i) {
					int daubType = jsonDaubInfo.getInt(Integer.toString(i));
					if(i != MIDDLE_SQUARE_CELL_NUMBER && daubType != DaubType.DAUBED_COLLECTED && daubType != DaubType.UNDAUBED_COLLECTED) {
						if(jsonBonusInfo.getJSONObject(Integer.toString(i)).getString("bonus_type").equals("no_bonus")) {
							availableCells.add(i);
						}
					}
				}
			} else if(type.equals("free_spot")) {
				// Free spots go on pattern cells, or on any cell under Any Bingo, that are not
				// daubed and collected. Cells without a bonus are preferred, cells with an xp or
				// coin bonus are kept as backups, and cells that are already free spots never
				// qualify.
				for(int i=1; i<26; ++i) {
					int daubType = jsonDaubInfo.getInt(Integer.toString(i));
					String bonusType = jsonBonusInfo.getJSONObject(Integer.toString(i)).getString("bonus_type");
					if(i != MIDDLE_SQUARE_CELL_NUMBER) {
						if(jsonGame.getString("pattern_name").equals(getString(R.string.ANY_BINGO_LABEL)) || jsonCardCells.getJSONObject(Integer.toString(i)).getInt("pattern") == 1) {
							if(daubType != DaubType.DAUBED_COLLECTED) {
								if(bonusType.equals("no_bonus")) {
									availableCells.add(i);
								} else if(bonusType.equals("xp_square") || bonusType.equals("coin_square")) {
									availableCellsBackup.add(i);
								}
							}
						}
					}
				}
			}
			
			// Backups join only when the preferred list is too short, but the combined list is
			// then shuffled, so a backup can be picked ahead of a free cell. Example: amount 2
			// with one free cell and one coin cell takes both.
			if(availableCells.size() < amount && availableCellsBackup.size() > 0) {
				availableCells.addAll(availableCellsBackup);
			}
			
			if(availableCells.size() < amount) {
				return false;
			}
					
			// Free spots carry a value of 0.
			int value = 0;
			if(type.equals("xp_square")) {
				value = jsonGame.getJSONObject("game_bonus_info").getInt("xp_square_value");
			} else if(type.equals("coin_square")) {
				value = jsonGame.getJSONObject("game_bonus_info").getInt("coin_square_value");
			}
			
			Collections.shuffle(availableCells);
			for(int i=0; i<amount; ++i) {
				int cell = availableCells.get(i);
				int daubType = jsonDaubInfo.getInt(Integer.toString(cell));
				if(daubType == DaubType.DAUBED_UNCOLLECTED) { // clear an existing daub from the chosen cell
					// 0 is UNDAUBED_UNCOLLECTED, so a cell marked before its call becomes unmarked
					// again.
					daubType = 0;
					RelativeLayout bingoCard = (RelativeLayout) findViewById(R.id.game_screen_bingo_card_frame);
					TextView daubTextView = (TextView) bingoCard.findViewWithTag(getString(R.string.daub_tag)+cell);
					daubTextView.setBackgroundDrawable(null);
				    ((TextView) bingoCard.findViewWithTag(getString(R.string.daub_tag)+cell)).setTextColor(getResources().getColor(R.color.black));
					daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(jsonCardInfo.getInt("card_id"))).put(Integer.toString(cell), daubType);
				}

				JSONObject bonusSquareInfo = new JSONObject();
				bonusSquareInfo.put("bonus_type", type);
				bonusSquareInfo.put("bonus_value", value);
				// Replacing the cell's bonus drops any xp or coin bonus a backup cell had.
				jsonBonusInfo.put(Integer.toString(cell), bonusSquareInfo);
				
				if(type.equals("free_spot")) {
					// jsonDaubInfo is the same object held inside daubInfo, so these puts land in
					// what is saved below.
					jsonDaubInfo.put(Integer.toString(cell), DaubType.FREE_SQUARE);
				}
			}

			if(type.equals("free_spot")) {
				daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").put(Integer.toString(jsonCardInfo.getInt("card_id")), jsonDaubInfo);		
			}
			daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info").put(Integer.toString(jsonCardInfo.getInt("card_id")), jsonBonusInfo);
			
			userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
			userInfoEditor.commit();
			
			// A new free spot counts as covered, so auto-daub runs again to update the card's
			// number_away and small card.
			if(type.equals("free_spot") && (m_everlastingAutoDaubEnabled || m_singleAutoDaubEnabled)) {
				autoDaub(true);
			}
			
			// Redraws the card so the new bonus backgrounds and FREE marks appear.
			updateCard(cardIndex);
			return true;
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
			return false;
		} finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * Returns 1 to max inclusive; max must be positive or nextInt throws. Callers index from 1 to
	 * match.
	 */
	private int getRandomNumber(int max) {
    	Random rng = new Random();
    	int answer = rng.nextInt(max)+1;
    	return answer;
	}
	
	
	/**
	 * Returns how many of a card's pattern cells are still uncovered, or -1 for an unbought card
	 * or an error. The centre cell, FREE_SQUARE cells and cells whose number was called count as
	 * covered, marked or not. For Any Bingo it first rewrites the card's pattern flags to the line
	 * closest to completion.
	 */
	private int updateHowFarAwayFromBingo(boolean autoBingoEnabled, boolean bingoPopup, JSONObject jsonGame, JSONObject jsonBallsCalled, int card_index, JSONObject jsonDaubInfo) {
		int min_away_from_bingo;
		try {
			if(jsonGame.getJSONArray("card_info").getJSONObject(card_index).getInt("card_id") != 0) {
				JSONObject jsonCardCells = jsonGame.getJSONArray("card_info").getJSONObject(card_index).getJSONObject("card_cells");
				if(jsonGame.getString("pattern_name").equals(getString(R.string.ANY_BINGO_LABEL))) {
					int[] rows = {0, 0, 0, 0, 0};
					int[] cols = {0, 0, 0, 0, 0};
					int[] diag = {0, 0};
					for(int i=1; i<26; ++i) {
						int cellBoolean;
						if(i == MIDDLE_SQUARE_CELL_NUMBER || jsonDaubInfo.getInt(Integer.toString(i)) == DaubType.FREE_SQUARE
								|| jsonBallsCalled.getInt(Integer.toString(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("value"))) > 0) {
							cellBoolean = 1;
						} else {
							cellBoolean = 0;
						}
						// Cells run down the columns in groups of five, so (i-1)%5 gives the
						// position within a group, kept in rows, and (i+4)/5-1 gives the group,
						// kept in cols. The diagonals are cells 1, 7, 13, 19, 25 and 5, 9, 13, 17,
						// 21.
						rows[(i-1)%5] += cellBoolean;
						cols[((i+4)/5)-1] += cellBoolean;
						if(((i-1)%6) == 0) {
							diag[0] += cellBoolean;
						} 
						if(((i-1)%4) == 0 && i != 1 && i != 25) {
							diag[1] += cellBoolean;
						}
					}
					// Lines are numbered 1 to 5 for rows, 6 to 10 for cols and 11 and 12 for the
					// diagonals. The strict comparison keeps the first line on a tie.
					int index=1;
					int max_num=-1;
					int max_num_index=0;
					int rowsLength = rows.length;
					int colsLength = cols.length;
					int diagLength = diag.length;
					for(int i=0;i<rowsLength;i++)
					{
					    if(rows[i]>max_num)
					    {
					        max_num=rows[i];
					        max_num_index=index;
					    }
					    index++;
					}
					for(int i=0;i<colsLength;i++)
					{
					    if(cols[i]>max_num)
					    {
					        max_num=cols[i];
					        max_num_index=index;
					    }
					    index++;
					}
					for(int i=0;i<diagLength;i++)
					{
					    if(diag[i]>max_num)
					    {
					        max_num=diag[i];
					        max_num_index=index;
					    }
					    index++;
					}
					
					// mark the line closest to completion as the pattern
					for(int i=1; i<26; ++i) {
						if(max_num_index < 6 && i % 5 == (max_num_index) % 5) {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
						} else if(max_num_index > 5 && max_num_index < 11 && 
								((i-1)/5)+1 == max_num_index-5) {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
						} else if(max_num_index == 11 && ((i-1)%6) == 0) {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
						} else if(max_num_index == 12 && (((i-1)%4) == 0) && i != 1 && i != 25) {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
						} else {
							jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 0);
						}						
					}
				}
				int count = 0;
				int gotNumber = 0;
				for(int i = 1; i < 26; i++) {
					if(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("pattern") > 0) {
						count++;
						if(i == MIDDLE_SQUARE_CELL_NUMBER || jsonDaubInfo.getInt(Integer.toString(i)) == DaubType.FREE_SQUARE
								|| jsonBallsCalled.getInt(Integer.toString(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("value"))) > 0) {
							gotNumber++;
						}
					}
				}
				// A fully covered pattern gives 0, never a negative value.
				int difference = count - gotNumber;
				if(difference > 0) {
					min_away_from_bingo = difference;
				} else {
					min_away_from_bingo = 0;
				}
			} else {
				min_away_from_bingo = -1; // empty card
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
			return -1;
		}
		return min_away_from_bingo;

	}
	
	/**
	 * Shows the bingo cover for a verified card, otherwise number_away if it has been computed,
	 * otherwise 5. The label is the index plus one.
	 */
	private void updateSmallCards(RelativeLayout individualCard, int i, JSONObject json) {
		try {
			if(json.getBoolean("bingo_already_verified")) {
				individualCard.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.VISIBLE);
				((TextView) individualCard.findViewById(R.id.live_game_screen_card_number)).setText(Integer.toString(i+1));
			} else if (json.has("number_away")) {
				((TextView) individualCard.findViewById(R.id.live_game_screen_card_number)).setText(Integer.toString(i+1));
				((TextView) individualCard.findViewById(R.id.live_game_screen_individual_card_away_value)).setText(Integer.toString(json.getInt("number_away")));
				individualCard.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.GONE);
			} else {
				((TextView) individualCard.findViewById(R.id.live_game_screen_card_number)).setText(Integer.toString(i+1));
				((TextView) individualCard.findViewById(R.id.live_game_screen_individual_card_away_value)).setText("5");
				individualCard.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
	}
	
	/**
	 * Disconnects every chat socket. With totalReset the list is also emptied and nulled, and
	 * connectChatSocket recreates it when needed.
	 */
	private void resetAllSockets(boolean totalReset) {
		try {
			if(socketList != null) {
				for(int i = 0; i < socketList.size(); i++) {
					if(socketList.get(i) != null) {
						socketList.get(i).disconnect();
					}
				}
				if(totalReset) {
					socketList.clear();
					socketList = null;
				}
			}
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	/**
	 * A new socket is opened only while the list is empty. When sockets are already listed, the
	 * call disconnects them and opens none.
	 */
	private void connectChatSocket(final String socket_auth_id, String socketIpAddr, String socketPort) {
		try {
			if(socketList == null) {
				socketList = new ArrayList<SocketIO>();
			} 

			if(socketList != null && socketList.size() > 0){
				resetAllSockets(false);
			}	else if(socketList != null) {
				// The socket library calls back off the UI thread, so each handler passes its work
				// to runOnUiThread.
				IOCallback ioCallback = new IOCallback() {
					SocketIO mySocket;

					@Override
					public void on(final String event, IOAcknowledge ack, final Object... args) {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onEvent: event:" + event + " data: " + (args.length > 0 ? args[0].toString() : "{}"));
										if(event.equals("error")) {
											LBLiveGameScreen.this.onChatError(args);
										} else if(event.equals("chatMessage")) {
											LBLiveGameScreen.this.onChatMessage(args);
										} else if(event.equals("changeGameAck")) {
											LBLiveGameScreen.this.onNewGameEvent(args);
										}
										
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}
					@Override
					public void onMessage(final JSONObject json, IOAcknowledge ack) {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onMessage: message: " + json.toString());
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}

					@Override
					public void onMessage(final String data, IOAcknowledge ack) {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onMessage: message: " + data);
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}

					@Override
					public void onError(SocketIOException socketIOException) {
						System.out.println("Error");
						socketIOException.printStackTrace();
					}

					@Override
					public void onDisconnect() {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onDisconnect");
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}

					@Override
					public void onConnect() {
						try {
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										LLLog.d("LBLiveGameScreen", "ioCallback onConnect");
										LBLiveGameScreen.this.onChatSocketConnect(socket_auth_id);
									} catch (Exception ex) {
										LLLog.e("LBLiveGameScreen", ex);
									}
								}
							});
						} catch (Exception ex) {
							LLLog.e("LBLiveGameScreen", ex);
						}
					}

					@Override
					public void setSocket(SocketIO socketio) {
						mySocket = socketio;
					}

					@Override
					public SocketIO getSocket() {
						return mySocket;
					}
				};

				SocketIO newSocket = new SocketIO();
				ioCallback.setSocket(newSocket);			
				String serverURL = String.format("http://%s:%s", socketIpAddr, socketPort);
				newSocket.connect(serverURL, ioCallback);
				// The new socket goes first in the list because onChatSocketConnect authenticates
				// index 0.
				socketList.add(0, newSocket);
			} else {
				LLLog.d("LBLiveGameScreen", "Chat SocketList is null.");
			}
		} catch(Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	/**
	 * Authenticates the newest socket with the user id, chat key, live game id and the
	 * socket_auth_id from the auth response. A user id of 0 or below, or a socket that is not
	 * connected, disconnects all sockets instead.
	 */
	private void onChatSocketConnect(String socket_auth_id) {
		try {
			LLLog.d("LBLiveGameScreen", "onChatSocketConnect");
			if(socketList != null && socketList.size() > 0 && socketList.get(0) != null && socketList.get(0).isConnected()) {
				int ll_user_id = UserInfo.getSharedInstance().getUserId();
				String chat_access_key = Consts.getChatAccessKey();
				int game_id;
				
				m_lock.lock();
				try {
					game_id = UserInfo.getSharedInstance().getLiveGame().getInt("game_id");
				} finally {
					m_lock.unlock();
				}
				
				if(ll_user_id > 0) {
					JSONObject json = new JSONObject().put("ll_user_id", ll_user_id)
							.put("access_key", chat_access_key).put("game_id", game_id)
							.put("platform", Consts.getPlatform()).put("api_version", Consts.getBingoAPIVersion())
							.put("socket_auth_id", socket_auth_id).put("connection_type", "chat");
					
					socketList.get(0).emit("auth", json);
				} else {
					resetAllSockets(false);
				}
			} else {
				resetAllSockets(false);
			}
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	/**
	 * args[0] must be a JSONObject; any other type throws and is logged.
	 */
	private void onNewGameEvent(Object[] args) {
		try {
			LLLog.d("LBLiveGameScreen", "onNewGameEvent");
			
			if(args.length > 0) {
				JSONObject json = (JSONObject) args[0];
				if(json.has("subject") && json.has("message")) {
					postToChatBox(json.getString("subject"), json.getString("message"));
				}
			}
			
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	/**
	 * Shows the server's error_message as a toast.
	 */
	private void onChatError(Object[] args) {
		try {
			LLLog.d("LBLiveGameScreen", "onChatError");

			if(args.length > 0) {
				JSONObject json = (JSONObject) args[0];
				toast(json.getJSONObject("error").getString("error_message"));
			}
			
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}
	
	/**
	 * Only payloads carrying both subject and message are posted.
	 */
	private void onChatMessage(Object[] args) {
		try {
			if(args.length > 0) {
				JSONObject json = (JSONObject) args[0];
				if(json.has("subject") && json.has("message")) {
					postToChatBox(json.getString("subject"), json.getString("message"));
				}
			}
			
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
	}

	/**
	 * Chat goes out through the push service, not the chat socket list. Nothing is sent while chat
	 * is off or the service is disconnected.
	 */
	private void socketio_sendChat(String message) {
		if(m_chatEnabled && m_pushService != null) {
			try {
				m_pushService.emit("sendChatMessage", new JSONObject().put("message", message));
			} catch (JSONException e) {
				LLLog.e("LBLiveGameScreen", e);
			}
		}
	}

	
	/**
	 * Both parts are HTML-escaped before the bold markup is added, so chat text cannot inject
	 * markup. The line is appended to the open dialog, if there is one, and to the saved
	 * transcript.
	 */
	private void postToChatBox(String user, String message) {
	    try {
	    	String newChatString = "<b>" + TextUtils.htmlEncode(user) + "</b> " + TextUtils.htmlEncode(message) + "<br />";
	    	if(m_dialog != null) {
				((TextView) m_dialog.findViewById(R.id.chat_text_box)).append(Html.fromHtml(newChatString));
	    	}
	    	userInfoEditor.putString("current_chat_text", userInfo.getString("current_chat_text", "") + newChatString);
	    	userInfoEditor.commit();
	    } catch (Exception e){
			LLLog.e("LBLiveGameScreen", e);
	    }
	  }
	
	/**
	 * Moves the push subscription to the new game's channel alone, marks the game live for
	 * handleGameOver and empties the chat transcript.
	 */
	private void switchToNewGame(int gameId) {
		try {
			LLLog.d("LBLiveGameScreen", "switchToNewGame, gameId: " + gameId);
			if(m_pushService != null) {
				m_pushService.unSubscribeAllChannels();
				m_pushService.subscribe(Integer.toString(gameId));
			}
			m_gameIsLive = true;
			userInfoEditor.putString("current_chat_text", "");
			userInfoEditor.commit();
		} catch (Exception ex) {
			LLLog.e("LBLiveGameScreen", ex);
		}
		
	}
	/**
	 * Stores the account info and, for live_game_info, the new live game. coins_delta compares old
	 * and new coins: 500 then 600 gives 1, 600 then 500 gives -1, and equal coins or no stored
	 * account give 0.
	 */
	private void processJSONFromDoInBackground(String method, JSONObject json) throws JSONException {
		LLLog.d("LBLiveGameScreen", "processJSONFromDoInBackground, method " + method);
		if(!json.has("error") && json.has("data_type")) {
			JSONObject oldJsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
			JSONObject newJsonAccount = json.getJSONObject("account_info");
			
			int coins_delta = 0;
			if(oldJsonAccount != null && oldJsonAccount.length() > 0) {
				if(oldJsonAccount.getInt("coins") < newJsonAccount.getInt("coins")) {
					coins_delta = 1;
				} else if(oldJsonAccount.getInt("coins") > newJsonAccount.getInt("coins")) {
					coins_delta = -1;
				}
			}
			userInfoEditor.putInt("coins_delta", coins_delta);
			userInfoEditor.putString("account_info", newJsonAccount.toString());
			
			if(json.getString("data_type").equals("live_game_info")) {
				JSONObject liveGame = json.getJSONObject("data");
				
				m_lock.lock();
				try {
					UserInfo.getSharedInstance().setLiveGame(liveGame);
				} finally {
					m_lock.unlock();
				}
			}
			
			// One commit covers the delta, the account and any other pending puts.
			userInfoEditor.commit();
		}
	}

	private class VunglePubEventListener implements VunglePub.EventListener
	{
		
		@Override
		public void onVungleAdEnd()
		{
			LLLog.d("LBLiveGameScreen", "onVungleAdEnd");
		}

		@Override
		public void onVungleAdStart()
		{
			LLLog.d("LBLiveGameScreen", "onVungleAdStart");
		}

		/**
		 * Watching the full length earns the reward. Either way, video offers stop for this
		 * process and the time is stamped, restarting the interval that hasBeenGreaterThan24Hours
		 * checks.
		 */
		@Override
		public void onVungleView(final double watched, final double length)
		{
			LLLog.d("LBLiveGameScreen", "onVungleView -- watched = " + watched + ", length = "+ length);
			// The reward task and toast are handed to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					if(watched >= length) {
						new WatchVideoRewardTask(1).execute();
						KontagentHelper.adVideoCompleted("vungle");
					} 
					else {
						toast("You must watch the entire video to earn your LuckyCoins.");
						KontagentHelper.adVideoNotCompleted("vungle");
					}
				}
			});
			m_videoIncentiveAdEnabled = false;
			UserInfo.getSharedInstance().setCurrentTimeInMillis(System.currentTimeMillis());
		}
		
	}
	
	/**
	 * Acts on a response after its data has been stored. A force_upgrade key wins over everything;
	 * live_game_info redraws and may open popups; the socket responses start or report chat; an
	 * error toasts the server's message or a general one.
	 */
	private void processJSONFromOnPostExecute(String method, JSONObject json)
			throws JSONException
	{
		LLLog.d("LBLiveGameScreen", "processJSONFromOnPostExecute, method "+method);
		
		if (json.has("force_upgrade")){
			LLLog.d("LBLiveGameScreen", "force_upgrade");
			userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
			userInfoEditor.commit();
			Intent intent = new Intent(this, LBUpgradePopup.class);
			intent.putExtra("message", json.getString("force_upgrade"));
			intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
			intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
			intent.putExtra("image_url", json.getString("upgrade_image_url"));
			startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
		}
		else if(!json.has("error") && json.has("data_type") )
		{
			String dataType = json.getString("data_type");
				if (dataType.equals("live_game_info")) 
				{
					LLLog.d("LBLiveGameScreen", "live game info");
					
					// The ad takes precedence. If it runs, m_fireSessionM stays set for a later
					// response.
					if ( m_fireAd && liveActionAdEnabled) {
						m_fireAd = false;
						handleAdLogic();
					}
					else if (m_fireSessionM) {
						m_fireSessionM = false;
						handleSessionM();
					}
					
					// Drawn as a ball call, so a newly seen current ball is announced and the ball
					// timer starts.
					updateGameScreen(0, true);
					
					if ( !json.getString("message").equals("") )
					{
						toast(json.getString("message"));
					}
					
					// Subscribes to this game's channel and marks it live, so a later game-over
					// event can settle it.
					switchToNewGame(json.getJSONObject("data").getInt("game_id"));
					
					// Roll-prize games show the jackpot popup; other games show the lucky charms
					// popup once.
					if (json.getJSONObject("data").getInt("roll_prize") == 1) {
						LLLog.d("LBLiveGameScreen", "current jackpot popup");
						
						if (!m_hasShownCurrentJackpotPopup)
						{
							int jackpotValue = json.getJSONObject("data").getInt("first_prize");
							Intent currentJackpot = new Intent(this, LBCurrentJackpotPopup.class);
							currentJackpot.putExtra("current_jackpot", Integer.toString(jackpotValue));
							startActivityForResult(currentJackpot, BINGO_HELL_CURRENT_JACKPOT_ID);
							
							m_hasShownCurrentJackpotPopup = true;
						}
						
						// The how-to popup shows at most once per visit, because the flag is set
						// false here and back to true in onStop. The UserInfo setting can suppress
						// it entirely.
						if(!UserInfo.getSharedInstance().getRollingBingoPopupDisplay() 
								&& userInfo.getBoolean("display_roll_bingo_popup", true)){
							LLLog.d("LBLiveGameScreen", "roll prize popup");
							userInfoEditor.putBoolean("display_roll_bingo_popup", false);
							userInfoEditor.commit();
							
							Intent intent = new Intent(this, LBHowToPlayRollPrizePopup.class);
							startActivityForResult(intent, HOW_TO_PLAY_ROLLING_BINGO_ID);
						}
					}
					else {
						if (m_showLuckyCharmsPopup) {
							m_showLuckyCharmsPopup = false;
							Intent intent;
							if (Consts.isGooglePlayApp())
								intent = new Intent(this, LBLuckyCharmsPopup.class);
							else
								intent = new Intent(this, LBLuckyCharmsPopupAmazon.class);
							
							startActivityForResult(intent, LUCKY_CHARMS_POPUP_ID);
						}
					}
				}
				else if (dataType.equals("no_live_games")){
					LLLog.d("LBLiveGameScreen", "no live games");
					if ( !json.getString("message").equals("") )
					{
						toast(json.getString("message"));
					}
				}
				else if (dataType.equals("socket_auth_successful")){
					LLLog.d("LBLiveGameScreen", "socket Auth id: "+json.getJSONObject("data").getString("socket_auth_id"));
					String socket_auth_id = json.getJSONObject("data").getString("socket_auth_id");
					String socketIpAddr = json.getJSONObject("data").getString("socket_server_ip");
					String socketPort = json.getJSONObject("data").getString("socket_server_port");
					connectChatSocket(socket_auth_id, socketIpAddr, socketPort);
					if (!json.getString("message").equals(""))
						toast(json.getString("message"));
				} 
				else if (dataType.equals("socket_auth_unsuccessful")) {
					if (!json.getString("message").equals(""))
						toast(json.getString("message"));
				}
				
				updateAccountInfo();
		}
		else
		{
			LLLog.d("LBLiveGameScreen", "error");
			if ( json.has("error") && json.getJSONObject("error").has("error_message") )
			{
				toast( json.getJSONObject("error").getString("error_message") );
			}
			else
				toast(getString(R.string.GENERAL_ERROR_MESSAGE));
		}
	}
	
	/**
	 * Settles the game once, and only while m_gameIsLive, which it clears after starting
	 * GameOverTask. While a bingo claim is pending it retries every 3 seconds, so the claim's
	 * prize_value is stored before GameOverTask totals it.
	 */
	private void handleGameOver()
	{
		if (timer != null){
			timer.cancel();
			timer = null;
		}
	
		if (m_gameIsLive){
			((ProgressBar) findViewById(R.id.live_game_screen_progress_bar_til_next_ball_call)).setProgress(100);
			((ProgressBar) findViewById(R.id.live_game_screen_powerup_bar)).setProgress(0);
			((ProgressBar) findViewById(R.id.live_game_screen_powerup_bar)).setEnabled(false);
			
			findViewById(R.id.powerbar_logo_disabled).setVisibility(View.VISIBLE);
			findViewById(R.id.powerbar_logo).setVisibility(View.GONE);
			findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.INVISIBLE);

			if ( !waitingForBingo )
			{
				try
				{
					GameOverTask task = new GameOverTask();
					task.execute();
					m_gameIsLive = false;
				}
				catch (JSONException exception)
				{
					LLLog.e("LBLiveGameScreen", exception);
				}
			}
			else
			{
				// Retry later while a bingo claim is still pending
				final Runnable r = new Runnable()
				{
				 	public void run() 
				 	{
				 		handleGameOver();
				 	}
				 };
				 	
				// m_handler is null after onDestroy, which ends the retries.
				if (m_handler != null)
				    m_handler.postDelayed(r, 3000);
			}
		}
		return;
	}
	
	/**
	 * Game-state events wait for a snapshot. Chat, connection, reauthorize and socket error events
	 * pass through, the connection event because it is what requests the snapshot.
	 */
	private boolean shouldStashEvent(PushEvent event) {
		return (event instanceof BallCallEvent ||
		       event instanceof GameOverEvent ||
		       event instanceof GameOverReminderEvent ||
		       event instanceof BingoEvent ||
		       event instanceof NumUsersUpdateEvent ||
		       event instanceof NewGameMessageEvent) ;
	}
	
	@Override
	public void onPushEvent(PushEvent event) {
		// Ignore events once the activity is destroyed
		if(m_destroyed)
			return;
		
		LLLog.d("LBLiveGameScreen", "socketio onPushEvent Received event " + event.getClass().getSimpleName());
		
		if (shouldStashEvent(event)) {	
			// The same monitor is held while GetLiveGameSnapshotTask sets the flag and replays, so
			// each event is either stashed before the replay or processed after it.
			synchronized (m_pushEventStash) {
				if (m_snapshotAcquired) {
					LLLog.d("LBLiveGameScreen", "socketio onPushEvent Not stashing game event " + event.getClass().getSimpleName() + ", we have a snapshot ");
					processPushEvent(event);
				} else {
					LLLog.d("LBLiveGameScreen", "socketio onPushEvent Stashing game event " + event.getClass().getSimpleName());
					m_pushEventStash.add(event);
				}
			}
		} else {
			LLLog.d("LBLiveGameScreen", "socketio onPushevent event " + event.getClass().getSimpleName() + " is not a game related event... processing it regardless of snapshot state");
			processPushEvent(event);
		}
	}

	/**
	 * Replays the stashed events that are newer than the snapshot. An event is dropped when either
	 * timestamp is 0, when it is not newer than the snapshot, or when it belongs to another game.
	 * Example: a snapshot at 1000 for game 77 drops a ball call at 990 and replays one at 1010.
	 */
	private void processPushEventStash() {
		LLLog.d("LBLiveGameScreen", "socketio processPushEventStash");
		synchronized (m_pushEventStash) {
			long liveGameTimeStamp = 0;
			long liveGameId = 0;
			
			// Grab a few items from UserInfo
			m_lock.lock();
			try {
				liveGameTimeStamp = UserInfo.getSharedInstance().getLiveGame().optLong("timestamp");
				liveGameId = UserInfo.getSharedInstance().getLiveGame().optInt("game_id");
			} finally {
				m_lock.unlock();
			}
			LLLog.d("LBLiveGameScreen", "socketio processPushEventStash liveGameTimeStamp " + liveGameTimeStamp + ", liveGameId " + liveGameId);
			
			for (PushEvent pushEvent : m_pushEventStash) {
				long timeStamp = pushEvent.getTimestamp();
				LLLog.d("LBLiveGameScreen", "socketio processPushEventStash event " + pushEvent.getClass().getSimpleName() + ", ts: " + timeStamp + ", gameId: " + pushEvent.getGameId());
				if ((timeStamp == 0) || (liveGameTimeStamp == 0) || (timeStamp <= liveGameTimeStamp) || (pushEvent.getGameId() != liveGameId)) {
					LLLog.d("LBLiveGameScreen", "socketio ignoring stashed event " + pushEvent.getClass().getSimpleName());
					continue;
				}
				LLLog.d("LBLiveGameScreen", "socketio processing stashed event " + pushEvent.getClass().getSimpleName());
				processPushEvent(pushEvent);
			}
			// The stash is emptied whether its events were replayed or dropped.
			m_pushEventStash.clear();
		}
	}

	/**
	 * Non-game events are handled directly; game events must match the live game id.
	 */
	private void processPushEvent(PushEvent event) {
		LLLog.d("LBLiveGameScreen","socketio processPushEvent " + event.getClass().getSimpleName());
		if (event instanceof ChatMessageEvent) {
			chatMessage((ChatMessageEvent)event);
		}
		else if (event instanceof ConnectionEvent) {
			handleConnectionEvent((ConnectionEvent)event);
		}
		else if (event instanceof NewGameMessageEvent) {
			newGame((NewGameMessageEvent)event);
		}	
		else if (event instanceof ReauthorizeEvent) {
			reauthorize((ReauthorizeEvent)event);
		}
		else if (event instanceof SocketErrorEvent) {
			final String message = "We're sorry, we were unable to establish a connection with the internet. Please try again later";
			toast(message);
		}
		else {
			int liveGameId = 0;
			m_lock.lock();
			try {
				JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
				if (liveGame != null)
					liveGameId = liveGame.optInt("game_id", 0);
			} finally {
				m_lock.unlock();
			}
			LLLog.d("LBLiveGameScreen", "socketio processPushEvent liveGameId is " + liveGameId);
			// On a mismatch the service is resubscribed to the current game's channel. Game-over
			// events that arrive while no game is live are only dropped.
			if ((liveGameId == 0) || (liveGameId != event.getGameId())) {
				LLLog.d("LBLiveGameScreen", "socketio processPushEvent not processing event with game id " + event.getGameId());
				boolean emitChangeGame = true;
				if ((event instanceof GameOverReminderEvent) || (event instanceof GameOverEvent))
					emitChangeGame = m_gameIsLive;
				if (emitChangeGame) {
					LLLog.d("LBLiveGameScreen", "socketio processPushEvent "  + event.getClass().getSimpleName() + " game id does not match current live game, emitting changeGame");
					m_pushService.unSubscribeAllChannels();
					m_pushService.subscribe(Integer.toString(liveGameId));
				}
				return;
			}

			LLLog.d("LBLiveGameScreen", "socketio processPushEvent " +  event.getClass().getSimpleName() + " game id matches live game " + liveGameId + ", processing");
			if (event instanceof BallCallEvent) {
				ballCall((BallCallEvent)event);
			}
			else if (event instanceof GameOverEvent) {
				gameOver((GameOverEvent)event);
			}
			else if (event instanceof GameOverReminderEvent) {
				gameOverReminder((GameOverReminderEvent)event);
			}
			else if (event instanceof BingoEvent) {
				bingo((BingoEvent)event);
			}
			else if (event instanceof NumUsersUpdateEvent) {
				numUsersUpdate((NumUsersUpdateEvent)event);
			}
		}
	}

	/**
	 * Reconnecting brings a new CONNECTION_SUCCEEDED event, and with it a fresh snapshot.
	 */
	private void reauthorize(ReauthorizeEvent event) {
		m_pushService.disconnect();
		m_pushService.connect(this);
	}
	
	private void handleConnectionEvent(ConnectionEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio handleConnectionEvent");
		if (event.getType() == ConnectionEvent.Type.CONNECTION_SUCCEEDED) {
			LLLog.d("LBLiveGameScreen", "socketio handleConnectionEvent - requesting snapshot");
			getLiveGameSnapshot();
		}
		else if ((event.getType() == ConnectionEvent.Type.ERROR) ||
				 (event.getType() == ConnectionEvent.Type.CONNECTION_FAILED)) {
			final String message = "We're sorry, we had a difficult time find connecting to the server. Pleas try again later";
			toast(message);
		}
	}
	
	private void chatMessage(ChatMessageEvent event) {
		if (m_chatEnabled)
			postToChatBox(event.getSubject(), event.getMessage());
	}
	
	/**
	 * Patches the counts into the shared game and redraws without announcing a ball.
	 */
	private void numUsersUpdate(NumUsersUpdateEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio numUsersUpdate");
	
		m_lock.lock();
		try {
			JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
			liveGame.put("max_bingos", event.getMaxBingos());
			liveGame.put("bingos_left", event.getBingosLeft());
			liveGame.put("player_count", event.getPlayerCount());
			UserInfo.getSharedInstance().setLiveGame(liveGame);
			updateBallList(false);
		} catch(JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * Updates the counts, names the player who got the bingo and redraws without announcing a
	 * ball.
	 */
	private void bingo(BingoEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio bingo");
		
		m_lock.lock();
		try {
			JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
			liveGame.put("max_bingos", event.getMaxBingos());
			liveGame.put("bingos_left", event.getBingosLeft());
			UserInfo.getSharedInstance().setLiveGame(liveGame);
			
			toast_short(event.getUserName()+" just got a bingo!");
			updateBallList(false);
		} catch(JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * Stores the final counts, stops the ball timer and settles the game; handleGameOver does
	 * nothing unless the game is live.
	 */
	private void gameOver(GameOverEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio gameOver");
	
		m_lock.lock();
		try {
			JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
			liveGame.put("bingos_left", event.getBingosLeft());
			liveGame.put("max_bingos", event.getMaxBingos());
			liveGame.put("balls_left", event.getBallsLeft());
			UserInfo.getSharedInstance().setLiveGame(liveGame);
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
		
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		handleGameOver();
	}
	
	/**
	 * Repeats the settle attempt. After the first success m_gameIsLive is false, so this does
	 * nothing.
	 */
	private void gameOverReminder(GameOverReminderEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio gameOverReminder");
		
		handleGameOver();
	}
	
	private void newGame(NewGameMessageEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio newGame");
	}
	
	/**
	 * A ball call means the game is running, so the next-game countdown stops.
	 * updateBallList(true) then announces the ball, restarts the ball timer and auto-daubs.
	 */
	private void ballCall(BallCallEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio ballCall");
		
		m_lock.lock();
		try {
			JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
			liveGame.put("current_ball", event.getCurrentBall());
			liveGame.put("balls_called", event.getBallsCalled());
			liveGame.put("balls_left", event.getBallsLeft());
			liveGame.put("max_live_balls_called", event.getMaxLiveBallsCalled());
			liveGame.put("milliseconds_to_next_ball_call", event.getMillisecondsToNextBallCall());
			UserInfo.getSharedInstance().setLiveGame(liveGame);
			
			if (nextGameTimer != null) {
				nextGameTimer.cancel();
				nextGameTimer = null;
			}
			
			updateBallList(true);
		} catch(JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}
	
	/**
	 * Any Bingo rotates twelve line images, one per second, for up to 800 seconds. Each other
	 * known name gets a fixed image, and an unknown name leaves the image as it was.
	 */
	private void determinePattern(String pattern){
		//set image for pattern
		ImageView iv = (ImageView) findViewById(R.id.lab_winning_pattern);
		if (pattern.equals("Any Bingo")){
			if (animationTimer != null)
				animationTimer.cancel();
			
			animationTimer = new RotatingPattern(800000, 1000);
			animationTimer.start();
		} else if (pattern.equals("Picnic Table")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_picnictable));
		} else if (pattern.equals("Lucky 7")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_num_7));
		} else if (pattern.equals("Anchor")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_anchor));
		} else if (pattern.equals("Tree")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_christmastree));
		} else if (pattern.equals("Diamond")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_fulldiamond));
		} else if (pattern.equals("Layer Cake")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_layercake));
		} else if (pattern.equals("Frame Outside")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_largeframe));
		} else if (pattern.equals("Little Jackpost")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_littlejackpost));
		} else if (pattern.equals("Letter C")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_c));
		} else if (pattern.equals("Cover All")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_coverall));
		} else if (pattern.equals("Letter X")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_x));
		} else if (pattern.equals("Letter H")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_h));
		} else if (pattern.equals("Four Corners")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_4cornerstamps));
		} else if (pattern.equals("Bow Tie")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_bowtie));
		} else if (pattern.equals("Champagne Glass")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_champagneglass));
		} else if (pattern.equals("Hollow Diamond")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_hollowdiamond));
		} else if (pattern.equals("Checkerboard")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_checkerboard));
		}
	}
	
	private void setLiveSnapshotAcquired(boolean val) {
		m_snapshotAcquired = val;
	}
	
	/**
	 * Opens the store's automatic purchase, with the product id saved from an earlier
	 * need-more-coins response when there is one. The result returns as INSUFFICIENT_FUNDS_ID.
	 */
	public void startShadowPurchase() {
		Intent intent;
		if(Consts.isGooglePlayApp())
		{
			intent = new Intent(this, LBAutoPurchase.class);
		}
		else
		{
			intent = new Intent(this, LBAutoPurchaseAmazon.class);
		}
		
		if (!m_productId.equals(""))
			intent.putExtra("product_id", m_productId);
		intent.putExtra("coin_package", true);
		startActivityForResult(intent, INSUFFICIENT_FUNDS_ID);
	}

    /**
     * Handles every card except the current one off the main thread. With auto-daub it collects
     * called numbers; then it recomputes number_away, saves the daub info and live game and adds
     * the new daubs to the powerup count. onPostExecute redraws the meter and small cards and
     * shows the XP earned.
     */
    private class DaubTask extends AsyncTask<Integer, Void, Void> {
        private int xp_earned;
        private int coins_earned;

        /** Whether or not we should do auto-daub logic */
        boolean autodaub;

        /**
         * Stores the XP and Coins earned from the input parameters into local
         * variables.
         */
        private void daubData(int xp_earned, int coins_earned) {
            this.xp_earned = xp_earned;
            this.coins_earned = coins_earned;
        }

        /** Returns XP earned in this run */
        private int getXpEarned() {
            return xp_earned;
        }

        /** Returns coins earned in this run */
        private int getCoinsEarned() {
            return coins_earned;
        }

        /**
         * Saves the new count without drawing, since it runs on the background thread. The powerup
         * entry is looked up under the live game's game_type.
         */
        private void incrementPowerupMeterLogic(JSONObject jsonGame, int increment) {
            try {
                if (userInfo != null) {
                    // The powerup info is read from SharedPreferences; jsonGame only
                    // supplies the game type.
                    JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
                    JSONObject powerupInfo = allPowerupInfo.getJSONObject(jsonGame.getString("game_type"));
                    int daubsForPowerup = powerupInfo.getInt("daubs_for_powerup");
                    if (daubsForPowerup > 0) {
                        int currentDaubCount = powerupInfo.getInt("powerup_daub_count");
                        currentDaubCount += increment;
                        if (userInfoEditor != null && increment > 0) {
                            powerupInfo.put("powerup_daub_count", currentDaubCount);
                            userInfoEditor.putString("live_game_powerup_info", allPowerupInfo.toString());
                            userInfoEditor.commit();
                        }
                    }
                }
            }
            catch (JSONException e) {
                LLLog.e("LBLiveGameScreen", e);
            }
            catch (Exception e) {
                LLLog.e("LBLiveGameScreen", e);
            }
        }

        /**
         * Redraws from the saved count only, on the main thread in onPostExecute.
         */
        private void incrementPowerupMeterUI() {
            try {
                if (userInfo != null) {
                    // The powerup info is read from SharedPreferences for the current game type.
                    JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
                    JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
                    int daubsForPowerup = powerupInfo.getInt("daubs_for_powerup");
                    if (daubsForPowerup > 0) {
                        ProgressBar powerupBar = (ProgressBar)findViewById(R.id.live_game_screen_powerup_bar);
                        int currentDaubCount = powerupInfo.getInt("powerup_daub_count");
                        if (daubsForPowerup > currentDaubCount) {
                            powerupBar.setProgress((int)(((double)currentDaubCount / (double)daubsForPowerup)*100d));
                            findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.INVISIBLE);
                        }
                        else {
                            powerupBar.setProgress(100);
                            Animation throbPowerBar = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.throbbing_power_bar);
                            powerupBar.startAnimation(throbPowerBar);
                            findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            catch (JSONException e) {
                LLLog.e("LBLiveGameScreen", e);
            }
            catch (NullPointerException e) {
                LLLog.e("LBLiveGameScreen", e);
            }
            catch (Exception e) {
                LLLog.e("LBLiveGameScreen", e);
            }
        }

        /**
         * currentlyRunning is set when the task is built and cleared at the end of onPostExecute;
         * autoDaub(true) starts no other DaubTask in between.
         */
        public DaubTask(boolean autodaub) {
            currentlyRunning = true;
            this.autodaub = autodaub;
        }

        /**
         * Does the same calculation as the outer updateHowFarAwayFromBingo. It returns -1 for an
         * unbought card or on any error.
         */
        private int updateHowFarAwayFromBingo(boolean autodaub, JSONObject jsonGame, JSONObject jsonBallsCalled, int cardNumber, JSONObject daubValue) {
            int retcode = 0;
            try {
                int card_id = jsonGame.getJSONArray("card_info").getJSONObject(cardNumber).getInt("card_id");
                if (card_id != 0) {
                    JSONObject jsonCardCells = jsonGame.getJSONArray("card_info").getJSONObject(cardNumber).getJSONObject("card_cells");

                    // If we are playing any kind of bingo we need to do other work...
                    // which consists of figuring out which row, column, or diagonal
                    // is closest to being fully daubed.
                    if (jsonGame.getString("pattern_name").equals(getString(R.string.ANY_BINGO_LABEL))) {
                        // Count the daubed cells in each row, column, and diagonal.
                        int[] rows = {0,0,0,0,0};
                        int[] cols = {0,0,0,0,0};
                        int[] diag = {0,0};
                        for (int i = 1; i < 26; i++) {
                            int cellBoolean = 0;
                            if (i == MIDDLE_SQUARE_CELL_NUMBER || (daubValue.getInt(Integer.toString(i))) == DaubType.FREE_SQUARE || (jsonBallsCalled.getInt(Integer.toString(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("value"))) > 0)) cellBoolean = 1;
                            rows[((i-1)%5)] += cellBoolean;
                            cols[(((i+4)/5)-1)] += cellBoolean;
                            if ((i-1)%6 == 0) diag[0] += cellBoolean;
                            // Cells 1 and 25 also satisfy (i-1)%4 == 0 but lie on the other
                            // diagonal, so they are excluded.
                            if ((i-1)%4 == 0) if (i != 1 && i !=25) diag[1] += cellBoolean;
                        }
                        int index = 1;
                        //At this point, each row, column, and diagonal is keeping track
                        //of the total number of daubed cells... compare them all
                        //to get the max to see which one has the most daubed squares.
                        int max_num=-1;
                        int max_num_index = 0;
                        int rowsLength = rows.length;
                        int colsLength = cols.length;
                        int diagLength = diag.length;

                        for (int i = 0; i < rowsLength; i++) {
                            if (rows[i] > max_num) {
                                max_num = rows[i];
                                max_num_index = index;
                            }
                            index++;
                        }
                        for (int i = 0; i < colsLength; i++) {
                            if (cols[i] > max_num) {
                                max_num = cols[i];
                                max_num_index = index;
                            }
                            index++;
                        }
                        for (int i = 0; i < diagLength; i++) {
                            if (diag[i] > max_num) {
                                max_num = diag[i];
                                max_num_index = index;
                            }
                            index++;
                        }
                        //Now the max_num_index is the pattern.
                        //Set "pattern" to "1" for the cells in this pattern.
                        for (int i = 1; i < 26; i++) {
                            if (max_num_index < 6) { // Row
                                if (i%5 == max_num_index%5) {
                                    jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
                                }
                                else jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 0);
                            }
                            else if (max_num_index > 5 && max_num_index < 11) { // Column
                                if ((((i-1)/5)+1) == (max_num_index-5)) {
                                    jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
                                }
                                else jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 0);
                            }
                            else if (max_num_index == 11) { // Diagonal 1
                                if ((i-1)%6 == 0) {
                                    jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
                                }
                                else jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 0);
                            }
                            else if (max_num_index == 12) { // Diagonal 2
                                if ((i-1)%4 == 0 && i != 1 && i !=25) {
                                    jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
                                }
                                else jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 0);
                            }
                        }
                    }

                    int totalSquaresInPattern = 0;
                    int ballsCalledInPattern = 0;
                    for (int i = 1; i < 26; i++) {
                        int pattern = jsonCardCells.getJSONObject(Integer.toString(i)).getInt("pattern");
                        if (pattern > 0) {
                            totalSquaresInPattern += 1;
                            if ((i == MIDDLE_SQUARE_CELL_NUMBER) || (daubValue.getInt(Integer.toString(i)) == DaubType.FREE_SQUARE) || (jsonBallsCalled.getInt(Integer.toString(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("value"))) > 0)) {
                                ballsCalledInPattern += 1;
                            }
                        }
                    }
                    retcode = totalSquaresInPattern - ballsCalledInPattern;
                    if (retcode < 0) retcode = 0;
                }
                else {
                    retcode = -1;
                }
            }
            catch (JSONException e) {
                LLLog.e("LBLiveGameScreen", e);
                retcode = -1;
            }
            catch (Exception e) {
                LLLog.e("LBLiveGameScreen", e);
                retcode = -1;
            }
            return retcode;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Local variables
            int i;
            // The current card's totals from autoDaub are the starting point, so one animation
            // covers every card.
            xp_earned = params[0];
            coins_earned = params[1];
            int records;
            int incrementPowerup = 0;

            int numberAway;

            // Tracks the daub value of a cell and the XP/coins earned (if any)
            // for that cell
            int daubValue;
            int priorDaubValue;
            JSONObject priorBonusValue;
            int bonusValue;

            // Make sure no other thread can modify the live game while locked!
            m_lock.lock();

            try {
                if (userInfo != null) {
                    JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
                    JSONArray jsonCards = jsonGame.getJSONArray("card_info");
                    JSONObject jsonCard;

                    records = jsonCards.length();
                    int gameType = Integer.parseInt(m_gameType);
                    int daubXp = jsonGame.getInt("daub_xp");

                    // XP/coins are only granted while the game is not over.
                    if (!jsonGame.has("game_result") || !jsonGame.getJSONObject("game_result").has("game_over")) {
                        int currentCard = userInfo.getInt("current_card_number", 0);
                        JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
                        JSONObject jsonBallsCalled = jsonGame.getJSONObject("balls_called");
                        // This for() is going to be executed for each card
                        for (int cardNumber = 0; cardNumber < records; cardNumber++) {
                            // The current card is skipped below, since autoDaub has already
                            // handled it under the same lock.
                            jsonCard = jsonCards.getJSONObject(cardNumber);

                            // Only handle the cards that are not the presently
                            // viewed card...
                            if (cardNumber != currentCard) {
                                int card_id = jsonCard.getInt("card_id");
                                // Every card must have an entry from handleDaubs; a missing one
                                // throws and ends the whole pass.
                                JSONObject tempJSON = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(card_id));
                                JSONObject tempBonus = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info").getJSONObject(Integer.toString(card_id));
                                if (autodaub) {
                                    for (i = 1; i < 26; i++) {
                                        // Ignore the free square... it's always daubed...
                                        if (i != MIDDLE_SQUARE_CELL_NUMBER) {
                                            daubValue = -1;
                                            priorDaubValue = tempJSON.getInt(Integer.toString(i));
                                            // Skip squares whose daub value is 4
                                            if (priorDaubValue != DaubType.FREE_SQUARE) {
                                                priorBonusValue = tempBonus.getJSONObject(Integer.toString(i));
                                                int cellValue = jsonCard.getJSONObject("card_cells").getJSONObject(Integer.toString(i)).getInt("value");
                                                // Do the daub logic here...
                                                // check balls_called to see if the value is there...
                                                String bonusType = priorBonusValue.getString("bonus_type");
                                                // Only called numbers are handled here; auto mode
                                                // never toggles uncalled cells.
                                                if (jsonBallsCalled.getInt(Integer.toString(cellValue)) > 0) {
                                                    // set it to daubed...
                                                    if (priorDaubValue == DaubType.UNDAUBED_UNCOLLECTED) {    // when not daubed
                                                        // The same rules as daub in auto mode: an
                                                        // uncollected cell, marked or not, is collected for
                                                        // daub_xp plus any bonus, and a collected cell only
                                                        // gets marked.
                                                        daubValue = DaubType.DAUBED_COLLECTED;
                                                        xp_earned += daubXp;
                                                        if (gameType != 1) {
                                                            // Game type 1 has no powerup meter.
                                                            incrementPowerup++;
                                                        }
                                                        // In case there are
                                                        // bonuses, add the XPs/coins...
                                                        if (!bonusType.equals("no_bonus")) {
                                                            bonusValue = priorBonusValue.getInt("bonus_value");
                                                            if (bonusType.equals("xp_square")) {
                                                                xp_earned += bonusValue;
                                                            }
                                                            else if (bonusType.equals("coin_square")) {
                                                                coins_earned += bonusValue;
                                                            }
                                                        }
                                                    }
                                                    else if (priorDaubValue == DaubType.UNDAUBED_COLLECTED) {
                                                        daubValue = DaubType.DAUBED_COLLECTED;
                                                    }
                                                    else if (priorDaubValue == DaubType.DAUBED_UNCOLLECTED) {
                                                        daubValue = DaubType.DAUBED_COLLECTED;
                                                        xp_earned += daubXp;
                                                        if (gameType != 1) {
                                                            incrementPowerup++;
                                                        }

                                                        // In case there are
                                                        // bonuses, add the XPs/coins...
                                                        if (!bonusType.equals("no_bonus")) {
                                                            bonusValue = priorBonusValue.getInt("bonus_value");
                                                            if (bonusType.equals("xp_square")) {
                                                                xp_earned += bonusValue;
                                                            }
                                                            else if (bonusType.equals("coin_square")) {
                                                                coins_earned += bonusValue;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (daubValue >= 0) {
                                                    daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(card_id)).put(Integer.toString(i), daubValue);
                                                }
                                            }
                                        }
                                    }
                                }
                                // At this point this card's daubInfo is up to date
                                // and can be used to compute how far away from
                                // bingo we are!
                                JSONObject cardDaubInfo = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(card_id));
                                numberAway = updateHowFarAwayFromBingo(autodaub, jsonGame, jsonBallsCalled, cardNumber, cardDaubInfo);
                                // -1 from an unbought card or an error is shown as 25.
                                if (numberAway < 0) numberAway = 25;
                                jsonGame.getJSONArray("card_info").getJSONObject(cardNumber).put("number_away", numberAway);
                            }
                        }
                        if (userInfoEditor != null) {
                            userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
                            userInfoEditor.commit();
                        }
                        if (jsonGame != null && jsonGame.length() > 0)
                            UserInfo.getSharedInstance().setLiveGame(jsonGame);
                        // During a cool-down the new daubs do not count toward the meter.
                        if (!powerupCoolingDown) {
                            incrementPowerupMeterLogic(jsonGame, incrementPowerup);
                        }
                        // The totals are kept for onPostExecute's animation.
                        this.daubData(xp_earned, coins_earned);
                    }
                }
            }
            catch (JSONException e) {
                LLLog.e("LBLiveGameScreen", e);
                return null;
            }
            catch (Exception e) {
                LLLog.e("LBLiveGameScreen", e);
                return null;
            }
            finally {
                m_lock.unlock();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Local variables
            JSONObject jsonGame;
            TextView textView;              // Generic object for displaying various text on the screen
            LinearLayout more_cards_l_l = (LinearLayout) findViewById(R.id.game_screen_more_cards_linear_layout);
            RelativeLayout individual_card_layout = null;
            TextView away_view;
            int i;
            int len;
            Integer xp_earned;              // XP earned -- required for animation

            // The meter is redrawn from the saved count unless a cool-down is running.
            if (!powerupCoolingDown) {
                incrementPowerupMeterUI();
            }

            if (userInfo != null) {
                // Make sure no other thread can modify the live game while locked!
                m_lock.lock();
                try {
                    jsonGame = UserInfo.getSharedInstance().getLiveGame();
                }
                finally {
                    m_lock.unlock();
                }
                try {
                    len = jsonGame.getJSONArray("card_info").length();
                    for (i = 0; i < len; i++) {
                        individual_card_layout = (RelativeLayout) more_cards_l_l.getChildAt(i);
                        // The current card's small card was already drawn by autoDaub.
                        if (i != userInfo.getInt("current_card_number", 0)) {
                            // First check to see if the card has been bingoed
                            //.. if so we will display a bingo splash over top this card
                            if (jsonGame.getJSONArray("card_info").getJSONObject(i).getBoolean("bingo_already_verified")) {
                                individual_card_layout.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.VISIBLE);
                                textView = ((TextView)individual_card_layout.findViewById(R.id.live_game_screen_card_number));
                                textView.setText(Integer.toString(i + 1));
                            }
                            else if (jsonGame.getJSONArray("card_info").getJSONObject(i).has("number_away")) {
                                textView = ((TextView)individual_card_layout.findViewById(R.id.live_game_screen_card_number));
                                textView.setText(Integer.toString(i + 1));
                                away_view = ((TextView)individual_card_layout.findViewById(R.id.live_game_screen_individual_card_away_value));
                                away_view.setText(Integer.toString(jsonGame.getJSONArray("card_info").getJSONObject(i).getInt("number_away")));
                                individual_card_layout.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.GONE);
                            }
                            else {
                                textView = ((TextView)individual_card_layout.findViewById(R.id.live_game_screen_card_number));
                                textView.setText(Integer.toString(i+1));
                                away_view = ((TextView)individual_card_layout.findViewById(R.id.live_game_screen_individual_card_away_value));
                                away_view.setText("5");
                                individual_card_layout.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.GONE);
                            }
                        }
                    }

                    xp_earned = getXpEarned();
                    // The animation shows the combined XP and coins of every card in this pass.
                    if (xp_earned != null && xp_earned > 0) {
                        performXPAnimation(getXpEarned(), getCoinsEarned());
                    }
                }
                catch (JSONException e) {
                    LLLog.e("LBLiveGameScreen", e);
                }
                catch (Exception e) {
                    LLLog.e("LBLiveGameScreen", e);
                }
            }
            currentlyRunning = false;
        }
    }

    private class FacebookGraphTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Posts a get-bingos action for the room page, then reads the user's score and posts 1 if
         * none exists, or the old score plus one, so 4 becomes 5.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            LLLog.d("LBLiveGameScreen", "FacebookGraphTask:doInBackground");
            String bingoUrl = "me/" + Consts.getFacebookNameSpace() + ":get?bingos=" + Consts.getLiveRoomWebpage(params[0]);
            try {
                String resultString = FacebookHelper.getSharedFacebook().request(bingoUrl, new Bundle(), "POST");
                LLLog.d("LBLiveGameScreen", "resultString = " + resultString);

                JSONObject json = null;
                long fbId = UserInfo.getSharedInstance().getFacebookIdId();
                String scoreUrl = fbId + "/scores";
                String readScore = FacebookHelper.getSharedFacebook().request(scoreUrl);
                LLLog.d("LBLiveGameScreen", "readScore = " + readScore);

                if (readScore != null) {
                    json = new JSONObject(readScore);
                }

                if (json.has("data")) {
                    // check for empty
                    if (json.getJSONArray("data").length() == 0) {

                        // post new score
                        Bundle bundle = new Bundle();
                        bundle.putString("score", "1");
                        String postNewScore = FacebookHelper.getSharedFacebook().request(scoreUrl, bundle, "POST");
                        LLLog.d("LBLiveGameScreen", "postNewScore = " + postNewScore);

                    }
                    else {
                        // update the score
                        int score = json.getJSONArray("data").getJSONObject(0).getInt("score");
                        score++;

                        Bundle bundle = new Bundle();
                        bundle.putString("score", Integer.toString(score));
                        String postUpdateScore = FacebookHelper.getSharedFacebook().request(scoreUrl, bundle, "POST");
                        LLLog.d("LBLiveGameScreen", "postUpdateScore = " + postUpdateScore);
                    }
                }
            }
            catch (Exception e) {
                LLLog.e("LBLiveGameScreen", e);
            }
            return null;
        }
    }

    private class WatchVideoRewardTask extends LBApiTask
    {
        /**
         * Reports a watched video; a success data type refreshes the wallet display.
         */
        public WatchVideoRewardTask(int videoWatched) {
            super(LBLiveGameScreen.this, "user/video_incentive/insufficient_coins", Consts.getUserMgmtUrl(), Consts.getUmAccessKey());
            m_apiRequest.setParameter("video_watched", videoWatched);
        }

        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            try {
                if (LBLiveGameScreen.this.m_destroyed)
                    return;

                super.processSuccessOnMainThread(json);

                final String data_type = json.getString("data_type");
                if (data_type.equals("success")) {
                    LBLiveGameScreen.this.updateAccountInfo();
                }
                else {
                    LBLiveGameScreen.this.isLoading = false;
                }
            }
            catch (JSONException e)
            {
                LLLog.e("LBLiveGameScreen", e);
                LBLiveGameScreen.this.isLoading = false;
            }
        }

        @Override
        protected void processErrorOnMainThread(JSONObject errorJSON) {
            if (LBLiveGameScreen.this.m_destroyed)
                return;

            super.processErrorOnMainThread(errorJSON);
            LBLiveGameScreen.this.isLoading = false;
        }
    }

    private class LiveBingoTask extends LBLiveGameScreenTask {
        
        /**
         * The server checks the card's daubs itself. Automatic toasts are off because each result
         * type below toasts or shows its own message.
         */
        public LiveBingoTask(int prizeMultiplier, int cardId, int gameId, JSONObject cardDaubs) throws JSONException {
            super(LBLiveGameScreen.this, "game/live/bingo");
            LLLog.d("LBLiveGameScreen", "LiveBingoTask");
            
            m_apiRequest.setParameter("prize_multiplier", prizeMultiplier);
            m_apiRequest.setParameter("card_id", cardId);
            m_apiRequest.setParameter("game_id", gameId);
            m_apiRequest.setParameter("daub_info", cardDaubs);
            
            // Turn off automatic toast messaging. Custom success handling.
            m_toastMessageAutomatically = false;
            m_showProgressDialog = false;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Set after the base onPreExecute, and cleared in onPostExecute whatever the result.
            LBLiveGameScreen.this.waitingForBingo = true;
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            
            LBLiveGameScreen.this.waitingForBingo = false;
        }
        
        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            
            if (LBLiveGameScreen.this.m_destroyed == true) {
                return;
            }
            
            super.processSuccessOnMainThread(json);
            
            String dataType = json.optString("data_type");
            
            try {
                
                // The server's data_type picks the outcome; only bingo_verified changes stored
                // state.
                if ( dataType.equals("bingo_already_verified") == true ) {
                    
                    LLLog.d("LBLiveGameScreen", "bingo already verified");
                    
                    if (!json.getString("message").equals("")) {
                        toast(json.getString("message"));
                    }
                    
                }
                else if ( dataType.equals("bingo_verified") == true ) {
                    
                    // The verified game replaces the shared one under the lock, so the card now
                    // reports bingo_already_verified.
                    JSONObject liveGame = json.getJSONObject("data");
                    
                    m_lock.lock();
                    try {
                        UserInfo.getSharedInstance().setLiveGame(liveGame);
                        
                        LLLog.d("LBLiveGameScreen", "bingo verified");
                        
                        boolean facebookPostToWall = (Dashboard.getSharedInstance().getInt("facebook_post_to_wall", 0) == 1);
                        if (facebookPostToWall == true && FacebookHelper.getSharedFacebook().isSessionValid() == true) {
                            new FacebookGraphTask().execute(Integer.parseInt(m_gameType));
                        }
                        // Redraws the current card, which now shows its bingo overlay.
                        updateGameScreen(userInfo.getInt("current_card_number", 0), false);
                        
                        if (!json.getString("message").equals("")) {
                            
                            Intent intent = new Intent(LBLiveGameScreen.this, LBLiveGamePopup.class);
                            intent.putExtra("message", json.getString("message"));
                            intent.putExtra("coins_won", json.getInt("prize_value"));
                            
                            LBLiveGameScreen.this.startActivityForResult(intent, SUCCESSFUL_BINGO_ACTIVITY_ID);
                            
                            LBLiveGameScreen.this.findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.GONE);
                            LBLiveGameScreen.this.findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.VISIBLE);
                            
                            JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
                            JSONObject bonusCards = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info");
                            
                            JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
                            JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
                            
                            // prize_value is stored on the card's bonus entry for GameOverTask to
                            // total, so with 2x payout active a 500 prize is stored as 1000. This
                            // happens only when the server sent a message.
                            int payout = json.getInt("prize_value");
                            
                            if (powerupInfo.has("payout_multiplier") && powerupInfo.getInt("payout_multiplier") > 1) {
                                int prizeMultiplier = powerupInfo.getInt("payout_multiplier");
                                payout *= prizeMultiplier;
                            }
                            
                            bonusCards.getJSONObject(json.getString("card_id")).put("prize_value", payout);
                            
                            userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
                            userInfoEditor.commit();
                            
                        }
                    } finally {
                        m_lock.unlock();
                    }
                    
                    playSound(bingoSuccessSound);
                    
                }
                else if ( dataType.equals("invalid_bingo_not_a_bingo") == true ) {
                    
                    LLLog.d("LBLiveGameScreen", "invalid bingo, not a bingo");
                    
                    if (!json.getString("message").equals("")) {
                        toast(json.getString("message"));
                    }
                    
                    playSound(failSound);
                    
                }
                else if ( dataType.equals("invalid_bingo_game_over") == true ) {
                    
                    LLLog.d("LBLiveGameScreen", "invalid bingo, game already over");
                    
                    if (!json.getString("message").equals("")) {
                        toast(json.getString("message"));
                    }
                    
                    playSound(failSound);
                    
                }
                else if ( dataType.equals("invalid_bingo_game_not_started") == true ) {
                    
                    LLLog.d("LBLiveGameScreen", "invalid bingo, not started");
                    
                    if (!json.getString("message").equals("")) {
                        toast(json.getString("message"));
                    }
                    
                    playSound(failSound);
                    
                }
                
            }
            catch (Exception e) {
                LLLog.e("LBLiveGameScreen", e);
            }
            
        }
        
    }
    
    private class LabSingleGameAutodaubTask extends LBLiveGameScreenTask {
        
        /**
         * game_id is read under the lock when the task is built.
         */
        public LabSingleGameAutodaubTask() {
            super(LBLiveGameScreen.this, "game/live/buyautodaub");
            m_lock.lock();
            int gameId;
            try {
                gameId = UserInfo.getSharedInstance().getLiveGame().optInt("game_id");
            } finally {
                m_lock.unlock();
            }
            m_apiRequest.setParameter("game_id", gameId);
            m_showProgressDialog = false;
        }
        
        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            if (LBLiveGameScreen.this.m_destroyed == true) {
                return;
            }
            
            LLLog.d("LBLiveGameScreen", "LabSingleGameAutodaubTask.processSuccessfulJSON");
            
            try {
                
                String dataType = json.optString("data_type");
                // Once bought, the auto-daub button is pressed on the user's behalf. It now finds
                // the single option and toggles it from the checkbox state.
                if ("live_single_auto_daub_bought".equals(dataType)) {
                    
                    updateAccountInfo();
                    LBLiveGameScreen.this.m_hasSingleAutoDaub = true;
                    autoDaubClickHandler(findViewById(R.id.live_game_screen_auto_daub_button));
                    
                } else if ("live_single_auto_daub_no_cards".equals(dataType)) {
                    
                    if (!json.getString("message").equals("")) {
                        toast(json.getString("message"));
                    }
                    
                } else if ("live_single_auto_daub_has_everlasting".equals(dataType)) {
                    
                    if (!json.getString("message").equals("")) {
                        toast(json.getString("message"));
                    }
                    
                } else if ("live_single_auto_daub_already_bought".equals(dataType)) {
                    
                    if (!json.getString("message").equals("")) {
                        toast(json.getString("message"));
                    }
                    
                } else if ("cant_buy_single_auto_daub_not_enough_coins".equals(dataType)) {
                    
                    // m_silent is set before the base handler, which runs at the end of this
                    // method.
                    m_silent = true;
                    try {
                        String header = getString(R.string.game_get_more_luckycoins_header);
                        String msg;
                        String kontagentType;
                        boolean useAltPopup = false;
                        
                        // Math.random() times 100 falls into one of five 20-point bands. For
                        // example 72.3 picks the first alternative message with type sorry.
                        double num = Math.random() * 100.0;
                        if (num >= 80.0) {
                            // 20% chance default msg
                            msg = json.getString("message");
                            kontagentType = "default";
                        } else if (num >= 60.0) {
                            // 20% chance new msg 1
                            msg = getString(R.string.kontagent_out_of_coins_body_1);
                            kontagentType = "sorry";
                        } else if (num >= 40.0) {
                            // 20% chance new msg 2
                            msg = getString(R.string.kontagent_out_of_coins_body_2);
                            kontagentType = "oh_no";
                        } else if (num >= 20.0) {
                            // 20% chance alt_popup msg 1
                            msg = getString(R.string.kontagent_out_of_coins_body_3);
                            header = getString(R.string.kontagent_out_of_coins_header_3);
                            kontagentType = "woman";
                            useAltPopup = true;
                        } else {
                            // 20% chance alt_popup msg 2
                            msg = getString(R.string.kontagent_out_of_coins_body_4);
                            header = getString(R.string.kontagent_out_of_coins_header_4);
                            kontagentType = "gun_dog";
                            useAltPopup = true;
                        }
                        
                        Intent intent;
                        if (useAltPopup) {
                            intent = new Intent(LBLiveGameScreen.this, LBConfirmAltPopup.class);
                        } else {
                            intent = new Intent(LBLiveGameScreen.this, LBConfirmPopup.class);
                        }
                        
                        intent.putExtra("kontagent_type", kontagentType);
                        intent.putExtra("header", header);
                        intent.putExtra("message", msg);
                        intent.putExtra("ok_label", getString(R.string.game_screen_get_coins_label));
                        startActivityForResult(intent, BUY_COINS_ACTIVITY_ID);
                        
                        playSound(failSound);
                        
                    } catch (JSONException e) {
                        LLLog.e("LBLiveGameScreen", e);
                    }
                    
                }
                
            } catch (JSONException e) {
                LLLog.e("LBLiveGameScreen", e);
            }
            
            // The base handling runs last here, after the branches above.
            super.processSuccessOnMainThread(json);
        }
    }
    
    private class BuyCardTask extends LBLiveGameScreenTask {
        
        /**
         * num_cards is read from UserInfo, which buyCardClickHandler sets to 1 for a first
         * purchase.
         */
        public BuyCardTask() {
            super(LBLiveGameScreen.this, "game/live/cards/buy");
            
            m_lock.lock();
            int gameId;
            try {
                gameId = UserInfo.getSharedInstance().getLiveGame().optInt("game_id");
            } finally {
                m_lock.unlock();
            }
            
            m_apiRequest.setParameter("game_id", gameId);
            m_apiRequest.setParameter("num_cards", UserInfo.getSharedInstance().getNumberOfCardsBought());
            
            m_showProgressDialog = false;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            if (LBLiveGameScreen.this.m_destroyed == true) {
                return;
            }
            
            findViewById(R.id.game_screen_spinner).setVisibility(View.INVISIBLE);
            
            String dataType = json.optString("data_type");
            // The other failure types are only logged.
            if ( dataType.equals("cant_buy_card_live_game_is_over") == true ) {
                
                LLLog.d("LBLiveGameScreen", "cant buy card game is over");
                
            }
            else if ( dataType.equals("cant_buy_card_user_not_in_live_game") == true ) {
                
                LLLog.d("LBLiveGameScreen", "cant buy card, user not in live game");
                
            }
            else if ( dataType.equals("cant_buy_card_not_enough_coins") == true ) {
                
                LLLog.d("LBLiveGameScreen", "cant buy card, not enough coins");
                
                m_silent = true;
                try {
                    
                    //start alt-popup stuff
                    String header = getString(R.string.game_get_more_luckycoins_header);
                    String msg;
                    String kontagentType;
                    
                    boolean useAltPopup = false;
                    
                    double num = Math.random() * 100.0;
                    if (num >= 80.0) {
                        // 20% chance default msg
                        msg = json.getString("message");
                        kontagentType = "default";
                    } else if (num >= 60.0) {
                        // 20% chance new msg 1
                        msg = getString(R.string.kontagent_out_of_coins_body_1);
                        kontagentType = "sorry";
                    } else if (num >= 40.0) {
                        // 20% chance new msg 2
                        msg = getString(R.string.kontagent_out_of_coins_body_2);
                        kontagentType = "oh_no";
                    } else if (num >= 20.0) {
                        // 20% chance alt_popup msg 1
                        msg = getString(R.string.kontagent_out_of_coins_body_3);
                        header = getString(R.string.kontagent_out_of_coins_header_3);
                        kontagentType = "woman";
                        useAltPopup = true;
                    } else {
                        // 20% chance alt_popup msg 2
                        msg = getString(R.string.kontagent_out_of_coins_body_4);
                        header = getString(R.string.kontagent_out_of_coins_header_4);
                        kontagentType = "gun_dog";
                        useAltPopup = true;
                    }
                    
                    Intent intent;
                    if (useAltPopup) {                        
                        intent = new Intent(LBLiveGameScreen.this, LBConfirmAltPopup.class);
                    } else {
                        intent = new Intent(LBLiveGameScreen.this, LBConfirmPopup.class);
                    }
                    
                    intent.putExtra("kontagent_type", kontagentType);
                    intent.putExtra("header", header);
                    intent.putExtra("message", msg);
                    intent.putExtra("ok_label", getString(R.string.game_screen_get_coins_label));
                    startActivityForResult(intent, BUY_COINS_ACTIVITY_ID);
                    
                    playSound(failSound);
                    
                } catch (JSONException e) {
                    LLLog.e("LBLiveGameScreen", e);
                }
                
            }
            else if ( dataType.equals("live_card_bought") == true ) {
                
                LLLog.d("LBLiveGameScreen", "live card bought");
                
                // Later purchases in this game go through the buy-more popup.
                userInfoEditor.putBoolean("already_bought_one_card", true);
                RelativeLayout rl = (RelativeLayout)findViewById(R.id.live_game_get_more_cards_button);
                // Stops the throbbing that invited a purchase when no card was owned.
                rl.clearAnimation();
                
                JSONObject liveGame;
                try {
                    liveGame = json.getJSONObject("data");
                    m_lock.lock();
                    try {
                        UserInfo.getSharedInstance().setLiveGame(liveGame);
                    } finally {
                        m_lock.unlock();
                    }
                } catch (JSONException e) {
                    LLLog.e("LBLiveGameScreen", e);
                }
                // Commits the purchase flag whether or not the new game data could be read.
                userInfoEditor.commit();
                
                // Show the first card
                updateGameScreen(0, false);
                
            }
            
            super.processSuccessOnMainThread(json);
        }
        
    }
    
    // Task that buys the everlasting auto-daub for live games
    private class LabAutodaubTask extends LBLiveGameScreenTask {
        
        /**
         * Automatic toasts are off; each outcome below handles its own message.
         */
        public LabAutodaubTask() {
            super(LBLiveGameScreen.this, "user/settings/labautodaub");
            
            m_toastMessageAutomatically = false;
            m_showProgressDialog = false;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            
            if (!LBLiveGameScreen.this.m_destroyed) {
                findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
            }
        }
        
        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            if (LBLiveGameScreen.this.m_destroyed == true) {
                return;
            }
            
            super.processSuccessOnMainThread(json);
            
            String dataType = json.optString("data_type");
            
            try {
                
                if ("labautodaub_bought".equals(dataType)) {
                    
                    findViewById(R.id.game_screen_spinner).setVisibility(View.GONE);
                    
                    LLLog.d("LBLiveGameScreen", "live game autodaub purchased");
                    
                    String userStatsString = json.getJSONObject("data").getJSONObject("user_stats").toString();
                    userInfoEditor.putString("user_stats", userStatsString);
                    
                    try {
                        JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
                        // Single auto-daub is switched off for this game type, leaving the
                        // everlasting option in charge.
                        daubInfo.getJSONObject(m_gameType).put("live_single_auto_daub_enabled", false);
                        
                        JSONObject userStats = json.getJSONObject("data").getJSONObject("user_stats");
                        
                        UserInfo.getSharedInstance().getSharedPrefsEditor().putString("user_stats", userStats.toString());
                        UserInfo.getSharedInstance().getSharedPrefsEditor().putString("live_game_daub_info", daubInfo.toString());
                        UserInfo.getSharedInstance().commitEditor();
                        
                    } catch (JSONException e) {
                        LLLog.e("LBLiveGameScreen", e);
                    }
                    
                    LBLiveGameScreen.this.m_hasEverlastingAutoDaub = true;
                    
                    Intent intent = new Intent(LBLiveGameScreen.this, LBContinuePopup.class);
                    intent.putExtra("header", getString(R.string.live_game_screen_autodaub_purchase_thankyou_header));
                    intent.putExtra("message", json.getString("message"));
                    intent.putExtra("ok_label", getString(R.string.live_game_screen_autodaub_purchase_thankyou_confirm_button));
                    
                    startActivityForResult(intent, PURCHASE_AUTODAUB_PURCHASE_THANKYOU_POPUP_ID);
                    
                } else if ("labautodaub_need_more_coins".equals(dataType)) {
                    
                    String header = getString(R.string.game_get_more_luckycoins_header);
                    String msg;
                    String kontagentType;
                    boolean useAltPopup = false;
                    
                    // The product id is kept in the static field so startShadowPurchase can offer
                    // that package.
                    m_productId = json.getJSONObject("data").getString("product_id");
                    
                    double num = Math.random() * 100.0;
                    if (num >= 80.0) {
                        // 20% chance default msg
                        msg = json.getString("message");
                        kontagentType = "default";
                    } else if (num >= 60.0) {
                        // 20% chance new msg 1
                        msg = getString(R.string.kontagent_out_of_coins_body_1);
                        kontagentType = "sorry";
                    } else if (num >= 40.0) {
                        // 20% chance new msg 2
                        msg = getString(R.string.kontagent_out_of_coins_body_2);
                        kontagentType = "oh_no";
                    } else if (num >= 20.0) {
                        // 20% chance alt_popup msg 1
                        msg = getString(R.string.kontagent_out_of_coins_body_3);
                        header = getString(R.string.kontagent_out_of_coins_header_3);
                        kontagentType = "woman";
                        useAltPopup = true;
                    } else {
                        // 20% chance alt_popup msg 2
                        msg = getString(R.string.kontagent_out_of_coins_body_4);
                        header = getString(R.string.kontagent_out_of_coins_header_4);
                        kontagentType = "gun_dog";
                        useAltPopup = true;
                    }
                    
                    Intent intent;
                    if (useAltPopup) {                        
                        intent = new Intent(LBLiveGameScreen.this, LBConfirmAltPopup.class);
                    } else {
                        intent = new Intent(LBLiveGameScreen.this, LBConfirmPopup.class);
                    }
                    
                    intent.putExtra("product_id", m_productId);
                    intent.putExtra("kontagent_type", kontagentType);
                    intent.putExtra("header", header);
                    intent.putExtra("message", msg);
                    intent.putExtra("ok_label", getString(R.string.game_screen_get_coins_label));
                    
                    startActivityForResult(intent, BUY_COINS_ACTIVITY_ID);
                    
                    playSound(failSound);
                    
                } else {
                    
                    findViewById(R.id.game_screen_spinner).setVisibility(View.GONE);
                    
                }
                
            } catch (JSONException e) {
                
                LLLog.e("LBLiveGameScreen", e);
                
                findViewById(R.id.game_screen_spinner).setVisibility(View.GONE);
                
            }
            
        }
    }
    
    /**
     * Base for this screen's API tasks. Toasts go through the activity. Without a progress dialog,
     * an inline spinner and isLoading mark the request.
     * a version of LBApiTask that handles toasts
     */
    private class LBLiveGameScreenTask extends LBApiTask {
        
        public LBLiveGameScreenTask(Context context, String method) {
            super(context, method);
        }
        
        /**
         * Sends the base task's toasts through this screen's custom layout.
         */
        @Override
        protected void toast(String msg) {
            LBLiveGameScreen.this.toast(msg);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // this handles enabling a spinner if a dialog is not specified for
            // a particular task.
            if (!m_showProgressDialog) {
                isLoading = true;
                View spinner = findViewById(R.id.game_screen_spinner);
                if (spinner != null) {
                    spinner.setVisibility(View.VISIBLE);
                }
            }
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            
            // this handles disabling a spinner if a dialog is not specified for
            // a particular task.
            // Mirrors onPreExecute, so isLoading is cleared only by tasks that set it.
            if (!m_showProgressDialog) {
                isLoading = false;
                View spinner = findViewById(R.id.game_screen_spinner);
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                }
            }
        }
        
    }

	/**
	 * private class to handle the server call that gets the live game over results
	 */
	private class GameOverTask extends LBLiveGameScreenTask {
		/**
		 * Totals the game from stored state before the request. Every collected cell, marked or
		 * not, counts as one daub, collected xp and coin squares add their values, FREE_SQUARE
		 * cells add nothing, and each card's prize_value is summed. Example: 12 collected cells at
		 * daub_xp 5, one collected xp square worth 25 and one extra_xp_earned at xp_square_value
		 * 25 give 110 XP, or 220 under 2x XP.
		 */
		public GameOverTask() throws JSONException {
			super(LBLiveGameScreen.this, "game/live/gameover");
			
			m_toastMessageAutomatically = false;
			m_showProgressDialog = false;
			
			// grab the game state data and total up how much game play there was:
			m_lock.lock();
			try {
				JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
				JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
				JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
				JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
				int xp_earned = 0;
				int xp_bonus_earned = 0;
				int coins_earned = 0; 
				int prize_earned = 0;
				int additional_xp_earned = 0;
				
				JSONObject jsonCards = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info");
				JSONObject bonusCards = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info");		
				JSONArray jsonCardIds = jsonCards.names();
				JSONArray bonusCardIds = bonusCards.names();
				// The two name lists are paired by position, so both objects must list card ids in
				// the same order, as handleDaubs builds them.
				for (int i = 0, len = jsonCardIds.length(); i < len; ++i) {
					for (int j = 1; j < 26; ++j) {
						int daubValue = jsonCards.getJSONObject(jsonCardIds.getString(i)).getInt(Integer.toString(j));
						JSONObject bonusInfo = bonusCards.getJSONObject(bonusCardIds.getString(i)).getJSONObject(Integer.toString(j));
						if ((daubValue == DaubType.UNDAUBED_COLLECTED) || (daubValue == DaubType.DAUBED_COLLECTED)) {
							++xp_earned;
							if (bonusInfo.getString("bonus_type").equals("xp_square")) {
								xp_bonus_earned = xp_bonus_earned + bonusInfo.getInt("bonus_value");
							} else if (bonusInfo.getString("bonus_type").equals("coin_square")) {
								coins_earned = coins_earned + bonusInfo.getInt("bonus_value");
							}
						}
					}
					prize_earned = prize_earned + bonusCards.getJSONObject(bonusCardIds.getString(i)).getInt("prize_value"); 
				}

				if (daubInfo.getJSONObject(m_gameType).has("extra_xp_earned")) {
					additional_xp_earned = daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
					additional_xp_earned = additional_xp_earned * jsonGame.getJSONObject("game_bonus_info").getInt("xp_square_value");
				}

				xp_earned = (xp_earned * jsonGame.getInt("daub_xp")) + xp_bonus_earned + additional_xp_earned;
				if (powerupInfo.has("xp_multiplier") && powerupInfo.getInt("xp_multiplier") > 1) {
					xp_earned = xp_earned * 2;
				}
				
				// The prize total is not doubled here, because LiveBingoTask already stored it
				// multiplied.
				if (powerupInfo.has("payout_multiplier") && powerupInfo.getInt("payout_multiplier") > 1) {
					coins_earned = coins_earned * 2;
				}
				
				m_apiRequest.setParameter("prize_earned", prize_earned);
				m_apiRequest.setParameter("coins_earned", coins_earned);
				m_apiRequest.setParameter("xp_earned", xp_earned);
				m_apiRequest.setParameter("ll_user_id", UserInfo.getSharedInstance().getUserId());
				m_apiRequest.setParameter("game_id", jsonGame.getInt("game_id"));
				m_apiRequest.setParameter("session_id", userInfo.getString("session_id", null));
			} finally {
				m_lock.unlock();
			}
		}
		
		private void killTimer() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		
		/**
		 * Raises the xp_delta flag that updateAccountInfo turns into an animation.
		 */
		private void processXpEarned(JSONObject data) {
			if (data == null) {
				return;
			}
			
			if (data.has("xp_earned") && data.optInt("xp_earned") > 0) {
				userInfoEditor.putInt("xp_delta", 1);
				userInfoEditor.commit();
			}
		}
		
		private void processLevelUp(JSONObject json) throws JSONException {
			if (json == null) {
				return;
			}
						
			// A non-empty levelup_msg marks a level-up. Levels 10, 25 and 50 log an action, level
			// 5 uploads a registration event, and the level-up popup opens.
			if (json.getJSONObject("data").has("levelup_msg") && json.getJSONObject("data").getString("levelup_msg").length() > 0) {
				
				// flag the level change:
				userInfoEditor.putInt("level_delta", 1);
				userInfoEditor.commit();
				
				// LOG TO SESSIONM HERE:
				if (m_sessionMEnabled) {
					JSONObject acct = json.optJSONObject("account_info");				
					if (acct != null && acct.getInt("level") == 10) {
						sm.logAction("reach_level_ten");
					} else if (acct != null && acct.getInt("level") == 25) {
						sm.logAction("reach_level_25");
					} else if (acct != null && acct.getInt("level") == 50) {
						sm.logAction("reach_level_50");
					}
				}		

				if (json.getJSONObject("account_info").getInt("level") == 5) {
					FiksuTrackingManager.uploadRegistrationEvent(LBLiveGameScreen.this, "");					
				}
				
				Intent intentLevelup = new Intent(LBLiveGameScreen.this, LBLevelupPopup.class);
				intentLevelup.putExtra("header", getString(R.string.levelup_header));
				intentLevelup.putExtra("message", json.getJSONObject("data").getString("levelup_msg"));
				intentLevelup.putExtra("ok_label", getString(R.string.levelup_accept_label));
				intentLevelup.putExtra("levelup_coin_bonus", json.getJSONObject("data").getString("levelup_coin_bonus"));
				startActivityForResult(intentLevelup, LEVELUP_POPUP_ID);
			}
		}
		
		/**
		 * Shows the results popup and covers the card with the game-over text.
		 */
		private void updateUiForGameIDidntWin(JSONObject json) throws JSONException {
			
			JSONObject data = json.getJSONObject("data");
			
			Intent intent = new Intent(LBLiveGameScreen.this, LBLiveGameOverPopup.class);
			intent.putExtra("header", data.getString("header_msg"));
			intent.putExtra("next_game", data.getString("next_game_msg"));
			intent.putExtra("xp_earned", data.getInt("xp_earned"));
			intent.putExtra("coins_earned", data.getInt("coins_earned"));
			intent.putExtra("winner_json", data.getJSONArray("winner_json").toString());
			intent.putExtra("game_type", Integer.parseInt(m_gameType)); 
			startActivityForResult(intent, GAME_OVER_ACTIVITY_ID);
			
			// ensure that we apply a dimmed overlay to the card
			// so they know the game is over.
			((TextView)findViewById(R.id.game_screen_bingo_card_overlay)).setText(getString(R.string.live_game_game_over_label));
			findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.VISIBLE);			
		}
		
		private void gameOverNoWinner(JSONObject json) throws JSONException {
			LLLog.d("LBLiveGameScreen", "live game over, no winner");

			updateUiForGameIDidntWin(json);
			
			JSONObject data = json.optJSONObject("data");
			processXpEarned(data);
			processLevelUp(json);
		}
		
		private void gameOverSomeoneElseWon(JSONObject json) throws JSONException {
			updateUiForGameIDidntWin(json);
			
			JSONObject data = json.optJSONObject("data");
			processXpEarned(data);
			processLevelUp(json);
		}
		
		private void gameOverYouWin(JSONObject json) throws JSONException {
			// LOG TO SESSIONM HERE:
			if (m_sessionMEnabled && Integer.parseInt(m_gameType) == 7) {	
				sm.logAction("win_bingo_hell");
			}

			JSONObject data = json.getJSONObject("data");
			
			Intent intent = new Intent(LBLiveGameScreen.this, LBLiveGameOverPopup.class);
			intent.putExtra("header", data.getString("header_msg"));
			intent.putExtra("next_game", data.getString("next_game_msg"));
			intent.putExtra("xp_earned", data.getInt("xp_earned"));
			intent.putExtra("coins_earned", data.getInt("coins_earned"));
			intent.putExtra("winner_json", data.getJSONArray("winner_json").toString());
			intent.putExtra("game_type", Integer.parseInt(m_gameType)); 
			startActivityForResult(intent, GAME_OVER_ACTIVITY_ID);
			
			// hide the "game over" overlay and instead show the bingo overlay			
			findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.GONE);							
			findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.VISIBLE);
			
			processXpEarned(data);
			processLevelUp(json);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (m_destroyed) {
				return;
			}
			
			super.processSuccessOnMainThread(json);
			
			try {
				
				killTimer();
				// Lets updateBallList start the next game's countdown.
				isTimerRunning = false;
				
				// TAPJOY
				if (!UserInfo.getSharedInstance().getCompletedTapjoyLab()) {
					// make the call to register when the user first completes the lab game
					TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
					UserInfo.getSharedInstance().setCompletedTapjoyLab(true);
				}
				
				// LOG TO SESSIONM HERE:
				if (m_sessionMEnabled) {
					UserInfo.getSharedInstance().setHasPlayedLabGame(true);
					int numOfLabGamesPlayed = UserInfo.getSharedInstance().getNumberOfLabGamesPlayed();
					boolean hasPlayedPsb = UserInfo.getSharedInstance().getHasPlayedPsbGame();
					boolean hasPlayedInstant = UserInfo.getSharedInstance().getHasPlayedInstantGame();
					
					// At 100 or more it logs and restarts from 0, otherwise it adds one. So 99
					// becomes 100, and the game after that logs and resets.
					if (numOfLabGamesPlayed >= 100) {
						sm.logAction("100_games_lab");
						UserInfo.getSharedInstance().setNumberOfLabGamesPlayed(0);
					}else{
						numOfLabGamesPlayed++;
						UserInfo.getSharedInstance().setNumberOfLabGamesPlayed(numOfLabGamesPlayed);
					}
					
					if(Integer.parseInt(m_gameType) == 11){
						sm.logAction("play_fluffys_booty");
					}
					if(hasPlayedPsb && hasPlayedInstant){
						sm.logAction("play_all_three_games");
					}
					LLLog.d("LBLiveGameScreen","SessionM - daily play of Live Action");
					sm.logAction("daily_play_lab");
				}
				
				// The next game's first card is again bought without the buy-more popup.
				userInfoEditor.putBoolean("already_bought_one_card", false);
				userInfoEditor.commit();
				String dataType = json.optString("data_type");
				if ("live_game_over_no_winner".equals(dataType)) {
					gameOverNoWinner(json);
				} else if ("live_game_over_with_winner".equals(dataType)) {
					gameOverSomeoneElseWon(json);
				} else if ("live_game_over_you_win".equals(dataType)) {
					gameOverYouWin(json);
				}
			} catch (JSONException e) {
				LLLog.e("LBLiveGameScreen", e);
			}
		}
	}
	
	/**
	 * CountDownTimer to handle rotating the display of the winning pattern
	 */
	private class RotatingPattern extends CountDownTimer {
		/**
		 * Steps through pattern_1 to pattern_12, one per tick, then wraps back to the first.
		 */
		private int count = 0;
		private final ImageView iv;

		public RotatingPattern(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
			iv = (ImageView)findViewById(R.id.lab_winning_pattern);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (count == 0) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_1));
				count = count + 1;
			} else if (count == 1) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_2));
				count = count + 1;
			} else if (count == 2) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_3));
				count = count + 1;
			} else if (count == 3) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_4));
				count = count + 1;
			} else if (count == 4) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_5));
				count = count + 1;
			} else if (count == 5) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_6));
				count = count + 1;
			} else if (count == 6) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_7));
				count = count + 1;
			}  else if (count == 7) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_8));
				count = count + 1;
			} else if (count == 8) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_9));
				count = count + 1;
			} else if (count == 9) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_10));
				count = count + 1;
			} else if (count == 10) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_11));
				count = count + 1;
			} else if (count == 11) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_12));
				count = 0;
			} else {
				count = 0;
			}
		}

		@Override
		public void onFinish() {

		}
	}
	
	/**
	 * Task to get the game snapshot
	 */
	private class GetLiveGameSnapshotTask extends LBLiveGameScreenTask {
		/**
		 * Requests the room's live game by game type; the response carries the cards, balls and
		 * account info.
		 */
		public GetLiveGameSnapshotTask() {
			super(LBLiveGameScreen.this, "game/live/cards");
			
			m_apiRequest.setParameter("game_type", m_gameType);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Game events are stashed again while this request is out.
			setLiveSnapshotAcquired(false);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (m_destroyed) {
				return;
			}
			
			super.processSuccessOnMainThread(json);
			
			try {
				// The data is stored first, so the redraw in the second call sees the new game.
				processJSONFromDoInBackground(m_apiRequest.getMethod(), json);
				processJSONFromOnPostExecute(m_apiRequest.getMethod(), json);
				
				// ensure we enable the autodaub if the user has it
									
				JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
				// After a live_game_info response, handleDaubs has created this type's entry
				// during the redraw. If it is missing, getJSONObject throws and everything below,
				// including the stash replay, is skipped.
				if (daubInfo.getJSONObject(m_gameType).optBoolean("live_single_auto_daub_bought")) {	
					m_hasSingleAutoDaub = true;
					
					if (daubInfo.getJSONObject(m_gameType).getBoolean("live_single_auto_daub_enabled")) {
						m_singleAutoDaubEnabled = true;
					} else {
						m_singleAutoDaubEnabled = false;
					}
				}
				else {
					m_hasSingleAutoDaub = false;
					m_singleAutoDaubEnabled = false;
				}
				
				((CheckBox)findViewById(R.id.live_game_screen_auto_daub_checkbox)).setChecked(m_everlastingAutoDaubEnabled || m_singleAutoDaubEnabled);
				
				// ensure we apply the shiny box effect to the get more cards button if the
				// user is out of cards...
								
				LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
				// Game type 1 never throbs; other types throb the buy button while no small card
				// exists.
				if (Integer.parseInt(m_gameType) != 1 && cardsLinearLayout.getChildCount() == 0) {
					Animation throbNextbutton = AnimationUtils.loadAnimation(LBLiveGameScreen.this, R.anim.throbbing_button);
					RelativeLayout buyCardsBtn = (RelativeLayout)findViewById(R.id.live_game_get_more_cards_button);
					buyCardsBtn.startAnimation(throbNextbutton);
					animatedViewList.add(buyCardsBtn);
				}
				
				// display the winning pattern so the user knows what to shoot for
				determinePattern(json.getJSONObject("data").getString("pattern_name"));
				
				// apply powerup images to the lab powerup area
				JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
				if (allPowerupInfo.has(m_gameType)) {
					JSONObject powerupInfo = allPowerupInfo.optJSONObject(m_gameType);
					if (powerupInfo.has("payout_multiplier") && powerupInfo.getInt("payout_multiplier") > 1) {
						((ImageView)findViewById(R.id.lab_double_coins_icon)).setImageDrawable(getResources().getDrawable(R.drawable.powerup_coins_enabled));
					}
					if (powerupInfo.has("xp_multiplier") && powerupInfo.getInt("xp_multiplier") > 1) {
						((ImageView)findViewById(R.id.lab_double_xp_icon)).setImageDrawable(getResources().getDrawable(R.drawable.powerup_xp_enabled));
					}
				}
				
				// now process any push events
				synchronized (m_pushEventStash) {
					// The flag and the replay share the stash monitor with onPushEvent, so no
					// event can slip in between them.
					setLiveSnapshotAcquired(true);
					processPushEventStash();
				}
				
			} catch (JSONException e) {
				LLLog.e("LBLiveGameScreen", e);
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			// The screen closes, because it cannot run without a snapshot.
			super.processErrorOnMainThread(errorJSON);
			
			// without the snapshot, close the screen
			finish();
		}
	}

	// set up intent extras names
	public class IntentExtras {
		/**
		 * The intent keys onCreate reads; callers starting this screen should use these names.
		 */
		public static final String GAME_NAME = "game_name";
		public static final String GAME_TYPE = "game_type";
		public static final String CARD_COST = "card_cost";
		
		public static final String BOUGHT_EVERLASTING_AUTODAUB = "bought_everlasting_autodaub";
		public static final String EVERLASTING_AUTODAUB_ENABLED = "everlasting_autodaub_enabled";
	}
	
	/**
	 * 
	 * Values used to determine the type/properties of a square on
	 * the bingo card
	 *
	 */
	private class DaubType {
		/*
		 * order from lowest - highest value.
		 */
		public static final int UNDAUBED_UNCOLLECTED = 0;
		/**
		 * These values are stored in preferences and sent to the server with a bingo claim, so
		 * changing them would misread saved state. Collected means the cell's XP has been granted,
		 * and FREE_SQUARE marks a powerup free spot.
		 */
		public static final int DAUBED_UNCOLLECTED = 1;
		public static final int UNDAUBED_COLLECTED = 2;
		public static final int DAUBED_COLLECTED = 3;
		public static final int FREE_SQUARE = 4;
	}
	
	/**
	 * 
	 * Used to keep track of timer that counts down
	 * until next ball call.
	 *
	 */
	private class LLCountDownTimer extends CountDownTimer
	{
		/**
		 * Fills the ball-call bar from 0 to 100 over the timer's length. With 9,000 ms total and
		 * 4,500 ms left it shows 50, and onFinish sets 100.
		 */
		private final long totalMillis;
		
	    public LLCountDownTimer(long millisInFuture, long countDownInterval)
	    {
	    	super(millisInFuture, countDownInterval);
	    	
	    	LLLog.d("LBLiveGameScreen", "creating new LLCountdownTimer");
	    	
	    	totalMillis = millisInFuture;
	    	
	    	// reset ProgressBar value
	    	ProgressBar ballCallProgressBar = (ProgressBar) findViewById(R.id.live_game_screen_progress_bar_til_next_ball_call);
	    	ballCallProgressBar.setProgress(0);
	    }

	    @Override
	    public void onTick(long millisUntilFinished)
	    {    	
	    	// update the progress bar
	    	ProgressBar ballCallProgressBar = (ProgressBar) findViewById(R.id.live_game_screen_progress_bar_til_next_ball_call);
	    	ballCallProgressBar.setProgress((int)(100.0 * (totalMillis - millisUntilFinished)/totalMillis));
	    }

	    @Override
	    public void onFinish()
	    {
	    	LLLog.d("LBLiveGameScreen", "LLCountDownTimer:onFinish");
	    	
	    	ProgressBar ballCallProgressBar = (ProgressBar) findViewById(R.id.live_game_screen_progress_bar_til_next_ball_call);
	    	ballCallProgressBar.setProgress(100);
	    }
	    
	}
}
