/*
 * Runs the bingo game screen: it reads the selected game's JSON from the default SharedPreferences
 * and draws the current ball, the 1–75 called-number grid, the pattern card, a strip of the
 * player's cards and the selected card, then lets the player daub cells, check in, claim a bingo,
 * buy cards and invite friends. Actions go out as JSON through two AsyncTask subclasses; their
 * background step writes the returned account and game data back to the same preferences, and
 * their post-execute step redraws the screen, opens popups with startActivityForResult and plays
 * sounds. Popup results come back through onActivityResult, routed by the request-code constants.
 * Coin, XP and level changes travel as delta flags in preferences that updateAccountInfo consumes
 * to play a sound and an animation once, and the isLoading flag keeps several handlers from
 * starting a second action while one is pending.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.sdk.HeyzapLib;
import com.localytics.android.LocalyticsSession;
import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.luckybingo.utils.LBBackgroundMusicService;
import com.obdenia.luckybingo.utils.ObdeNiaBackendHandler;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;
import com.obdenia.util.Dashboard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose whole layout is rebuilt by updateGameScreen, so any view found with findViewById
 * is only valid until the next rebuild; methods look views up again each time instead of caching
 * them.
 */
public class LBGameScreen extends Activity {

	/**
	 * Backend client used only from the tasks' doInBackground; sendToBackend takes a JSON string
	 * and a path and returns the response text, which the tasks treat as absent when null.
	 */
	private ObdeNiaBackendHandler llBackend;
	/**
	 * Holds all screen state: the key of the selected game, each game's JSON under that key,
	 * ACCOUNT_INFO, the delta flags, the tutorial step and CURRENT_CARD_NUMBER.
	 */
	private SharedPreferences userInfo;
	/**
	 * One editor shared by UI-thread code and the tasks' doInBackground; writes in this class are
	 * followed by commit, so a later userInfo read in onPostExecute sees what the background step
	 * stored.
	 */
	private SharedPreferences.Editor userInfoEditor;
	/**
	 * Busy flag: set before a backend call or popup, cleared in BackendHandler.onPostExecute or in
	 * onActivityResult; handlers that check it ignore taps while it is set.
	 */
	private boolean isLoading;
	/**
	 * Each sound player is created in onCreate and may be null if MediaPlayer.create fails; every
	 * play in this class first checks for null and for isPlaying, so a sound still playing is not
	 * restarted, and onDestroy releases all of them.
	 */
	private MediaPlayer daubSound;
	private MediaPlayer switchCardSound;
	private MediaPlayer checkinSuccessSound;
	private MediaPlayer failSound;
	private MediaPlayer bingoSuccessSound;
	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	private MediaPlayer fireworksSound;
	private MediaPlayer buttonClickSound;
	private MediaPlayer meowSound;
	private MediaPlayer earnXPSound;
	private MediaPlayer levelupSound;
	/**
	 * Debug logger named from the LL string plus this class name.
	 */
	private ObdeNiaLogger llLogger;
	/**
	 * Tasks add themselves in onPreExecute and remove themselves at the end of onPostExecute, so
	 * onDestroy can cancel any still running.
	 */
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	/**
	 * Views that had an animation started on them, collected so onDestroy can clear the
	 * animations; the same view can be added more than once.
	 */
	private ArrayList<View> animatedViewList;
	/**
	 * Cycles the three "any bingo" small cards; at most one runs because startAnimationTimer
	 * cancels the old one before starting a new one, and onStop and onDestroy cancel it.
	 */
	private CountDownTimer animationTimer;
	/**
	 * Set when the server verifies a bingo in this session so updateCard does not open its own
	 * bingo popup on top of the one BackendHandler opens; onActivityResult clears it when that
	 * popup returns.
	 */
	private boolean recentBingo = false;

	/**
	 * Analytics session, created in onCreate only when the shared Dashboard LOCALYTICS setting is
	 * 1; stays null otherwise, and every use checks for null.
	 */
	private LocalyticsSession localyticsSession;
	/**
	 * Loaded lazily on first use and then reused for every view they run on.
	 */
	Animation valueIncreaseAnimation;
	Animation valueDecreaseAnimation;
	Animation freeSpotAnimation;
	Animation earnXpAnimation;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult routes on them, and
	 * PAYMENT, PRIZES, GAME_OVER_WINNERS and LEVELUP have no branch of their own, so their results
	 * only clear isLoading.
	 */
	private static final int SUCCESSFUL_BINGO_ACTIVITY_ID = 87923;
	private static final int INVITE_FRIEND_ACTIVITY_ID = 87924;
	private static final int PAY_FOR_MISSED_DAYS_ACTIVTY_ID = 87925;
	private static final int PAYMENT_ACTIVITY_ID = 87926;
	private static final int CONTINUE_ACTIVITY_ID = 87927;
	private static final int BUY_COINS_FOR_CHECKIN_ACTIVITY_ID = 87928;
	private static final int FORCE_UPGRADE_POPUP_ID = 87929;
	private static final int PRIZES_POPUP_ID = 87930;
	private static final int GAME_OVER_WINNERS_POPUP_ID = 87931;
	private static final int LEVELUP_POPUP_ID = 87932;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup order matters: preferences, sounds and both lists must exist before
		// updateGameScreen, because updateAccountInfo inside it reads userInfo, may play credit or
		// XP sounds and adds views to animatedViewList.
		super.onCreate(savedInstanceState);
		llLogger = new ObdeNiaLogger(getString(R.string.LL) + getClass().getName());

		llLogger.debugLog("onCreate");
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();
		llBackend = new ObdeNiaBackendHandler(getString(R.string.LL));
		isLoading = false;
		// MediaPlayer.create returns null when the resource cannot be prepared, which is why every
		// later play checks for null.
		daubSound = MediaPlayer.create(getApplicationContext(), R.raw.daub);
		switchCardSound = MediaPlayer.create(getApplicationContext(), R.raw.switch_card);
		failSound = MediaPlayer.create(getApplicationContext(), R.raw.bingo_checkin_fail);
		checkinSuccessSound = MediaPlayer.create(getApplicationContext(), R.raw.checkin_success);
		bingoSuccessSound = MediaPlayer.create(getApplicationContext(), R.raw.bingo_success);
		creditAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.win_coins);
		debitAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.pay_coin);
		buttonClickSound = MediaPlayer.create(getApplicationContext(), R.raw.button_click);
		meowSound = MediaPlayer.create(getApplicationContext(), R.raw.simple_meow);
		fireworksSound = MediaPlayer.create(getApplicationContext(), R.raw.fireworks);
		earnXPSound = MediaPlayer.create(getApplicationContext(), R.raw.earnxp);
		levelupSound = MediaPlayer.create(getApplicationContext(), R.raw.levelup);
		handlerList = new ArrayList<AsyncTask<String,Integer,String>>();
		animatedViewList = new ArrayList<View>();
		// Draws card 0 first; the stored CURRENT_CARD_NUMBER is then overwritten with 0 by
		// updateCard.
		updateGameScreen(0);

		// Failures in the analytics library are caught and printed so they never stop the screen
		// from opening.
		if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1){
			try{
				localyticsSession = new LocalyticsSession(getApplicationContext(),getString(R.string.locallytics_key));
				localyticsSession.open();
				localyticsSession.tagScreen(getClass().getName());
				localyticsSession.upload();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	boolean mBound = false;
	/**
	 * Only tracks whether the background-music service is bound; the binder itself is not used.
	 */
	private final ServiceConnection mConnection = new ServiceConnection(){  

		public void onServiceConnected(ComponentName className, IBinder service) {  
			mBound = true;  
		}

		public void onServiceDisconnected(ComponentName arg0) {  
			mBound = false;  
		} 
	}; 

	@Override
	protected void onStart() {
		super.onStart();
		llLogger.debugLog("onStart");
		// Music is bound only when the mute preference is false; the mBound check avoids binding
		// twice before onServiceConnected has run.
		if(!userInfo.getBoolean(getString(R.string.MUTE_BACKGROUND_MUSIC), false)){
			if (!mBound && mConnection != null) {
				Intent intent = new Intent(this, LBBackgroundMusicService.class);
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
		try{
			// The selected-game preference holds a key, and the game JSON is stored under that
			// key; the "{}" fallback makes startAnimationTimer's PATTERN_NAME lookup throw, which
			// it catches, so no timer starts.
			JSONObject jsonGame = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}"));
			// Restarts the small-card cycle that onStop cancelled.
			startAnimationTimer(jsonGame);
		} catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		llLogger.debugLog("onStop");
		// Unbinding here pairs with the bind in onStart, so the music stops whenever the screen is
		// no longer visible.
		if (mBound && mConnection != null) {
			unbindService(mConnection);
			mBound = false;
		}

		if(animationTimer != null){
			animationTimer.cancel();
			animationTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		llLogger.debugLog("onResume");
		// Reopens the session that onPause closed.
		if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
			try{
				localyticsSession.open();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		llLogger.debugLog("onPause");
		if(localyticsSession != null){
			try{
				// The session is closed on every pause but uploaded only while the analytics
				// setting is still 1.
				localyticsSession.close();
				if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1){
					localyticsSession.upload();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Tears down in this order: pending tasks are cancelled, running animations cleared, the
		// music service unbound and the view tree's drawable callbacks detached.
		super.onDestroy();
		llLogger.debugLog("onDestroy");
		llLogger = null;
		llBackend = null;
		userInfo = null;
		userInfoEditor = null;

		if(daubSound != null){
			daubSound.release();
			daubSound = null;
		}
		if(failSound != null){
			failSound.release();
			failSound = null;
		}
		if(switchCardSound != null){
			switchCardSound.release();
			switchCardSound = null;
		}
		if(checkinSuccessSound != null){
			checkinSuccessSound.release();
			checkinSuccessSound = null;
		}
		if(bingoSuccessSound != null){
			bingoSuccessSound.release();
			bingoSuccessSound = null;
		}
		if(creditAccountSound != null){
			creditAccountSound.release();
			creditAccountSound = null;
		}
		if(debitAccountSound != null){
			debitAccountSound.release();
			debitAccountSound = null;
		}
		if(animationTimer != null){
			animationTimer.cancel();
			animationTimer = null;
		}
		if(buttonClickSound != null){
			buttonClickSound.release();
			buttonClickSound = null;
		}
		if(meowSound != null){
			meowSound.release();
			meowSound = null;
		}
		if(earnXPSound != null){
			earnXPSound.release();
			earnXPSound = null;
		}
		if(fireworksSound != null){
			fireworksSound.release();
			fireworksSound = null;
		}
		if(levelupSound != null){
			levelupSound.release();
			levelupSound = null;
		}

		// cancel(true) may interrupt a doInBackground in progress; a cancelled task skips
		// onPostExecute, so it never touches the views after destroy.
		if(handlerList != null){
			for(int i = 0; i < handlerList.size(); i++){
				if(handlerList.get(i) != null){
					handlerList.get(i).cancel(true);
				}
			}
			handlerList.clear();
			handlerList = null;
		}
		if(animatedViewList != null){
			for(int i = 0; i < animatedViewList.size(); i++){
				animatedViewList.get(i).clearAnimation();
			}
			animatedViewList.clear();
			animatedViewList = null;
		}
		// The free-spot animation is started without being added to animatedViewList, so it is
		// cleared separately here.
		ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
		if(freeSpot != null){
			freeSpot.clearAnimation();
		}

		// Normally onStop already unbound the service and cleared mBound, so this only acts if the
		// activity is destroyed while still bound.
		if (mBound && mConnection != null){
			unbindService(mConnection);
			mBound = false;
		}

		unbindDrawables(findViewById(R.id.game_screen_root_view));
		System.gc(); 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		llLogger.debugLog("onActivityResult: requestCode:" + requestCode + " resultCode: " + resultCode);		
		// The bingo popup's OK label is "go to lobby", so RESULT_OK closes this screen; cancel
		// ("back to game") keeps it and only hides the bingo background.
		if(requestCode == SUCCESSFUL_BINGO_ACTIVITY_ID){
			isLoading = false;
			findViewById(R.id.game_screen_successful_bingo_background).setVisibility(LinearLayout.GONE);
			if(resultCode == RESULT_OK){
				finish();
			}

			// A Heyzap check-in is posted only after a bingo verified during this session and only
			// when both the HEYZAP setting is 1 and the installed flag is true.
			if(recentBingo){
				if(userInfo.getInt(getString(R.string.HEYZAP), 0) == 1 && userInfo.getBoolean(getString(R.string.HEYZAP_ALREADY_INSTALLED), false)){
					try{
						HeyzapLib.checkin(getApplicationContext(), "YES! I just won a game playing LuckyBingo\u2122!");
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			// Cleared so that a later updateCard on the winning card opens the bingo popup again.
			recentBingo = false;
		} else if(requestCode == INVITE_FRIEND_ACTIVITY_ID){
			isLoading = false;
			if(resultCode == RESULT_OK){
				llLogger.debugLog("onActivityResult: " + requestCode);
				// The invite goes to the backend only when the popup returned an EMAIL extra; the
				// FRIEND_INVITED response redraws the screen.
				if(data.hasExtra(getString(R.string.EMAIL))){
					try {
						new BackendHandler().execute(new JSONObject()
								.put(getString(R.string.LL_USER_ID), userInfo.getInt(getString(R.string.LL_USER_ID), 0))
								.put(getString(R.string.EMAIL), data.getStringExtra(getString(R.string.EMAIL)))
								.put(getString(R.string.CURRENT_SESSION_ID), userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null)).toString(), getString(R.string.INVITE_FRIEND_PATH));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if(requestCode == PAY_FOR_MISSED_DAYS_ACTIVTY_ID){
			isLoading = false;
			if(resultCode == RESULT_OK){
				llLogger.debugLog("onActivityResult: " + requestCode);
				// Re-sends the check-in with PAY_WITH_COINS set to 1, so the server takes coins
				// for the missed days; the flag is set before the task starts so taps are ignored
				// until its onPostExecute clears it.
				isLoading = true;
				try {
					new BackendHandler().execute(new JSONObject()
							.put(getString(R.string.PAY_WITH_COINS), 1)
							.put(getString(R.string.LL_USER_ID), userInfo.getInt(getString(R.string.LL_USER_ID), 0))
							.put(getString(R.string.GAME_ID), userInfo.getString(getString(R.string.game_selected), null).split("_")[2])
							.put(getString(R.string.CURRENT_SESSION_ID), userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null)).toString(), getString(R.string.USER_CHECKIN_PATH));
				} catch (JSONException e){
					e.printStackTrace();
					isLoading = false;
				}
			}
		} else if(requestCode == CONTINUE_ACTIVITY_ID){
			llLogger.debugLog("onActivityResult: " + requestCode);
			// Continue leaves the game: the spinner is shown while the activity finishes; cancel
			// just unlocks the screen.
			if(resultCode == RESULT_OK){
				findViewById(R.id.game_screen_spinner).setVisibility(LinearLayout.VISIBLE);
				finish();
			} else{
				isLoading = false;
			}
		} else if(requestCode == BUY_COINS_FOR_CHECKIN_ACTIVITY_ID){
			// Agreeing to get coins chains into the account popup; its later result falls to the
			// last branch, which clears isLoading again.
			if(resultCode == RESULT_OK){
				Intent intent = new Intent(LBGameScreen.this, LBAccountPopup.class).putExtra("type", "no_carot");
				startActivityForResult(intent, PAYMENT_ACTIVITY_ID);
			}
			isLoading = false;
		} else if(requestCode == FORCE_UPGRADE_POPUP_ID){
			// Upgrade opens the market page for the UPGRADE_PACKAGE saved from the force-upgrade
			// response, falling back to this app's own package; refusing the upgrade closes the
			// screen.
			if(resultCode == RESULT_OK){
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + userInfo.getString(getString(R.string.UPGRADE_PACKAGE), getPackageName())));
				startActivity(marketIntent);
			} else{
				finish();
			}
		} else{
			isLoading = false;
		}
		// Runs after every popup so the header shows the ACCOUNT_INFO and plays any delta flags
		// stored while the popup was open.
		updateAccountInfo();
	}

	/**
	 * Shows a long toast built from the toast_view layout rather than the default toast view, so
	 * server messages share the app's styling.
	 */
	private void toast(String message){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));

		// set a message
		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Walks the tree depth-first, detaching each background drawable's callback and emptying every
	 * ViewGroup, so the old layout's drawables no longer refer back to its views once it is
	 * replaced.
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

	/**
	 * Rebuilds the whole screen for the given card index: re-inflates the layout, redraws the
	 * ball, number grid, pattern card and card strip from the stored game JSON, then hands off to
	 * updateCard for the large card.
	 */
	private void updateGameScreen(int cardNumber){
		llLogger.debugLog("updateGameScreen");
		View rootView = findViewById(R.id.game_screen_root_view);
		// The old tree is torn down before setContentView, which replaces it; on the first call
		// there is no root view yet and this is skipped.
		if(rootView != null) {
			unbindDrawables(rootView);
			System.gc(); 
		}
		setContentView(R.layout.game_screen_view);
		llLogger.debugLog("selected_game: " + userInfo.getString(getString(R.string.game_selected), null));
		llLogger.debugLog("jsonGame: " + userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), null));
		try{
			JSONObject jsonGame = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}"));
			JSONObject jsonBallsCalled = jsonGame.getJSONObject(getString(R.string.BALLS_CALLED));
			JSONArray jsonCards = jsonGame.getJSONArray(getString(R.string.CARD_INFO));
			JSONObject jsonCardInfo = jsonCards.getJSONObject(cardNumber);
			JSONObject jsonCardCells = jsonCardInfo.getJSONObject(getString(R.string.CARD_CELLS));

			// The current ball is stored as "letter:number", so "B:7" splits into "B" and "7";
			// "0:0" means no ball has been called yet.
			String[] currentBall = jsonGame.getString(getString(R.string.CURRENT_BALL)).split(":");

			ImageView bingoBallImage = (ImageView)findViewById(R.id.game_screen_ball);
			// With no ball yet, or with unpaid missed days, the ball shows a blank letter and "?"
			// instead of the real value.
			if(currentBall[0].equals("0") && currentBall[1].equals("0") || jsonGame.getInt(getString(R.string.NUMBER_DAYS_NOT_CHECKED_IN)) > 0){
				((TextView)findViewById(R.id.game_screen_ball_letter)).setText(" ");
				((TextView)findViewById(R.id.game_screen_ball_number)).setText("?");
				findViewById(R.id.game_screen_ball_number).setVisibility(TextView.VISIBLE);
			} else{
				((TextView)findViewById(R.id.game_screen_ball_letter)).setText(currentBall[0]);
				((TextView)findViewById(R.id.game_screen_ball_number)).setText(currentBall[1]);
				bingoBallImage.setVisibility(ImageView.VISIBLE);
				findViewById(R.id.game_screen_ball_letter).setVisibility(TextView.VISIBLE);
				findViewById(R.id.game_screen_ball_number).setVisibility(TextView.VISIBLE);
			}

			// Picks the ball image by its letter; any other letter, such as "0", keeps the
			// layout's default image.
			if(currentBall[0].equals("B")){
				bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.bingo_ball_b));
			} else if(currentBall[0].equals("I")){
				bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.bingo_ball_i));
			} else if(currentBall[0].equals("N")){
				bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.bingo_ball_n));
			} else if(currentBall[0].equals("G")){
				bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.bingo_ball_g));
			} else if(currentBall[0].equals("O")){
				bingoBallImage.setImageDrawable(getResources().getDrawable(R.drawable.bingo_ball_o));
			}

			FrameLayout numberGrid = (FrameLayout)findViewById(R.id.game_screen_number_grid_frame);

			// Balls 1 to 75 are keyed by their number as a string; a value above 1 draws a red
			// bold daub, 1 draws red only for the current ball and yellow otherwise, and 0 leaves
			// the cell as laid out. With current ball "N:40", ball 40 at 1 is red and ball 12 at 1
			// is yellow.
			for(int i = 1; i < 76; i++){
				if(jsonBallsCalled.getInt("" + i) > 1){
					((TextView)numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setTextColor(getResources().getColor(R.color.white));
					((TextView)numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setBackgroundResource(R.drawable.daub_red);
					((TextView)numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setTypeface(null, Typeface.BOLD);
				} else if(jsonBallsCalled.getInt("" + i) == 1){
					if(currentBall[1].equals("" + i)){
						((TextView)numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setTextColor(getResources().getColor(R.color.white));
						((TextView)numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setBackgroundResource(R.drawable.daub_red);
					} else{
						((TextView)numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setTextColor(getResources().getColor(R.color.black));
						((TextView)numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setBackgroundResource(R.drawable.daub_yellow);
					}
					((TextView)numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setTypeface(null, Typeface.BOLD);
				}
			}

			// A named pattern is drawn on the small card from the given card's cells; for "any
			// bingo" the small card is left to the animation timer instead.
			String pattern_name = jsonGame.getString(getString(R.string.PATTERN_NAME));
			if(!pattern_name.equals(getString(R.string.ANY_BINGO_LABEL))){
				RelativeLayout smallBingoCard = (RelativeLayout)findViewById(R.id.game_screen_games_pattern_card_frame);
				// Cells are keyed "1" to "25"; each with PATTERN set to 1 gets a red daub on the
				// small card.
				for(int j = 1; j < 26; j++){
					if(jsonCardCells.getJSONObject("" + j).getInt(getString(R.string.PATTERN)) == 1){
						((ImageView)smallBingoCard.findViewWithTag(getString(R.string.text_tag) + j)).setImageDrawable(getResources().getDrawable(R.drawable.daub_red));
					}
				}
			}

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
			// One small card is inflated per entry in CARD_INFO; entry i is labelled with i+1, and
			// cardClickHandler later parses that number back out of the label.
			for(int i = 0; i < jsonCards.length(); i++){
				RelativeLayout individualCard = (RelativeLayout)inflater.inflate(R.layout.game_screen_individual_cards_view, cardsLinearLayout, false);
				((TextView)individualCard.findViewById(R.id.game_screen_individual_card_away_value)).setText("" + jsonCards.getJSONObject(i).getInt(getString(R.string.NUMBER_AWAY)));
				((TextView)individualCard.findViewById(R.id.game_screen_card_number)).setText(getString(R.string.game_screen_individual_card_label) + " " + (i+1));

				JSONObject cardColor = jsonCards.getJSONObject(i).getJSONObject(getString(R.string.CARD_COLOR));

				GradientDrawable smallBingoCardDrawable = (GradientDrawable)individualCard.findViewById(R.id.game_screen_individual_card_relative_layout).getBackground();
				// Card colours come from separate R, G and B ints and are always drawn fully
				// opaque.
				smallBingoCardDrawable.setColor(Color.argb(255, cardColor.getInt(getString(R.string.R)), cardColor.getInt(getString(R.string.G)), cardColor.getInt(getString(R.string.B))));

				// A card used as payment shows the forfeited overlay, which takes precedence over
				// the won cover.
				if(jsonCards.getJSONObject(i).getInt(getString(R.string.USED_AS_PAYMENT)) == 1){
					individualCard.findViewById(R.id.game_screen_individual_card_null_card_overlay).setVisibility(LinearLayout.VISIBLE);
				} else if(jsonCards.getJSONObject(i).getBoolean(getString(R.string.BINGO_ALREADY_VERIFIED))){
					individualCard.findViewById(R.id.small_card_bingo_cover).setVisibility(LinearLayout.VISIBLE);
				}
				cardsLinearLayout.addView(individualCard);
			}
			((TextView)findViewById(R.id.game_screen_card_price_value)).setText("" + jsonGame.getInt(getString(R.string.game_card_name)));

			// These run after setContentView because they look up views in the new layout; the
			// header, tutorial and pattern timer would otherwise point at the discarded tree.
			updateAccountInfo();
			handleTutorial();
			startAnimationTimer(jsonGame);
		} catch(JSONException e){
			e.printStackTrace();
		}
		updateCard(cardNumber);
	}

	/**
	 * Starts the three-card cycle only for the "any bingo" pattern, cancelling any timer already
	 * running so two never toggle the same views; for other patterns the existing timer is left as
	 * it is.
	 */
	private void startAnimationTimer(JSONObject jsonGame){
		llLogger.debugLog("startAnimationTimer");
		try{
			if(jsonGame.getString(getString(R.string.PATTERN_NAME)).equals(getString(R.string.ANY_BINGO_LABEL))){
				if(animationTimer != null){
					animationTimer.cancel();
					animationTimer = null;
				}
				// Ticks once a second for a very long run, so in practice the cycle lasts until
				// onStop or onDestroy cancels it.
				animationTimer = new LLAnimationCountDownTimer(432000000, 1000);
				animationTimer.start();
			}
		} catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * Draws the large card and the screen state for one card index, then stores that index as
	 * CURRENT_CARD_NUMBER. It re-reads the game JSON from preferences, so daubs written by
	 * daubingClickHandler and data saved by BackendHandler are picked up.
	 */
	private void updateCard(int cardNumber){
		llLogger.debugLog("updateCard: " + cardNumber);
		try{
			JSONObject jsonGame = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}"));
			JSONArray jsonCards = jsonGame.getJSONArray(getString(R.string.CARD_INFO));
			JSONObject jsonCardInfo = jsonCards.getJSONObject(cardNumber);
			JSONObject jsonCardCells = jsonCardInfo.getJSONObject(getString(R.string.CARD_CELLS));
			JSONObject jsonCardColor = jsonCardInfo.getJSONObject(getString(R.string.CARD_COLOR));

			int cardColorInt = Color.argb(255, jsonCardColor.getInt(getString(R.string.R)), jsonCardColor.getInt(getString(R.string.G)), jsonCardColor.getInt(getString(R.string.B)));
			LinearLayout bingoCard = (LinearLayout)findViewById(R.id.game_screen_bingo_card_frame);
			// Both card backgrounds must be GradientDrawable shapes; setColor recolours them in
			// place to the card's colour.
			GradientDrawable drawable = (GradientDrawable)bingoCard.getBackground();
			drawable.setColor(cardColorInt);
			bingoCard.invalidate();

			LinearLayout smallbingoCard = (LinearLayout)findViewById(R.id.game_screen_games_pattern_card_linear_layout);
			GradientDrawable smallDrawable = (GradientDrawable)smallbingoCard.getBackground();
			smallDrawable.setColor(cardColorInt);
			smallbingoCard.invalidate();

			// Pattern cells get a tan square and others a white one; cell 13 is the free space and
			// has no number view, so only the other 24 show a value.
			for(int i = 1; i < 26; i++){
				JSONObject jsonCard = jsonCardCells.getJSONObject("" + i);

				TextView cellTextView = ((TextView)bingoCard.findViewWithTag(getString(R.string.text_tag) + i));
				if(jsonCard.getInt(getString(R.string.PATTERN)) == 1){
					cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tan_bingo_square));
				} else{
					cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bingo_square));
				}
				if(i != 13){
					TextView daubTextView = ((TextView)bingoCard.findViewWithTag(getString(R.string.daub_tag) + i));
					daubTextView.setText("" + jsonCard.getInt(getString(R.string.VALUE)));
					// DAUBED values 1 and 3 both count as daubed and 0 and 2 as not daubed,
					// matching the values daubingClickHandler writes.
					if(jsonCard.getInt(getString(R.string.DAUBED)) == 1 || jsonCard.getInt(getString(R.string.DAUBED)) == 3){
						daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
						daubTextView.setTextColor(getResources().getColor(R.color.white));
					} else{
						daubTextView.setBackgroundDrawable(null);
						daubTextView.setTextColor(getResources().getColor(R.color.black));
					}
				}
			}

			if(jsonCardInfo.getInt(getString(R.string.USED_AS_PAYMENT)) == 1){
				findViewById(R.id.game_screen_bingo_card_forfeited_overlay).setVisibility(LinearLayout.VISIBLE);
			} else{
				findViewById(R.id.game_screen_bingo_card_forfeited_overlay).setVisibility(LinearLayout.GONE);
			}

			// One of four screen states is chosen, in this order: this card has a verified bingo,
			// the game is over, check-ins are missing, or the game is active.
			JSONObject gameResult = jsonGame.getJSONObject(getString(R.string.GAME_RESULT));
			// A winning card shows its place and prize, hides the play overlays and the action
			// button and shows the bingo overlay and background.
			if(jsonCardInfo.getBoolean(getString(R.string.BINGO_ALREADY_VERIFIED))){
				findViewById(R.id.game_screen_game_over_tab).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.game_screen_winner_prize_linear_layout).setVisibility(LinearLayout.VISIBLE);
				((TextView)findViewById(R.id.game_screen_game_over_label)).setText(getString(R.string.game_screen_you_won_label));
				((TextView)findViewById(R.id.game_screen_winner_label)).setText(jsonCardInfo.getString(getString(R.string.USERS_PRIZE_PLACE)) + " Bingo!");
				((TextView)findViewById(R.id.game_screen_winner_prize_value)).setText("" + jsonCardInfo.getInt(getString(R.string.USERS_PRIZE)));
				findViewById(R.id.game_screen_prize_tab).setVisibility(ImageView.GONE);
				findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(LinearLayout.GONE);
				findViewById(R.id.game_screen_bingo_card_game_over_overlay).setVisibility(LinearLayout.GONE);
				findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(TextView.GONE);
				findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.game_screen_successful_bingo_background).setVisibility(LinearLayout.VISIBLE);
				// Opens the bingo popup only when this bingo was not just verified in this
				// session; BackendHandler's BINGO_VERIFIED branch sets recentBingo first and opens
				// its own popup with the server message.
				if(!recentBingo){
					Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
					intent.putExtra(getString(R.string.confirm_header), getString(R.string.game_screen_popup_bingo_header) + " " + userInfo.getString(getString(R.string.LL_USER_NAME), "") + "!");
					// Once the game is over the popup shows the winner summary from GAME_RESULT;
					// otherwise it assembles a message from the card's place and prize.
					if(gameResult.has(getString(R.string.GAME_OVER))){
						intent.putExtra(getString(R.string.confirm_message), gameResult.getJSONObject(getString(R.string.GAME_OVER)).getJSONObject(getString(R.string.WINNER)).getString(getString(R.string.SUMMARY)));
					} else{
						intent.putExtra(getString(R.string.confirm_message), getString(R.string.game_screen_popup_text_1) + " " + jsonCardInfo.getString(getString(R.string.USERS_PRIZE_PLACE)) + " " + getString(R.string.game_screen_popup_text_2) + " " + jsonCardInfo.getInt(getString(R.string.USERS_PRIZE)) + " " + getString(R.string.game_screen_popup_text_3));
					}
					intent.putExtra(getString(R.string.confirm_cancel_label), getString(R.string.game_screen_back_to_game_label));
					intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.game_screen_go_to_lobby_label));
					startActivityForResult(intent, SUCCESSFUL_BINGO_ACTIVITY_ID);

					if(fireworksSound != null && !fireworksSound.isPlaying()){
						fireworksSound.start();
					}
				}

				// More cards and invites stay available after a win only while the game itself is
				// not over.
				if(gameResult.has(getString(R.string.GAME_OVER))){
					findViewById(R.id.game_screen_get_more_cards_button).setVisibility(RelativeLayout.GONE);
					findViewById(R.id.game_screen_invite_friend_button).setVisibility(RelativeLayout.GONE);
				} else{
					findViewById(R.id.game_screen_get_more_cards_button).setVisibility(RelativeLayout.VISIBLE);
					findViewById(R.id.game_screen_invite_friend_button).setVisibility(RelativeLayout.VISIBLE);
				}
			} else if(gameResult.has(getString(R.string.GAME_OVER))){
				findViewById(R.id.game_screen_game_over_tab).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.game_screen_winner_prize_linear_layout).setVisibility(LinearLayout.GONE);

				if(gameResult.getJSONObject(getString(R.string.GAME_OVER)).has(getString(R.string.WINNER))){
					((TextView)findViewById(R.id.game_screen_game_over_label)).setText(gameResult.getJSONObject(getString(R.string.GAME_OVER)).getJSONObject(getString(R.string.WINNER)).getString(getString(R.string.LL_USER_NAME)));
					((TextView)findViewById(R.id.game_screen_winner_label)).setText(getString(R.string.game_screen_winner_label) + "They win " + jsonGame.getString(getString(R.string.FIRST_PRIZE)) + " LuckyCoins!");
				} else if(gameResult.getJSONObject(getString(R.string.GAME_OVER)).has(getString(R.string.NO_WINNER))){
					((TextView)findViewById(R.id.game_screen_game_over_label)).setText(getString(R.string.game_screen_no_winner_label));
					((TextView)findViewById(R.id.game_screen_winner_label)).setText("This " + jsonGame.getString(getString(R.string.FIRST_PRIZE)) + " LuckyCoins " + getString(R.string.home_screen_no_winner_label) + " " + gameResult.getJSONObject(getString(R.string.GAME_OVER)).getJSONObject(getString(R.string.NO_WINNER)).getString(getString(R.string.START_DATE)));
				}

				findViewById(R.id.game_screen_get_more_cards_button).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.game_screen_invite_friend_button).setVisibility(RelativeLayout.GONE);
				findViewById(R.id.game_screen_prize_tab).setVisibility(ImageView.GONE);
				GradientDrawable overlayDrawable = (GradientDrawable)((TextView)findViewById(R.id.game_screen_bingo_card_game_over_overlay)).getBackground();
				overlayDrawable.setColor(getResources().getColor(R.color.clear_dark_grey));
				((TextView)findViewById(R.id.game_screen_bingo_card_game_over_overlay)).setText("The\n" + jsonGame.getString(getString(R.string.START_DATE)) + getString(R.string.game_screen_game_over_overlay_text));
				findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(LinearLayout.GONE);
				findViewById(R.id.game_screen_bingo_card_game_over_overlay).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(TextView.GONE);
				findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(LinearLayout.GONE);
			} else if(jsonGame.getInt(getString(R.string.NUMBER_DAYS_NOT_CHECKED_IN)) > 0){
				findViewById(R.id.game_screen_game_over_tab).setVisibility(LinearLayout.GONE);
				GradientDrawable overlayDrawable = (GradientDrawable)((TextView)findViewById(R.id.game_screen_bingo_card_overlay)).getBackground();
				overlayDrawable.setColor(getResources().getColor(R.color.clear_dark_grey));
				((TextView)findViewById(R.id.game_screen_bingo_card_overlay)).setText(getString(R.string.game_screen_not_checked_in_label));
				findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(LinearLayout.VISIBLE);
				findViewById(R.id.game_screen_bingo_card_game_over_overlay).setVisibility(LinearLayout.GONE);
				findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(TextView.VISIBLE);
				// The button's tag is what checkinBingoNotifyClickHandler matches on, so tag and
				// label must stay in step with the state drawn here.
				findViewById(R.id.game_screen_checkin_bingo_notify_button).setTag(getString(R.string.game_screen_not_checked_in_label));
				((TextView)findViewById(R.id.game_screen_checkin_bingo_notify_button_text)).setText(getString(R.string.game_screen_checkin_button_label));
				((TextView)findViewById(R.id.game_screen_checkin_bingo_notify_button_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				((LinearLayout)findViewById(R.id.game_screen_checkin_bingo_notify_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button_with_border));
				findViewById(R.id.game_screen_get_more_cards_button).setVisibility(RelativeLayout.VISIBLE);
				findViewById(R.id.game_screen_invite_friend_button).setVisibility(RelativeLayout.VISIBLE);
				findViewById(R.id.game_screen_prize_tab).setVisibility(ImageView.VISIBLE);
				findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(LinearLayout.GONE);
			} else{
				// An active card with NUMBER_AWAY 0 offers a red bingo claim; any other distance
				// offers the continue button.
				if(jsonCards.getJSONObject(cardNumber).getInt(getString(R.string.NUMBER_AWAY)) == 0){
					findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(TextView.VISIBLE);
					findViewById(R.id.game_screen_checkin_bingo_notify_button).setTag(getString(R.string.game_screen_checked_in_label));
					((TextView)findViewById(R.id.game_screen_checkin_bingo_notify_button_text)).setText(getString(R.string.live_game_bingo_label));
					((TextView)findViewById(R.id.game_screen_checkin_bingo_notify_button_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
					((LinearLayout)findViewById(R.id.game_screen_checkin_bingo_notify_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_with_border));
				} else{
					findViewById(R.id.game_screen_checkin_bingo_notify_button).setVisibility(TextView.VISIBLE);
					findViewById(R.id.game_screen_checkin_bingo_notify_button).setTag(getString(R.string.scratch_card_continue_label));
					((TextView)findViewById(R.id.game_screen_checkin_bingo_notify_button_text)).setText(getString(R.string.scratch_card_continue_label));
					((TextView)findViewById(R.id.game_screen_checkin_bingo_notify_button_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					((LinearLayout)findViewById(R.id.game_screen_checkin_bingo_notify_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button_with_border));
				}
				findViewById(R.id.game_screen_get_more_cards_button).setVisibility(RelativeLayout.VISIBLE);
				findViewById(R.id.game_screen_invite_friend_button).setVisibility(RelativeLayout.VISIBLE);
				findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(LinearLayout.GONE);
				findViewById(R.id.game_screen_bingo_card_game_over_overlay).setVisibility(LinearLayout.GONE);
				findViewById(R.id.game_screen_prize_tab).setVisibility(ImageView.VISIBLE);
				findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(LinearLayout.GONE);
				findViewById(R.id.game_screen_game_over_tab).setVisibility(LinearLayout.GONE);
			}

			LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
			// The selected card in the strip gets the highlight background and the others lose it;
			// children without a card-number view are left alone.
			for(int i = 0; i < cardsLinearLayout.getChildCount(); i++){
				RelativeLayout individualCard = (RelativeLayout)cardsLinearLayout.getChildAt(i);
				if(i == cardNumber){
					individualCard.setBackgroundDrawable(getResources().getDrawable(R.drawable.highlight_individual_card));
				} else{
					if(individualCard.findViewById(R.id.game_screen_card_number) != null){
						individualCard.setBackgroundDrawable(null);
					}
				}
			}
			// Saved so click handlers and later redraws know which card is selected.
			userInfoEditor.putInt(getString(R.string.CURRENT_CARD_NUMBER), cardNumber);
			userInfoEditor.commit();
		} catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the XP, coins and level header from ACCOUNT_INFO and consumes the coin, XP and
	 * level delta flags, each set flag playing its sound and animation once; an empty or missing
	 * account leaves the header as laid out.
	 */
	private void updateAccountInfo(){
		try{
			JSONObject jsonAccount = new JSONObject(userInfo.getString(getString(R.string.ACCOUNT_INFO), "{}"));
			if(jsonAccount != null && jsonAccount.length() > 0){
				String xp_string = jsonAccount.getInt(getString(R.string.XP)) + "/" + jsonAccount.getInt(getString(R.string.XP_TO_NEXT_LEVEL));
				TextView xp_text = ((TextView)findViewById(R.id.xp_value));
				xp_text.setText("    " + xp_string);
				// Long XP text shrinks to 7sp: "120/500" has 7 characters and shrinks, while
				// "50/100" has 6 and keeps the layout size.
				if(xp_string.length() > 6){
					xp_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
				}

				TextView coins_text = ((TextView)findViewById(R.id.coins_value));
				coins_text.setText("  " + jsonAccount.getInt(getString(R.string.COINS)));
				// Coin counts of eight digits or more, starting at 10000000, shrink to 7sp.
				if(jsonAccount.getInt(getString(R.string.COINS)) > 9999999){
					coins_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
				}

				TextView level_text = ((TextView)findViewById(R.id.level_value));
				level_text.setText("  " + jsonAccount.getString(getString(R.string.LEVEL_TITLE)));

				// Deltas are 1 for an increase and -1 for a decrease (coins only); they are
				// written by the tasks and reset to 0 here.
				int coins_delta = userInfo.getInt(getString(R.string.COINS_DELTA), 0);
				int xp_delta = userInfo.getInt(getString(R.string.XP_DELTA), 0);
				int level_delta = userInfo.getInt(getString(R.string.LEVEL_DELTA), 0);

				if(coins_delta == 1){
					if(creditAccountSound != null && !creditAccountSound.isPlaying()){
						creditAccountSound.start();
					}
					// The flag is reset before the animation starts, so a later updateAccountInfo
					// call does not replay the same change.
					userInfoEditor.putInt(getString(R.string.COINS_DELTA), 0);
					userInfoEditor.commit();
					if(valueIncreaseAnimation == null){
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					coins_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(coins_text);
				} else if(coins_delta == -1){
					if(debitAccountSound != null && !debitAccountSound.isPlaying()){
						debitAccountSound.start();
					}
					userInfoEditor.putInt(getString(R.string.COINS_DELTA), 0);
					userInfoEditor.commit();
					if(valueDecreaseAnimation == null){
						valueDecreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_decrease);
					}
					coins_text.startAnimation(valueDecreaseAnimation);
					animatedViewList.add(coins_text);
				}

				if(xp_delta == 1){
					if(earnXPSound != null && !earnXPSound.isPlaying()){
						earnXPSound.start();
					}
					userInfoEditor.putInt(getString(R.string.XP_DELTA), 0);
					userInfoEditor.commit();
					if(valueIncreaseAnimation == null){
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					xp_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(xp_text);
				}
				if(level_delta == 1){
					if(levelupSound != null && !levelupSound.isPlaying()){
						levelupSound.start();
					}
					userInfoEditor.putInt(getString(R.string.LEVEL_DELTA), 0);
					userInfoEditor.commit();
					if(valueIncreaseAnimation == null){
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					level_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(level_text);
				}
			}
		} catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Plays the free-spot animation, used as small feedback after most button taps.
	 */
	private void animateFreeSpot(){
		if(freeSpotAnimation == null){
			freeSpotAnimation = AnimationUtils.loadAnimation(this, R.anim.animate_free_spot);
		}
		ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
		if(freeSpot != null){
			freeSpot.startAnimation(freeSpotAnimation);
		}
	}

	/**
	 * Shows "+N XP" over the card, e.g. 15 earned gives "+15XP", and hides it again when the
	 * animation ends.
	 */
	private void performXPAnimation(int xp_earned){
		if(earnXpAnimation == null){
			earnXpAnimation = AnimationUtils.loadAnimation(this, R.anim.earn_xp);
		}
		final TextView earnedXpTextView = (TextView)findViewById(R.id.psb_earned_xp_animation_view);
		earnedXpTextView.setText("+" + xp_earned + "XP");
		earnedXpTextView.setVisibility(View.VISIBLE);
		// The animation object is shared, so the listener is replaced on each call to capture the
		// current text view.
		earnXpAnimation.setAnimationListener(new AnimationListener(){
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				earnedXpTextView.setVisibility(View.GONE);
			}
		});
		earnedXpTextView.startAnimation(earnXpAnimation);
		animatedViewList.add(earnedXpTextView);
	}

	/**
	 * Shows the spinner before the default back action finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		findViewById(R.id.game_screen_spinner).setVisibility(LinearLayout.VISIBLE);
		if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
			try{
				localyticsSession.tagEvent(getClass().getName() + ":" + "backClickHandler");
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		if(buttonClickSound != null && !buttonClickSound.isPlaying()){
			buttonClickSound.start();
		}
		animateFreeSpot();
		super.onBackPressed();
	}

	/**
	 * Toggles the daub on one number cell of the selected card: updates the view at once, sends
	 * the change to the server and writes it into the stored game JSON.
	 */
	public void daubingClickHandler(View v){
		if(!isLoading){
			try{
				// Daubing is allowed only when none of the three card overlays (not checked in,
				// won, game over) is showing.
				if(findViewById(R.id.game_screen_bingo_card_overlay).getVisibility() != LinearLayout.VISIBLE &&
						(findViewById(R.id.game_screen_bingo_card_bingo_overlay).getVisibility() != LinearLayout.VISIBLE &&
						(findViewById(R.id.game_screen_bingo_card_game_over_overlay).getVisibility() != LinearLayout.VISIBLE))){
					// The flag only guards this method's own body and is cleared at its end; the
					// daub request's task does not use it.
					isLoading = true;
					JSONObject jsonGame = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}"));
					if(!jsonGame.getJSONObject(getString(R.string.GAME_RESULT)).has(getString(R.string.GAME_OVER))){
						// Cards given up as payment cannot be daubed.
						if(jsonGame.getJSONArray(getString(R.string.CARD_INFO)).getJSONObject(userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), 0)).getInt(getString(R.string.USED_AS_PAYMENT)) == 0){
							llLogger.debugLog("daubClickHander: " + v.getTag());
							// The cell number is the second underscore-separated part of the
							// view's tag.
							String cellNumber = ((String)v.getTag()).split("_")[1];

							// cell 13 is the free space and can't be daubed
							if(!cellNumber.equals("13")){
								int priorDaubValue = jsonGame.getJSONArray(getString(R.string.CARD_INFO)).getJSONObject(userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), -1)).getJSONObject(getString(R.string.CARD_CELLS)).getJSONObject(""+cellNumber).getInt(getString(R.string.DAUBED));
								int cellValue = jsonGame.getJSONArray(getString(R.string.CARD_INFO)).getJSONObject(userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), -1)).getJSONObject(getString(R.string.CARD_CELLS)).getJSONObject(""+cellNumber).getInt(getString(R.string.VALUE));

								int daubValue;
								// A null background means the cell is currently undaubed, since
								// updateCard sets it to null for undaubed cells and a red daub
								// otherwise.
								if(v.getBackground() == null){
									llLogger.debugLog("daubClickHander:checked");
									// Daubing an already-called number stores 3 and an uncalled
									// one 1; e.g. a cell of value 42 with BALLS_CALLED "42" at 1
									// or more gets 3.
									if(jsonGame.getJSONObject(getString(R.string.BALLS_CALLED)).getInt(""+cellValue) >= 1){
										daubValue = 3;
									} else{
										daubValue = 1;
									}
									v.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
									((TextView)v).setTextColor(getResources().getColor(R.color.white));
								} else{
									llLogger.debugLog("daubClickHander:unchecked");
									// Undaubing a cell stored as 3 leaves 2, while any other value
									// goes back to 0.
									if(priorDaubValue == 3){
										daubValue = 2;
									} else{
										daubValue = 0;
									}
									v.setBackgroundDrawable(null);
									((TextView)v).setTextColor(getResources().getColor(R.color.black));
								}

								if(daubSound != null && !daubSound.isPlaying()){
									daubSound.start();
								}

								animateFreeSpot();

								int card_id = jsonGame.getJSONArray(getString(R.string.CARD_INFO)).getJSONObject(userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), 0)).getInt(getString(R.string.CARD_ID));
								// DaubingHandler sends the change; its response only updates
								// account info, messages and XP, not the card.
								new DaubingHandler().execute(new JSONObject().put(getString(R.string.LL_USER_ID), userInfo.getInt(getString(R.string.LL_USER_ID), 0))
										.put(getString(R.string.GAME_ID), jsonGame.getInt(getString(R.string.GAME_ID)))
										.put(getString(R.string.CARD_ID), card_id)
										.put(getString(R.string.CELL_ID), cellNumber)
										.put(getString(R.string.DAUB_BOOLEAN), daubValue)
										.put(getString(R.string.CURRENT_SESSION_ID), userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null)).toString(), getString(R.string.DAUB_USER_CARD_PATH));

								// Writing the new value locally keeps the card right on the next
								// redraw and puts it in the daub map a bingo claim sends.
								jsonGame.getJSONArray(getString(R.string.CARD_INFO)).getJSONObject(userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), -1)).getJSONObject(getString(R.string.CARD_CELLS)).getJSONObject(""+cellNumber).put(getString(R.string.DAUBED), daubValue);
								userInfoEditor.putString(userInfo.getString(getString(R.string.game_selected), null), jsonGame.toString());
								userInfoEditor.commit();
							}
						}
					}
				}
			} catch(JSONException e){
				e.printStackTrace();
			}

			isLoading = false;
		}
	}

	/**
	 * Tapping the free space only plays feedback (animation, analytics event, meow) and changes no
	 * game state; it too is ignored while a card overlay is showing.
	 */
	public void freeSpotClickHandler(View v){
		if(findViewById(R.id.game_screen_bingo_card_overlay).getVisibility() != LinearLayout.VISIBLE &&
				(findViewById(R.id.game_screen_bingo_card_bingo_overlay).getVisibility() != LinearLayout.VISIBLE &&
				(findViewById(R.id.game_screen_bingo_card_game_over_overlay).getVisibility() != LinearLayout.VISIBLE))){
			llLogger.debugLog("freeSpotClickHandler");
			if(valueIncreaseAnimation == null){
				valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
			}
			ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
			if(freeSpot != null){
				freeSpot.startAnimation(valueIncreaseAnimation);
			}

			if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
				try{
					localyticsSession.tagEvent(getClass().getName() + ":" + "freeSpotClickHandler");
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			if(meowSound != null && !meowSound.isPlaying()){
				meowSound.start();
			}
		}
	}

	/**
	 * Opens the get-more-cards popup, whose message includes the REFERRER_BONUS_COINS setting; the
	 * email it returns is sent in onActivityResult.
	 */
	public void inviteFriendClickHandler(View v){
		if(!isLoading){
			isLoading = true;
			llLogger.debugLog("inviteFriendClickHandler");
			Intent intent = new Intent(LBGameScreen.this, LBGetMoreCardsPopup.class);
			intent.putExtra(getString(R.string.confirm_header), getString(R.string.game_screen_get_more_cards_header));
			intent.putExtra(getString(R.string.confirm_message), getString(R.string.game_screen_get_more_cards_message_1) + " " + Dashboard.getSharedInstance().getInt(getString(R.string.REFERRER_BONUS_COINS)) + " " + getString(R.string.game_screen_get_more_cards_message_2));
			startActivityForResult(intent, INVITE_FRIEND_ACTIVITY_ID);

			if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
				try{
					localyticsSession.tagEvent(getClass().getName() + ":" + "inviteFriendClickHandler");
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			if(buttonClickSound != null && !buttonClickSound.isPlaying()){
				buttonClickSound.start();
			}
			animateFreeSpot();
		}
	}

	public void cardClickHandler(View v) {
		// The card label is "<label> <n>", so the number after the first space, minus one, is the
		// card index; "<label> 3" selects index 2, which relies on the label itself having no
		// space.
		int cardNumber = Integer.parseInt(((String)((TextView)v.findViewById(R.id.game_screen_card_number)).getText()).split(" ")[1]) - 1;
		llLogger.debugLog("cardClickHandler: " + cardNumber);
		int oldCardNumber = userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), 0);
		// Tapping the card already shown does nothing; the free-spot animation plays only when the
		// switch sound starts.
		if(oldCardNumber != cardNumber){
			updateCard(cardNumber);
			if(switchCardSound != null && !switchCardSound.isPlaying()){
				switchCardSound.start();
				animateFreeSpot();
			}
		}
	}

	/**
	 * One button with three roles chosen by the tag updateCard set: check in, claim a bingo, or
	 * show the "come back later" popup.
	 */
	public void checkinBingoNotifyClickHandler(View v){
		if(!isLoading){
			try{
				llLogger.debugLog("checkinClickHandler: " + v.getTag());
				String tag = (String)v.getTag();

				// Check-in request; BackendHandler's onPreExecute sets isLoading and shows the
				// spinner.
				if(tag.equals(getString(R.string.game_screen_not_checked_in_label))){
					new BackendHandler().execute(new JSONObject()
							.put(getString(R.string.LL_USER_ID), userInfo.getInt(getString(R.string.LL_USER_ID), 0))
							.put(getString(R.string.GAME_ID), userInfo.getString(getString(R.string.game_selected), null).split("_")[2])
							.put(getString(R.string.CURRENT_SESSION_ID), userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null)).toString(), getString(R.string.USER_CHECKIN_PATH));

					// An automatic Heyzap check-in is posted only when the HEYZAP setting is 1 and
					// both the installed and auto-check-in flags are true.
					if(userInfo.getInt(getString(R.string.HEYZAP), 0) == 1 && userInfo.getBoolean(getString(R.string.HEYZAP_ALREADY_INSTALLED), false)){
						if(userInfo.getBoolean(getString(R.string.HEYZAP_AUTO_CHECKIN), false)){
							String heyzapMessage = getString(R.string.heyzap_psb_checkin_text_1);
							if(userInfo.getInt(getString(R.string.HEYZAP_CHECKIN_TEXT), 0) == 1){
								// Counts balls whose BALLS_CALLED value is exactly 1, ignoring
								// those above 1.
								JSONObject jsonBallsCalled = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}")).getJSONObject(getString(R.string.BALLS_CALLED));
								int ballsCalledCount = 0;
								for(int i = 1; i < 76; i++){
									if(jsonBallsCalled.getInt(""+i) == 1){
										ballsCalledCount += 1;
									}
								}
								// The count picks the message: 0, 1, 2 and the even counts up to
								// 10 give text 2; 3, 5, 7, 9 and 11 each have their own text; 12
								// and anything from 13 up fall to text 1.
								switch(ballsCalledCount){
								case 0:
								case 1:
								case 2:
								case 4:
								case 6:
								case 8:
								case 10:
									heyzapMessage = getString(R.string.heyzap_psb_checkin_text_2);
									break;
								case 3:
									heyzapMessage = getString(R.string.heyzap_psb_checkin_text_3);
									break;
								case 5:
									heyzapMessage = getString(R.string.heyzap_psb_checkin_text_4);
									break;
								case 7:
									heyzapMessage = getString(R.string.heyzap_psb_checkin_text_5);
									break;
								case 9:
									heyzapMessage = getString(R.string.heyzap_psb_checkin_text_6);
									break;
								case 11:
									heyzapMessage = getString(R.string.heyzap_psb_checkin_text_7);
									break;
								case 13:
									heyzapMessage = getString(R.string.heyzap_psb_checkin_text_1);
									break;
								default:
									heyzapMessage = getString(R.string.heyzap_psb_checkin_text_1);
								}
							}

							try{
								HeyzapLib.checkin(getApplicationContext(), heyzapMessage);
							} catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				} else if(tag.equals(getString(R.string.game_screen_checked_in_label))){
					// Bingo claim for the selected card: sends the card id and the DAUBED value of
					// all 25 cells so the server can verify the claim.
					int cardNumber = userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), 0);
					JSONObject jsonGame = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}"));
					JSONObject card = jsonGame.getJSONArray(getString(R.string.CARD_INFO)).getJSONObject(cardNumber);
					int cardId = card.getInt(getString(R.string.CARD_ID));
					JSONObject cardCells = card.getJSONObject(getString(R.string.CARD_CELLS));
					JSONObject cardDaubs = new JSONObject();
					// Cell 13 must also carry a DAUBED value, or the claim is not sent.
					for(int i = 1; i < 26; i++){
						cardDaubs.put(""+i, cardCells.getJSONObject("" + i).getInt(getString(R.string.DAUBED)));
					}
					new BackendHandler().execute(new JSONObject()
							.put(getString(R.string.LL_USER_ID), userInfo.getInt(getString(R.string.LL_USER_ID), 0))
							.put(getString(R.string.CARD_ID), cardId)
							.put(getString(R.string.GAME_ID), userInfo.getString(getString(R.string.game_selected), null).split("_")[2]) 
							.put(getString(R.string.CURRENT_SESSION_ID), userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null))
							.put(getString(R.string.DAUB_INFO), cardDaubs).toString(), getString(R.string.BINGO_PATH));
				} else if(tag.equals(getString(R.string.scratch_card_continue_label))){
					// Both branches open the same popup; when BINGO_HAS_BEEN_CALLED is true the
					// message uses the game-over wording.
					JSONObject jsonGame = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}"));
					if(jsonGame.getBoolean(getString(R.string.BINGO_HAS_BEEN_CALLED))){
						Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
						intent.putExtra(getString(R.string.confirm_header), getString(R.string.game_screen_come_back_tomorrow_label));
						intent.putExtra(getString(R.string.confirm_message), getString(R.string.game_screen_come_back_tomorrow_game_over_text_1) + " " + jsonGame.getString(getString(R.string.START_DATE)) + getString(R.string.game_screen_come_back_tomorrow_game_over_text_2) + " " + jsonGame.getString(getString(R.string.TIME_OF_NEXT_BALL_CALL)) + " " + getString(R.string.game_screen_come_back_tomorrow_game_over_text_3));
						intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.scratch_card_continue_label));
						startActivityForResult(intent, CONTINUE_ACTIVITY_ID);
					} else{
						Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
						intent.putExtra(getString(R.string.confirm_header), getString(R.string.game_screen_come_back_tomorrow_label));
						intent.putExtra(getString(R.string.confirm_message), getString(R.string.game_screen_come_back_tomorrow_text_1) + " " + jsonGame.getString(getString(R.string.START_DATE)) + " " + getString(R.string.game_screen_come_back_tomorrow_text_2) + jsonGame.getString(getString(R.string.TIME_OF_NEXT_BALL_CALL)) + getString(R.string.game_screen_come_back_tomorrow_text_3));
						intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.scratch_card_continue_label));
						startActivityForResult(intent, CONTINUE_ACTIVITY_ID);
					}
				}
			}catch(JSONException e){
				e.printStackTrace();
			}

			// The analytics event, click sound and animation run even when the JSON work above
			// failed.
			if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
				try{
					localyticsSession.tagEvent(getClass().getName() + ":" + "checkinBingoNotifyClickHandler");
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			if(buttonClickSound != null && !buttonClickSound.isPlaying()){
				buttonClickSound.start();
			}
			animateFreeSpot();
		}
	}

	/**
	 * Works only after the tutorial is complete; returns RESULT_OK to the activity that started
	 * this screen and closes it.
	 */
	public void logoClickHandler(View v){
		if(userInfo.getBoolean(getString(R.string.PSB_TUTORIAL_COMPLETE), false)){
			if(!isLoading){
				isLoading = true;
				llLogger.debugLog("logoClickHandler");
				findViewById(R.id.game_screen_spinner).setVisibility(LinearLayout.VISIBLE);
				if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
					try{
						localyticsSession.tagEvent(getClass().getName() + ":" + "logoClickHandler");
					} catch(Exception e){
						e.printStackTrace();
					}
				}

				if(buttonClickSound != null && !buttonClickSound.isPlaying()){
					buttonClickSound.start();
				}
				animateFreeSpot();

				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Also locked until the tutorial is complete; opens the account popup, whose result only
	 * clears isLoading and refreshes the header.
	 */
	public void paymentClickHandler(View v){
		if(userInfo.getBoolean(getString(R.string.PSB_TUTORIAL_COMPLETE), false)){
			if(!isLoading){
				isLoading = true;
				llLogger.debugLog("paymentClickHandler");
				Intent intent = new Intent(LBGameScreen.this, LBAccountPopup.class).putExtra("type", "no_carot");
				startActivityForResult(intent, PAYMENT_ACTIVITY_ID);
				if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
					try{
						localyticsSession.tagEvent(getClass().getName() + ":" + "paymentClickHandler");
					} catch(Exception e){
						e.printStackTrace();
					}
				}

				if(buttonClickSound != null && !buttonClickSound.isPlaying()){
					buttonClickSound.start();
				}
				animateFreeSpot();
			}
		}
	}

	/**
	 * Returns at once while isLoading is set. BackendHandler's onPreExecute shows the spinner and sets the flag.
	 */
	public void buyCardClickHandler(View v){
		if(isLoading){
			return;
		}
		llLogger.debugLog("buyCardClickHandler");
		try {
			// Buy-card request for the selected game; a CARD_BOUGHT response redraws the screen on
			// card 0.
			new BackendHandler().execute(new JSONObject()
					.put(getString(R.string.LL_USER_ID), userInfo.getInt(getString(R.string.LL_USER_ID), 0))
					.put(getString(R.string.GAME_ID), userInfo.getString(getString(R.string.game_selected), null).split("_")[2])
					.put(getString(R.string.CURRENT_SESSION_ID), userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null)).toString(), getString(R.string.BUY_PSB_CARD_PATH));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
			try{
				localyticsSession.tagEvent(getClass().getName() + ":" + "buyCardClickHandler");
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		if(buttonClickSound != null && !buttonClickSound.isPlaying()){
			buttonClickSound.start();
		}
		animateFreeSpot();
	}

	public void gameOverClickHandler(View v){
		llLogger.debugLog("gameOverClickHandler");
		// Set without checking first; it stays set while the winners popup is open and is cleared
		// here when no popup opens.
		isLoading = true;
		try{
			JSONObject gameResult = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}")).getJSONObject(getString(R.string.GAME_RESULT));
			// The popup opens only for a finished game that has a winner.
			if(gameResult.has(getString(R.string.GAME_OVER)) && gameResult.getJSONObject(getString(R.string.GAME_OVER)).has(getString(R.string.WINNER))){
				Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
				intent.putExtra(getString(R.string.confirm_header), getString(R.string.home_screen_my_past_games_label));
				intent.putExtra(getString(R.string.confirm_message), gameResult.getJSONObject(getString(R.string.GAME_OVER)).getJSONObject(getString(R.string.WINNER)).getString(getString(R.string.SUMMARY)));
				startActivityForResult(intent, GAME_OVER_WINNERS_POPUP_ID);
			} else{
				isLoading = false;
			}
		} catch(JSONException e){
			e.printStackTrace();
			isLoading = false;
		}

		if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
			try{
				localyticsSession.tagEvent(getClass().getName() + ":" + "gameOverClickHandler");
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		if(buttonClickSound != null && !buttonClickSound.isPlaying()){
			buttonClickSound.start();
		}
		animateFreeSpot();
	}

	public void prizesClickHandler(View v){
		llLogger.debugLog("prizesClickHandler");
		// Cleared when the prizes popup returns or when reading the prize fields fails.
		isLoading = true;
		try{
			JSONObject jsonGame = new JSONObject(userInfo.getString(userInfo.getString(getString(R.string.game_selected), null), "{}"));
			Intent intent = new Intent(LBGameScreen.this, LBPrizesPopup.class);
			// The game name passed to the prizes popup is the fixed string "PSB".
			intent.putExtra(getString(R.string.GAME_NAME), "PSB");
			intent.putExtra(getString(R.string.FIRST_PRIZE), jsonGame.getString(getString(R.string.FIRST_PRIZE)));
			intent.putExtra(getString(R.string.SECOND_PRIZE), jsonGame.getString(getString(R.string.SECOND_PRIZE)));
			intent.putExtra(getString(R.string.THIRD_PRIZE), jsonGame.getString(getString(R.string.THIRD_PRIZE)));
			intent.putExtra(getString(R.string.OTHER_PRIZE), jsonGame.getString(getString(R.string.OTHER_PRIZE)));
			startActivityForResult(intent, PRIZES_POPUP_ID);
		} catch(JSONException e){
			e.printStackTrace();
			isLoading = false;
		}

		if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
			try{
				localyticsSession.tagEvent(getClass().getName() + ":" + "prizesClickHandler");
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		if(buttonClickSound != null && !buttonClickSound.isPlaying()){
			buttonClickSound.start();
		}
		animateFreeSpot();
	}

	/**
	 * Moves the tutorial one step ahead and redraws it; once the tutorial is complete taps do
	 * nothing.
	 */
	public void tutorialClickHandler(View v){
		if(!userInfo.getBoolean(getString(R.string.PSB_TUTORIAL_COMPLETE), false)){
			// The step defaults to 1, so the first tap stores 2.
			userInfoEditor.putInt(getString(R.string.PSB_CURRENT_TUTORIAL_STEP), userInfo.getInt(getString(R.string.PSB_CURRENT_TUTORIAL_STEP), 1) + 1);
			userInfoEditor.commit();
			v.clearAnimation();
			if(Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1 && localyticsSession != null){
				try{
					localyticsSession.tagEvent(getClass().getName() + ":" + "tutorialClickHandler");
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			if(buttonClickSound != null && !buttonClickSound.isPlaying()){
				buttonClickSound.start();
			}

			handleTutorial();
		}
	}

	/**
	 * Shows the tutorial overlay for the stored step, pointing a bouncing arrow at the part of the
	 * screen that step describes; after the tutorial is complete nothing happens.
	 */
	private void handleTutorial(){
		if(!userInfo.getBoolean(getString(R.string.PSB_TUTORIAL_COMPLETE), false)){
			int currentStep = userInfo.getInt(getString(R.string.PSB_CURRENT_TUTORIAL_STEP), 1);
			FrameLayout tutorialView = (FrameLayout)findViewById(R.id.tutorial_view);
			TextView nextButton = (TextView)tutorialView.findViewById(R.id.tutorial_next_button);
			Animation bounceArrow_left = AnimationUtils.loadAnimation(this, R.anim.tutorial_arrow_left);
			Animation bounceArrow_right = AnimationUtils.loadAnimation(this, R.anim.tutorial_arrow_right);
			Animation throbNextbutton = AnimationUtils.loadAnimation(this, R.anim.throbbing_button);

			// All arrows are hidden first so only the current step's arrows remain visible.
			ImageView psb_checkin_arrow = (ImageView)findViewById(R.id.live_game_screen_checkin_psb_tutorial_arrow);
			psb_checkin_arrow.clearAnimation();
			psb_checkin_arrow.setVisibility(View.GONE);

			ImageView psb_bingo_ball_arrow = (ImageView)findViewById(R.id.live_game_screen_bingo_ball_psb_tutorial_arrow);
			psb_bingo_ball_arrow.clearAnimation();
			psb_bingo_ball_arrow.setVisibility(View.GONE);

			ImageView psb_pattern_arrow = (ImageView)findViewById(R.id.live_game_screen_pattern_psb_tutorial_arrow);
			psb_pattern_arrow.clearAnimation();
			psb_pattern_arrow.setVisibility(View.GONE);

			ImageView psb_selected_card_arrow = (ImageView)findViewById(R.id.live_game_screen_selected_card_psb_tutorial_arrow);
			psb_selected_card_arrow.clearAnimation();
			psb_selected_card_arrow.setVisibility(View.GONE);

			ImageView psb_buy_cards_arrow = (ImageView)findViewById(R.id.live_game_screen_buy_cards_psb_tutorial_arrow);
			psb_buy_cards_arrow.clearAnimation();
			psb_buy_cards_arrow.setVisibility(View.GONE);

			ImageView psb_daub_card_arrow = (ImageView)findViewById(R.id.live_game_screen_daub_card_psb_tutorial_arrow);
			psb_daub_card_arrow.clearAnimation();
			psb_daub_card_arrow.setVisibility(View.GONE);

			ImageView psb_daub_number_grid_arrow = (ImageView)findViewById(R.id.live_game_screen_daub_number_grid_psb_tutorial_arrow);
			psb_daub_number_grid_arrow.clearAnimation();
			psb_daub_number_grid_arrow.setVisibility(View.GONE);

			llLogger.debugLog("current_step: " + currentStep);
			// Steps 1 to 7 show text and arrows (step 7 only text, step 6 two arrows); step 8
			// hides the overlay and marks the tutorial complete; any other value only hides it.
			switch(currentStep){
			case 1:
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_screen_tutorial_text_1));
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				psb_checkin_arrow.setVisibility(View.VISIBLE);
				tutorialView.setVisibility(View.VISIBLE);
				nextButton.startAnimation(throbNextbutton);
				psb_checkin_arrow.startAnimation(bounceArrow_right);
				break;
			case 2:
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_screen_tutorial_text_2));
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				psb_bingo_ball_arrow.setVisibility(View.VISIBLE);
				tutorialView.setVisibility(View.VISIBLE);
				nextButton.startAnimation(throbNextbutton);
				psb_bingo_ball_arrow.startAnimation(bounceArrow_left);
				break;
			case 3:
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_screen_tutorial_text_3));
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				psb_pattern_arrow.setVisibility(View.VISIBLE);
				tutorialView.setVisibility(View.VISIBLE);
				nextButton.startAnimation(throbNextbutton);
				psb_pattern_arrow.startAnimation(bounceArrow_left);
				break;
			case 4:
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_screen_tutorial_text_4));
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				psb_selected_card_arrow.setVisibility(View.VISIBLE);
				tutorialView.setVisibility(View.VISIBLE);
				nextButton.startAnimation(throbNextbutton);
				psb_selected_card_arrow.startAnimation(bounceArrow_right);
				break;
			case 5:
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_screen_tutorial_text_5));
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				psb_buy_cards_arrow.setVisibility(View.VISIBLE);
				tutorialView.setVisibility(View.VISIBLE);
				nextButton.startAnimation(throbNextbutton);
				psb_buy_cards_arrow.startAnimation(bounceArrow_right);
				break;
			case 6:
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_screen_tutorial_text_6));
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				psb_daub_number_grid_arrow.setVisibility(View.VISIBLE);
				psb_daub_card_arrow.setVisibility(View.VISIBLE);
				tutorialView.setVisibility(View.VISIBLE);
				nextButton.startAnimation(throbNextbutton);
				psb_daub_number_grid_arrow.startAnimation(bounceArrow_right);
				psb_daub_card_arrow.startAnimation(bounceArrow_left);
				break;
			case 7:
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_screen_tutorial_text_7));
				((TextView)tutorialView.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tutorialView.setVisibility(View.VISIBLE);
				nextButton.startAnimation(throbNextbutton);
				break;
			case 8:
				tutorialView.setVisibility(View.GONE);
				userInfoEditor.putBoolean(getString(R.string.PSB_TUTORIAL_COMPLETE), true);
				userInfoEditor.commit();
				break;
			default:
				tutorialView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cycles the three "any bingo" example cards on the pattern panel; the constructor resets the
	 * panel to card 1 so every new timer starts from the same frame.
	 */
	private class LLAnimationCountDownTimer extends CountDownTimer{
		private int count = 0;
		public LLAnimationCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			LinearLayout smallCardContainer = (LinearLayout)findViewById(R.id.game_screen_games_pattern_card_linear_layout);
			smallCardContainer.findViewById(R.id.home_screen_small_bingo_card).setVisibility(View.GONE);
			smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_3).setVisibility(View.GONE);
			smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_2).setVisibility(View.GONE);
			smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_1).setVisibility(View.VISIBLE);
			count = 0;
		}

		/**
		 * Each frame stays for two ticks: ticks at count 0 and 2 change nothing, count 1 shows
		 * card 2, count 3 shows card 3, and count 5 shows card 1 and sets count to -1 so the
		 * increment makes it 0.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			LinearLayout smallCardContainer = (LinearLayout)findViewById(R.id.game_screen_games_pattern_card_linear_layout);
			if(count == 1){
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_1).setVisibility(View.GONE);
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_3).setVisibility(View.GONE);
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_2).setVisibility(View.VISIBLE);
			} else if(count == 3){
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_1).setVisibility(View.GONE);
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_2).setVisibility(View.GONE);
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_3).setVisibility(View.VISIBLE);
			} else if(count >= 5){
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_3).setVisibility(View.GONE);
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_2).setVisibility(View.GONE);
				smallCardContainer.findViewById(R.id.home_screen_small_bingo_card_1).setVisibility(View.VISIBLE);
				count = -1;
			}
			count++;
		}

		@Override
		public void onFinish() {
			llLogger.debugLog("LLAnimationCountDownTimer:onFinish");
		}	
	}

	/**
	 * Sends one daub change; it neither shows the spinner nor sets isLoading, so play continues
	 * while it runs.
	 */
	private class DaubingHandler extends AsyncTask<String,Integer,String>{
		@Override
		protected String doInBackground(String... params) {
			try{
				llLogger.debugLog("DaubingHandler:doInBackground");
				// Expects exactly two params, the JSON body and the path; any other count returns
				// null and onPostExecute shows the general error.
				if(params.length == 2){
					String jsonString = params[0];
					String path = params[1];

					String s = llBackend.sendToBackend(jsonString, path);
					if(s != null){
						llLogger.debugLog("DaubHandler:doInBackground:result: " + s);
						try {
							JSONObject json = new JSONObject(s); // convert String to JSONObject
							// Only a response without ERROR and with DATA_TYPE updates the stored
							// account, and it must then carry ACCOUNT_INFO.
							if(!json.has(getString(R.string.ERROR)) && json.has(getString(R.string.DATA_TYPE))){
								JSONObject oldJsonAccount = new JSONObject(userInfo.getString(getString(R.string.ACCOUNT_INFO), "{}"));
								JSONObject newJsonAccount = json.getJSONObject(getString(R.string.ACCOUNT_INFO));
								int coins_delta = 0;
								// The coin delta compares old and new counts, e.g. 100 then 150
								// gives 1 and 150 then 100 gives -1; no stored account, or equal
								// counts, gives 0.
								if(oldJsonAccount != null && oldJsonAccount.length() > 0){
									if(oldJsonAccount.getInt(getString(R.string.COINS)) < newJsonAccount.getInt(getString(R.string.COINS))){
										coins_delta = 1;
									} else if(oldJsonAccount.getInt(getString(R.string.COINS)) > newJsonAccount.getInt(getString(R.string.COINS))){
										coins_delta = -1;
									}
								}

								userInfoEditor.putInt(getString(R.string.COINS_DELTA), coins_delta);
								userInfoEditor.putString(getString(R.string.ACCOUNT_INFO), newJsonAccount.toString());
								userInfoEditor.commit();
							}
							// The raw response is returned whether or not the account update
							// succeeded, leaving interpretation to onPostExecute.
							return s;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return s;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread: force-upgrade first, then the daub result, else an error toast;
		 * any exception is caught so a bad response cannot crash the screen.
		 */
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			try{
				llLogger.debugLog("DaubingHandler:onPostExecute");
				// A null or empty response means the request failed and gives the general error
				// toast.
				if(result != null && !result.equals("")){
					try {
						JSONObject json = new JSONObject(result); // convert String to JSONObject

						// A FORCE_UPGRADE field overrides everything else; the package is saved
						// for the market link opened in onActivityResult.
						if(json.has(getString(R.string.FORCE_UPGRADE))){
							llLogger.debugLog("force_upgrade");

							userInfoEditor.putString(getString(R.string.UPGRADE_PACKAGE), json.getString(getString(R.string.UPGRADE_PACKAGE)));
							userInfoEditor.commit();

							Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
							intent.putExtra(getString(R.string.confirm_header), getString(R.string.new_version_label));
							intent.putExtra(getString(R.string.confirm_message), json.getString(getString(R.string.FORCE_UPGRADE)));
							intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.confirm_upgrade_label));
							intent.putExtra(getString(R.string.confirm_cancel_label), getString(R.string.confirm_exit_label));
							startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
						} else if(!json.has(getString(R.string.ERROR)) && json.has(getString(R.string.DATA_TYPE))){
							if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.DAUB_UPDATED))){
								llLogger.debugLog("daub_updated");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}

								// An XP gain sets XP_DELTA so updateAccountInfo below animates the
								// header, and shows the "+N XP" label.
								if(json.getJSONObject(getString(R.string.DATA)).has(getString(R.string.XP_EARNED))){
									int xp_earned = json.getJSONObject(getString(R.string.DATA)).getInt(getString(R.string.XP_EARNED));
									if(xp_earned > 0){
										userInfoEditor.putInt(getString(R.string.XP_DELTA), 1);
										userInfoEditor.commit();
										performXPAnimation(xp_earned);
									}
								}

								// A non-empty level-up message sets LEVEL_DELTA and opens the
								// level-up popup with the coin bonus.
								if(json.getJSONObject(getString(R.string.DATA)).has(getString(R.string.LEVELUP_MSG)) && json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_MSG)).length() > 0){
									userInfoEditor.putInt(getString(R.string.LEVEL_DELTA), 1);
									userInfoEditor.commit();

									Intent intent = new Intent(LBGameScreen.this, LBLevelupPopup.class);
									intent.putExtra(getString(R.string.confirm_header), getString(R.string.levelup_header));
									intent.putExtra(getString(R.string.confirm_message), json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_MSG)));
									intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.levelup_accept_label));
									intent.putExtra(getString(R.string.LEVELUP_COIN_BONUS), json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_COIN_BONUS)));
									startActivityForResult(intent, LEVELUP_POPUP_ID);
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.DAUB_NOT_UPDATED))){
								llLogger.debugLog("daub_not_updated");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
							}
							// Plays whatever coin, XP or level deltas were stored by
							// doInBackground and the branch above.
							updateAccountInfo();
						} else{
							llLogger.debugLog("error");
							if(json.has(getString(R.string.ERROR)) && json.getJSONObject(getString(R.string.ERROR)).has(getString(R.string.ERROR_MESSAGE))){
								toast(json.getJSONObject(getString(R.string.ERROR)).getString(getString(R.string.ERROR_MESSAGE)));
							} else{
								toast(getString(R.string.GENERAL_ERROR_MESSAGE));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else{
					toast(getString(R.string.GENERAL_ERROR_MESSAGE));
				}

				// Removed only on this path; an exception thrown earlier in the outer try leaves
				// the task in the list until onDestroy.
				handlerList.remove(this);
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Registers the task for cancellation in onDestroy.
		 */
		protected void onPreExecute(){
			super.onPreExecute();
			try{
				llLogger.debugLog("DaubHandler:onPreExecute");
				handlerList.add(this);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs check-in, bingo, invite and buy-card requests: onPreExecute locks the screen,
	 * doInBackground stores returned account and game data in preferences, and onPostExecute
	 * redraws and reacts to the response's DATA_TYPE.
	 */
	private class BackendHandler extends AsyncTask<String,Integer,String>{

		@Override
		protected String doInBackground(String... params) {
			try{
				llLogger.debugLog("BackendHandler:doInBackground");
				if(params.length == 2){
					String jsonString = params[0];
					String path = params[1];

					// Blocking network call, which is why it runs off the UI thread here.
					String s = llBackend.sendToBackend(jsonString, path);
					if(s != null){
						try {
							llLogger.debugLog("BackendHandler:doInBackground:result: " + s);
							JSONObject json = new JSONObject(s); // convert String to JSONObject
							// The store step happens in the background so that onPostExecute's
							// updateGameScreen already reads the new game data.
							if(!json.has(getString(R.string.ERROR)) && json.has(getString(R.string.DATA_TYPE))){
								JSONObject oldJsonAccount = new JSONObject(userInfo.getString(getString(R.string.ACCOUNT_INFO), "{}"));
								JSONObject newJsonAccount = json.getJSONObject(getString(R.string.ACCOUNT_INFO));

								int coins_delta = 0;
								if(oldJsonAccount != null && oldJsonAccount.length() > 0){
									if(oldJsonAccount.getInt(getString(R.string.COINS)) < newJsonAccount.getInt(getString(R.string.COINS))){
										coins_delta = 1;
									} else if(oldJsonAccount.getInt(getString(R.string.COINS)) > newJsonAccount.getInt(getString(R.string.COINS))){
										coins_delta = -1;
									}
								}

								// Same coin-delta rule as DaubingHandler; both values are
								// committed together with the game data below.
								userInfoEditor.putInt(getString(R.string.COINS_DELTA), coins_delta);
								userInfoEditor.putString(getString(R.string.ACCOUNT_INFO), newJsonAccount.toString());

								// A check-in response carries the whole game, saved under GAME_ID
								// plus "_" plus its id; the screen re-reads it through the
								// selected-game key.
								if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.USER_CHECKED_IN))){
									// update the saved game's info
									JSONObject jsonData = json.getJSONObject(getString(R.string.DATA));
									userInfoEditor.putString(getString(R.string.GAME_ID) + "_" + jsonData.getInt(getString(R.string.GAME_ID)), jsonData.toString());

									// update games_info
									String[] gameIdString = userInfo.getString(getString(R.string.game_selected), null).split("_");
									JSONArray jsonGames = new JSONArray(userInfo.getString(getString(R.string.GAMES_INFO), "[]"));
									for(int i = 0; i < jsonGames.length(); i++){
										if(jsonGames.getJSONObject(i).getInt(getString(R.string.GAME_ID)) == Integer.parseInt(gameIdString[2])){
											jsonGames.getJSONObject(i).put(getString(R.string.NUMBER_DAYS_NOT_CHECKED_IN), jsonData.getInt(getString(R.string.NUMBER_DAYS_NOT_CHECKED_IN)));
											userInfoEditor.putString(getString(R.string.GAMES_INFO), jsonGames.toString());
										}
									}
								} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.BINGO_VERIFIED)) ||
										json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.CARD_BOUGHT))){
									JSONObject jsonData = json.getJSONObject(getString(R.string.DATA));
									userInfoEditor.putString(getString(R.string.GAME_ID) + "_" + jsonData.getInt(getString(R.string.GAME_ID)), jsonData.toString());
								}
								userInfoEditor.commit();
							}

							return s;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return s;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Handles the response on the UI thread: force upgrade first, then one branch per
		 * DATA_TYPE, else an error toast; at the end it hides the spinner and clears isLoading.
		 */
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			try{
				llLogger.debugLog("BackendHandler:onPostExecute");
				if(result != null){
					try {
						JSONObject json = new JSONObject(result); // convert String to JSONObject
						// An upgrade demand overrides the response; the package is saved for the
						// market link opened from onActivityResult.
						if(json.has(getString(R.string.FORCE_UPGRADE))){
							llLogger.debugLog("force_upgrade");
							userInfoEditor.putString(getString(R.string.UPGRADE_PACKAGE), json.getString(getString(R.string.UPGRADE_PACKAGE)));
							userInfoEditor.commit();
							Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
							intent.putExtra(getString(R.string.confirm_header), getString(R.string.new_version_label));
							intent.putExtra(getString(R.string.confirm_message), json.getString(getString(R.string.FORCE_UPGRADE)));
							intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.confirm_upgrade_label));
							intent.putExtra(getString(R.string.confirm_cancel_label), getString(R.string.confirm_exit_label));
							startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
						} else if(!json.has(getString(R.string.ERROR)) && json.has(getString(R.string.DATA_TYPE))){
							if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.USER_CHECKED_IN))){
								llLogger.debugLog("user checked in");
								// Redraws from the game data doInBackground just stored, removing
								// the not-checked-in overlay.
								updateGameScreen(userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), 0));
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
								if(checkinSuccessSound != null && !checkinSuccessSound.isPlaying()){
									checkinSuccessSound.start();
								}

								if(json.getJSONObject(getString(R.string.DATA)).has(getString(R.string.XP_EARNED))){
									int xp_earned = json.getJSONObject(getString(R.string.DATA)).getInt(getString(R.string.XP_EARNED));
									if(xp_earned > 0){
										userInfoEditor.putInt(getString(R.string.XP_DELTA), 1);
										userInfoEditor.commit();
										performXPAnimation(xp_earned);
									}
								}

								if(json.getJSONObject(getString(R.string.DATA)).has(getString(R.string.LEVELUP_MSG)) && json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_MSG)).length() > 0){
									userInfoEditor.putInt(getString(R.string.LEVEL_DELTA), 1);
									userInfoEditor.commit();

									Intent intentLevelup = new Intent(LBGameScreen.this, LBLevelupPopup.class);
									intentLevelup.putExtra(getString(R.string.confirm_header), getString(R.string.levelup_header));
									intentLevelup.putExtra(getString(R.string.confirm_message), json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_MSG)));
									intentLevelup.putExtra(getString(R.string.LEVELUP_COIN_BONUS), json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_COIN_BONUS)));
									intentLevelup.putExtra(getString(R.string.confirm_ok_label), getString(R.string.levelup_accept_label));
									startActivityForResult(intentLevelup, LEVELUP_POPUP_ID);
								}

							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.INVALID_CHECKIN_USER_NEEDS_TO_PAY))){
								llLogger.debugLog("user needs mulligans");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
									intent.putExtra(getString(R.string.confirm_header), getString(R.string.game_screen_exchange_cards_header));
									intent.putExtra(getString(R.string.confirm_message), json.getString(getString(R.string.MESSAGE)));
									intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.game_screen_checkin_label));
									startActivityForResult(intent, PAY_FOR_MISSED_DAYS_ACTIVTY_ID);

									if(failSound != null && !failSound.isPlaying()){
										failSound.start();
									}
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.USER_INVALID_CHECKIN_NOT_ENOUGH_COINS_TO_PAY_FOR_MISSED_DAYS))){
								llLogger.debugLog("User doesnt have enough coins to cover missed days");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
									intent.putExtra(getString(R.string.confirm_header), getString(R.string.game_screen_exchange_cards_header));
									intent.putExtra(getString(R.string.confirm_message), json.getString(getString(R.string.MESSAGE)));
									intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.game_screen_get_coins_label));
									startActivityForResult(intent, BUY_COINS_FOR_CHECKIN_ACTIVITY_ID);

									if(failSound != null && !failSound.isPlaying()){
										failSound.start();
									}
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.INVALID_CHECKIN_GAME_OVER))){
								llLogger.debugLog("Invalid checkin, game already over.");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
								if(failSound != null && !failSound.isPlaying()){
									failSound.start();
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.INVALID_BINGO_GAME_OVER))){
								llLogger.debugLog("invalid bingo, game already over");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
								if(failSound != null && !failSound.isPlaying()){
									failSound.start();
								}

							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.BINGO_ALREADY_VERIFIED))){
								llLogger.debugLog("bingo already verified");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.BINGO_VERIFIED))){
								llLogger.debugLog("bingo verified");
								// Set before the redraw so updateCard does not open a second bingo
								// popup over the one opened below.
								recentBingo = true;
								updateGameScreen(userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), 0));
								// Set again after the redraw, because updateGameScreen rebuilt the
								// layout and this background starts hidden.
								findViewById(R.id.game_screen_successful_bingo_background).setVisibility(LinearLayout.VISIBLE);

								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									Intent intent = new Intent(LBGameScreen.this, LBConfirmPopup.class);
									intent.putExtra(getString(R.string.confirm_header), getString(R.string.game_screen_popup_bingo_header) + " " + userInfo.getString(getString(R.string.LL_USER_NAME), "") + "!");
									intent.putExtra(getString(R.string.confirm_message), json.getString(getString(R.string.MESSAGE)));
									intent.putExtra(getString(R.string.confirm_cancel_label), getString(R.string.game_screen_back_to_game_label));
									intent.putExtra(getString(R.string.confirm_ok_label), getString(R.string.game_screen_go_to_lobby_label));
									startActivityForResult(intent, SUCCESSFUL_BINGO_ACTIVITY_ID);
								}

								if(bingoSuccessSound != null && !bingoSuccessSound.isPlaying()){
									bingoSuccessSound.start();
								}
								if(fireworksSound != null && !fireworksSound.isPlaying()){
									fireworksSound.start();
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.INVALID_BINGO_NOT_A_BINGO))){
								llLogger.debugLog("invalid bingo, not a bingo");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
								if(failSound != null && !failSound.isPlaying()){
									failSound.start();
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.INVALID_BINGO_CARD_USED_AS_PAYMENT))){
								llLogger.debugLog("invalid bingo, card used as payment");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
								if(failSound != null && !failSound.isPlaying()){
									failSound.start();
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.FRIEND_INVITED))){
								llLogger.debugLog("friend invited");
								// Redraws the screen after a successful invite.
								updateGameScreen(userInfo.getInt(getString(R.string.CURRENT_CARD_NUMBER), 0));
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.EMAIL_ALREADY_INVITED))){
								llLogger.debugLog("Invalid invite, email already invited");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.EMAIL_ALREADY_KNOWN))){
								llLogger.debugLog("invalid email, email already known");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.ONLY_ONE_INVITE_PER_DAY))){
								llLogger.debugLog("only one invite per day");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.CANT_INVITE_INVALID_EMAIL))){
								llLogger.debugLog("cant invite invalid email");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.CARD_BOUGHT))){
								llLogger.debugLog("card bought");
								// Redraws with card 0 selected.
								updateGameScreen(0);
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}

								if(json.getJSONObject(getString(R.string.DATA)).has(getString(R.string.XP_EARNED))){
									int xp_earned = json.getJSONObject(getString(R.string.DATA)).getInt(getString(R.string.XP_EARNED));
									if(xp_earned > 0){
										userInfoEditor.putInt(getString(R.string.XP_DELTA), 1);
										userInfoEditor.commit();

										performXPAnimation(xp_earned);
									}
								}

								if(json.getJSONObject(getString(R.string.DATA)).has(getString(R.string.LEVELUP_MSG)) && json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_MSG)).length() > 0){
									userInfoEditor.putInt(getString(R.string.LEVEL_DELTA), 1);
									userInfoEditor.commit();

									Intent intentLevelup = new Intent(LBGameScreen.this, LBLevelupPopup.class);
									intentLevelup.putExtra(getString(R.string.confirm_header), getString(R.string.levelup_header));
									intentLevelup.putExtra(getString(R.string.confirm_message), json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_MSG)));
									intentLevelup.putExtra(getString(R.string.confirm_ok_label), getString(R.string.levelup_accept_label));
									intentLevelup.putExtra(getString(R.string.LEVELUP_COIN_BONUS), json.getJSONObject(getString(R.string.DATA)).getString(getString(R.string.LEVELUP_COIN_BONUS)));
									startActivityForResult(intentLevelup, LEVELUP_POPUP_ID);
								}

							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.CANT_BUY_CARD_GAME_ALREADY_OVER))){
								llLogger.debugLog("cant buy game already over");
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
							} else if(json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.CANT_BUT_CARD_NOT_ENOUGH_COINS))){
								llLogger.debugLog("cant buy not enough coins"); 
								if(!json.getString(getString(R.string.MESSAGE)).equals("")){
									toast(json.getString(getString(R.string.MESSAGE)));
								}
								// When coins are short the account popup opens after the toast.
								Intent intent = new Intent(LBGameScreen.this, LBAccountPopup.class).putExtra("type", "no_carot");
								startActivityForResult(intent, PAYMENT_ACTIVITY_ID);
							}
							// Plays any coin, XP or level deltas stored by doInBackground and the
							// branches above.
							updateAccountInfo();
						} else{
							llLogger.debugLog("error");
							if(json.has(getString(R.string.ERROR)) && json.getJSONObject(getString(R.string.ERROR)).has(getString(R.string.ERROR_MESSAGE))){
								toast(json.getJSONObject(getString(R.string.ERROR)).getString(getString(R.string.ERROR_MESSAGE)));
							} else{
								toast(getString(R.string.GENERAL_ERROR_MESSAGE));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else{
					toast(getString(R.string.GENERAL_ERROR_MESSAGE));
				}
				// Reached after every handled response, including errors and null; only an
				// exception thrown earlier in the outer try skips it.
				findViewById(R.id.game_screen_spinner).setVisibility(LinearLayout.GONE);
				isLoading = false;
				handlerList.remove(this);
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Shows the spinner and sets isLoading before the request starts, so handlers that check
		 * the flag ignore taps until onPostExecute clears it.
		 */
		protected void onPreExecute(){
			super.onPreExecute();
			try{
				llLogger.debugLog("BackendHandler:onPreExecute");
				findViewById(R.id.game_screen_spinner).setVisibility(LinearLayout.VISIBLE);
				isLoading = true;
				handlerList.add(this);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
