/*
 * Shows a player's current and past bingo games, built from JSON cached in the default shared
 * preferences, and keeps that cache in step with a backend. updateHomeScreen rebuilds the whole
 * layout from the cached GAMES_INFO and PAST_GAMES_INFO arrays, then starts an LLCountDownTimer
 * whose 200 ms ticks redraw ball-call countdowns and cycle small card images. Click handlers and
 * popup results send JSON requests through BackendHandler. Its background step writes the reply
 * into preferences; its UI-thread step then opens the game screen, removes a bubble, rebuilds the
 * lobby or shows an error. The isLoading flag keeps most clicks from starting a second request or
 * popup while one is pending, and a stored tutorial step gates game clicks until the lobby
 * tutorial is past step 4.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * Every helper field is created in onCreate and released in onDestroy, and the layout is replaced
 * wholesale by updateHomeScreen, so view references found through findViewById are only good until
 * the next rebuild.
 */
public class LBGameLobbyScreen extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the launched popups apart
	 * only by these values, so each must stay distinct. PAYMENT and HOW_TO_PLAY have no branch of
	 * their own and fall to the final else, which only clears isLoading.
	 */
	private static final int FORCE_UPGRADE_POPUP_ID = 87927;
	private static final int MY_CARDS_ACTIVITY_ID = 87923;
	private static final int PAYMENT_ACTIVITY_ID = 87925;
	private static final int PROMPT_REFRESH_ACTIVITY_ID = 87926;
	private static final int HOW_TO_PLAY_ACTIVITY_ID = 87928;
	private static final int VERIFY_DELETE_PAST_GAME_ACTIVITY_ID = 87924;

	private ObdeNiaBackendHandler llBackend;
	private ObdeNiaLogger llLogger;
	private SharedPreferences userInfo;
	/**
	 * One editor shared by the UI thread and BackendHandler.doInBackground; each group of puts is
	 * followed by commit() before the values are read back.
	 */
	private SharedPreferences.Editor userInfoEditor;
	/**
	 * True while a backend request or a popup started from this screen is pending; set in
	 * onPreExecute and in several click handlers, cleared in onPostExecute and onActivityResult,
	 * and checked before a new request or popup is started.
	 */
	private boolean isLoading;
	/**
	 * Requests in flight: each BackendHandler adds itself in onPreExecute and removes itself in
	 * onPostExecute, so onDestroy can cancel whatever is still running.
	 */
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	private LocalyticsSession localyticsSession;
	/**
	 * At most one countdown timer runs; every place that starts one first cancels and nulls the
	 * previous one.
	 */
	private CountDownTimer timer;
	/**
	 * Views given a coin animation in updateAccountInfo, kept so onDestroy can clear their
	 * animations; the same coins view is added again on each coin change.
	 */
	private ArrayList<View> animatedViewList;
	/**
	 * Short sound effects for coins gained, coins lost and button clicks, created once in onCreate
	 * and released in onDestroy.
	 */
	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	private MediaPlayer buttonClickSound;

	/**
	 * Loaded on first use in updateAccountInfo and reused for every later coin change.
	 */
	Animation valueDecreaseAnimation;
	Animation valueIncreaseAnimation;

	/**
	 * Changed only by the connection callbacks, so it stays false between bindService and
	 * onServiceConnected.
	 */
	boolean mBound = false;

	/**
	 * Only records whether the music service is bound; the binder passed in is not kept or used.
	 */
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: preferences, backend, sound players and both lists must exist before
		// updateHomeScreen, which reads preferences, adds to animatedViewList and starts the
		// timer.
		super.onCreate(savedInstanceState);

		llLogger = new ObdeNiaLogger(getString(R.string.LL) + getClass().getName());
		llLogger.debugLog("onCreate");

		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();

		llBackend = new ObdeNiaBackendHandler(getString(R.string.LL));

		isLoading = false;

		creditAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.win_coins);
		debitAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.pay_coin);
		buttonClickSound = MediaPlayer.create(getApplicationContext(), R.raw.button_click);

		handlerList = new ArrayList<AsyncTask<String, Integer, String>>();
		animatedViewList = new ArrayList<View>();

		updateHomeScreen();

		// The analytics session is opened only when the dashboard setting LOCALYTICS equals 1; any
		// failure is printed and the screen carries on without it.
		if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
			try {
				localyticsSession = new LocalyticsSession(getApplicationContext(), getString(R.string.locallytics_key));
				localyticsSession.open();
				localyticsSession.tagScreen(getClass().getName());
				localyticsSession.upload();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onStart() {
		// Binds the background music service unless the mute preference is set, and replaces any
		// running timer so the countdowns restart when the screen comes back into view.
		super.onStart();
		llLogger.debugLog("onStart");

		if ((!userInfo.getBoolean(getString(R.string.MUTE_BACKGROUND_MUSIC), false)) && (!mBound) && (mConnection != null)) {
			Intent intent = new Intent(this, LBBackgroundMusicService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// 86400000 ms is 24 hours of ticks at 200 ms each; the countdown text is computed from
		// SystemClock, so the timer's own remaining time is never shown.
		timer = new LLCountDownTimer(86400000, 200).start();

	}

	@Override
	protected void onStop() {
		// Unbinding and cancelling here means no music binding is held and no ticks run while the
		// lobby is hidden; onStart restores both.
		super.onStop();
		llLogger.debugLog("onStop");

		if ((mBound) && (mConnection != null)) {
			unbindService(mConnection);
			mBound = false;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		llLogger.debugLog("onResume");

		if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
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
		// The session is closed before the superclass call and uploaded only when the LOCALYTICS
		// setting is 1; errors are printed and ignored.
		llLogger.debugLog("onPause");

		if (localyticsSession != null) {
			try {
				localyticsSession.close();
				if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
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
		// Releases everything the activity holds: the timer, the three MediaPlayers, running
		// requests (cancel(true) lets their threads be interrupted), view animations, the service
		// binding and finally the drawable callbacks of the whole layout.
		super.onDestroy();
		llLogger.debugLog("onDestroy");

		llLogger = null;
		llBackend = null;
		userInfo = null;
		userInfoEditor = null;

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (creditAccountSound != null) {
			creditAccountSound.release();
			creditAccountSound = null;
		}
		if (debitAccountSound != null) {
			debitAccountSound.release();
			debitAccountSound = null;
		}
		if (buttonClickSound != null) {
			buttonClickSound.release();
			buttonClickSound = null;
		}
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

		if ((mBound) && (mConnection != null)) {
			unbindService(mConnection);
			mBound = false;
		}
		// Detaches backgrounds and empties the view tree so the drawables no longer point back at
		// views of this activity.
		unbindDrawables(findViewById(R.id.home_screen_root_view));

		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches that start a new BackendHandler leave isLoading for that request to clear; the
		// others clear it themselves. updateAccountInfo runs at the end in every case, so a coin
		// change stored while the popup was open is shown on return.
		super.onActivityResult(requestCode, resultCode, data);
		llLogger.debugLog("onActivityResult: " + requestCode);

		if (requestCode == MY_CARDS_ACTIVITY_ID) {
			// A RESULT_OK from the game screen closes the lobby too and passes RESULT_OK up to
			// whatever started it; any other result puts the refresh button back.
			if (resultCode == RESULT_OK) {
				((ImageView) findViewById(R.id.home_screen_refresh_button)).setVisibility(View.GONE);
				findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);
				setResult(RESULT_OK);
				finish();
			}
			else {
				findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
				((ImageView) findViewById(R.id.home_screen_refresh_button)).setVisibility(View.VISIBLE);
				isLoading = false;
			}

			// The tutorial overlay may have been hidden when the game was opened, so it is redrawn
			// from the stored step.
			handleTutorial();

		}
		else if (requestCode == VERIFY_DELETE_PAST_GAME_ACTIVITY_ID) {
			if (resultCode == RESULT_OK) {
				try {
					// game_selected holds the bubble tag written by removePastGameClickHandler;
					// after splitting on underscores, piece index 2 is sent as the game id.
					String[] gameIdString = userInfo.getString(getString(R.string.game_selected), "").split("_");
					if (gameIdString.length > 1) {

						new BackendHandler().execute(new String[] {
								new JSONObject().put(getString(R.string.LL_USER_ID),
										userInfo.getInt(getString(R.string.LL_USER_ID), 0))
										.put(getString(R.string.GAME_ID), gameIdString[2])
										.put(getString(R.string.CURRENT_SESSION_ID),
												userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null)).toString(),
								getString(R.string.ARCHIVE_USER_CARDS_PATH) });
						// The cached single-game data, stored by BackendHandler under GAME_ID plus
						// "_" plus the id, is dropped at once rather than after the archive reply
						// arrives.
						userInfoEditor.remove(getString(R.string.GAME_ID) + "_" + gameIdString[2]);
						userInfoEditor.commit();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				isLoading = false;
			}

		}
		else if (requestCode == PROMPT_REFRESH_ACTIVITY_ID) {
			// The refresh prompt's OK reloads the lobby with the same request refreshClickHandler
			// sends, so a GAME_LOBBY_DATA reply rebuilds the screen.
			if (resultCode == RESULT_OK) {
				try {
					new BackendHandler()
							.execute(new String[] {
									new JSONObject()
											.put(getString(R.string.LL_USER_ID),
													userInfo.getInt(getString(R.string.LL_USER_ID), 0))
											.put(getString(R.string.CURRENT_SESSION_ID),
													userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null))
											.toString(), getString(R.string.PSB_LOBBY_PATH) });
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				isLoading = false;
			}
		}
		else if (requestCode == FORCE_UPGRADE_POPUP_ID) {
			// OK opens the market details page for the stored UPGRADE_PACKAGE, falling back to
			// this app's own package name; declining the upgrade closes the lobby.
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ userInfo.getString(getString(R.string.UPGRADE_PACKAGE), getPackageName()))));
			}
			else {
				finish();
			}
			isLoading = false;
		}
		else {
			isLoading = false;
		}

		updateAccountInfo();
	}

	/**
	 * Shows message for Toast.LENGTH_LONG using the custom toast_view layout in place of the stock
	 * toast look.
	 */
	private void toast(String message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));

		((TextView) layout.findViewById(R.id.toast_text)).setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Walks the view tree depth first, clearing each background drawable's callback so it no
	 * longer refers to its view, then empties each ViewGroup once its children are done. Expects a
	 * non-null view.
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
	 * Rebuilds the lobby from cached JSON: stops the timer, tears down the old layout, inflates a
	 * fresh one, adds one bubble per current and past game, then refreshes the account bar and
	 * tutorial and starts a new timer. A JSONException from any game skips every later step,
	 * including the new timer, and keeps the bubbles added so far.
	 */
	private void updateHomeScreen() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		llLogger.debugLog("updateHomeScreen");

		View rootView = findViewById(R.id.home_screen_root_view);
		// On the first call, from onCreate, no layout is set yet, so rootView is null and the
		// teardown is skipped.
		if (rootView != null) {
			unbindDrawables(findViewById(R.id.home_screen_root_view));
			System.gc();
		}

		setContentView(R.layout.home_screen_view);
		// the shared layout hides the refresh button, which only this lobby has
		findViewById(R.id.home_screen_refresh_button).setVisibility(View.VISIBLE);

		try {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			double screenDensityScalingFactor = getResources().getDisplayMetrics().density;

			// Populate list of my games
			LinearLayout myGames = (LinearLayout) findViewById(R.id.home_screen_my_games_linear_layout);
			// GAMES_INFO defaults to an empty array, so with nothing cached the loop adds no
			// bubbles.
			JSONArray json = new JSONArray(userInfo.getString(getString(R.string.GAMES_INFO), "[]"));

			llLogger.debugLog(json.toString());

			for (int i = 0; i < json.length(); i++) {

				// Process each json element as a game data bubble which gets
				// added to the list
				RelativeLayout gameLinearLayout = (RelativeLayout) inflater.inflate(R.layout.home_screen_games_bubble_view,
						myGames, false);

				// getCurrent() gives the drawable in use when the background is a state list; the
				// cast expects a shape. The 0.75 dp stroke is rounded to whole pixels: density 2.0
				// gives 1.5, rounded to 2 px; density 1.0 gives 0.75, rounded to 1 px.
				GradientDrawable bgShapeDrawable = (GradientDrawable) gameLinearLayout
						.findViewById(R.id.home_screen_bubble).getBackground().getCurrent();
				bgShapeDrawable.setStroke((int) Math.round(0.75 * screenDensityScalingFactor),
						getResources().getColor(R.color.border_orange));

				TextView startDate = (TextView) gameLinearLayout.findViewById(R.id.home_screen_games_start_date_value);
				startDate.setText(json.getJSONObject(i).getString(getString(R.string.START_DATE)));

				TextView endDate = (TextView) gameLinearLayout.findViewById(R.id.home_screen_games_end_date_value);
				endDate.setText(json.getJSONObject(i).getString(getString(R.string.END_DATE)));

				TextView ballCallValue = (TextView) gameLinearLayout.findViewById(R.id.home_screen_games_ball_call_value);
				// A blank placeholder; the timer writes the countdown into this view on its next
				// tick.
				ballCallValue.setText(" ");

				// A called bingo turns the title red with the called label and relabels the
				// countdown as time left; otherwise the title is black and the label is the
				// ball-call one.
				if (json.getJSONObject(i).getBoolean(getString(R.string.BINGO_HAS_BEEN_CALLED))) {

					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_game_name)).setTextColor(getResources()
							.getColor(R.color.red));
					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_game_name))
							.setText(getString(R.string.home_screen_bingo_called_label));
					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_ball_call_label))
							.setText(getString(R.string.home_screen_time_left_label));

				}
				else {

					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_game_name)).setTextColor(getResources()
							.getColor(R.color.black));
					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_game_name))
							.setText(getString(R.string.home_screen_no_bingo_called_label));
					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_ball_call_label))
							.setText(getString(R.string.home_screen_ball_call_label));

				}

				TextView prizeValue = (TextView) gameLinearLayout.findViewById(R.id.home_screen_games_prize_value);
				prizeValue.setText(json.getJSONObject(i).getString(getString(R.string.FIRST_PRIZE)));

				((LinearLayout.LayoutParams) gameLinearLayout.getLayoutParams()).setMargins(0, 0, 0,
						(int) Math.round(8 * screenDensityScalingFactor));

				// PATTERN_TYPE maps the keys "1" to "25" to 0 or 1; each 1 puts a red daub on the
				// cell tagged text_tag plus that number, so a pattern with "1" and "7" set to 1
				// daubs cells 1 and 7. A missing key throws and ends the rebuild.
				JSONObject cardPattern = json.getJSONObject(i).getJSONObject(getString(R.string.PATTERN_TYPE));

				for (int j = 1; j < 26; j++) {

					if (cardPattern.getInt("" + j) == 1) {

						gameLinearLayout.findViewWithTag(getString(R.string.text_tag) + j).setBackgroundResource(R.drawable.daub_red);

					}
				}

				// links the bubble back to the game (the shared layout's click lands on the root)
				gameLinearLayout.setTag(
						getString(R.string.GAME_ID) + "_" + json.getJSONObject(i).getString(getString(R.string.GAME_ID)));

				// A positive count of days not checked in puts a grey overlay across the bubble,
				// with a message built from the game's start date.
				int numberDaysNotCheckedInCount = json.getJSONObject(i).getInt(getString(R.string.NUMBER_DAYS_NOT_CHECKED_IN));

				// Add check-in overlay view to games not checked in
				if (numberDaysNotCheckedInCount > 0) {

					RelativeLayout overlayLayout = (RelativeLayout) inflater.inflate(R.layout.overlay_view,
							(ViewGroup) gameLinearLayout.findViewById(R.id.home_screen_bubble_holder), false);
					((GradientDrawable) overlayLayout.getBackground().getCurrent()).setColor(getResources().getColor(
							R.color.clear_dark_grey));

					((TextView) overlayLayout.findViewById(R.id.overlay_text)).setText(getString(R.string.home_screen_game_label)
							+ " " + json.getJSONObject(i).getString(getString(R.string.START_DATE))
							+ getString(R.string.home_screen_click_checkin_game_label));
					// The overlay carries the same GAME_ID_<id> form as the bubble, so
					// BackendHandler can find and remove it once that game's data comes back. The
					// id is read with getInt here and getString for the bubble; both give the same
					// text for an integer id.
					overlayLayout.setTag(getString(R.string.GAME_ID) + "_"
							+ json.getJSONObject(i).getInt(getString(R.string.GAME_ID)));

					((RelativeLayout) gameLinearLayout.findViewById(R.id.home_screen_bubble_holder)).addView(overlayLayout);

				}

				// Bubbles are added after their tags are set because LLCountDownTimer finds each
				// one by tag through findViewWithTag.
				myGames.addView(gameLinearLayout);

			}

			// Do the same thing for the past games list
			LinearLayout myPastGames = (LinearLayout) findViewById(R.id.home_screen_my_past_games_linear_layout);

			// Past games use their own bubble layout with a purple border; PAST_GAMES_INFO also
			// defaults to an empty array.
			JSONArray json1 = new JSONArray(userInfo.getString(getString(R.string.PAST_GAMES_INFO), "[]"));
			llLogger.debugLog(json1.toString());

			for (int i = 0; i < json1.length(); i++) {

				// Process each json element as a game data bubble which gets
				// added to the list
				RelativeLayout gameLinearLayout = (RelativeLayout) inflater.inflate(
						R.layout.home_screen_past_games_bubble_view, myPastGames, false);

				GradientDrawable bgShapeDrawable = (GradientDrawable) gameLinearLayout
						.findViewById(R.id.home_screen_bubble).getBackground().getCurrent();
				bgShapeDrawable.setStroke((int) Math.round(0.75 * screenDensityScalingFactor),
						getResources().getColor(R.color.border_purple));

				((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_game_name)).setText(json1.getJSONObject(i)
						.getString(getString(R.string.GAME_NAME)));

				TextView startDate = (TextView) gameLinearLayout.findViewById(R.id.home_screen_games_start_date_value);
				startDate.setText(json1.getJSONObject(i).getString(getString(R.string.START_DATE)));

				TextView endDate = (TextView) gameLinearLayout.findViewById(R.id.home_screen_games_end_date_value);
				endDate.setText(json1.getJSONObject(i).getString(getString(R.string.END_DATE)));

				TextView prizeValue = (TextView) gameLinearLayout.findViewById(R.id.home_screen_games_prize_value);
				prizeValue.setText(json1.getJSONObject(i).getString(getString(R.string.FIRST_PRIZE)));

				// Past games have no countdown, so both ball-call views are hidden.
				gameLinearLayout.findViewById(R.id.home_screen_games_ball_call_label).setVisibility(View.GONE);
				gameLinearLayout.findViewById(R.id.home_screen_games_ball_call_value).setVisibility(View.GONE);

				((LinearLayout.LayoutParams) gameLinearLayout.getLayoutParams()).setMargins(0, 0, 0,
						(int) Math.round(8 * screenDensityScalingFactor));

				// GAME_RESULT.GAME_OVER is required for each past game. A WINNER entry shows that
				// player's name with the smiling frame; otherwise a NO_WINNER start date, when
				// present, is added to the no-winner text, and the frowning frame is used.
				JSONObject gameResult = json1.getJSONObject(i).getJSONObject(getString(R.string.GAME_RESULT))
						.getJSONObject(getString(R.string.GAME_OVER));
				if (gameResult.has(getString(R.string.WINNER))) {

					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_game_name)).setText(gameResult.getJSONObject(
							getString(R.string.WINNER)).getString(getString(R.string.LL_USER_NAME)));
					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_to_win_label)).setText(getString(R.string.home_screen_winner_label));
					((ImageView) gameLinearLayout.findViewById(R.id.home_screen_games_pattern_card_frame)).setImageDrawable(getResources().getDrawable(R.drawable.cheshire_smile));

				}
				else {
					if (gameResult.has(getString(R.string.NO_WINNER))
							&& gameResult.getJSONObject(getString(R.string.NO_WINNER)).has(getString(R.string.START_DATE))) {

						((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_game_name))
								.setText(getString(R.string.home_screen_no_winner_text_stub)
										+ " "
										+ gameResult.getJSONObject(getString(R.string.NO_WINNER)).getString(
												getString(R.string.START_DATE)));

					}
					else {
						((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_game_name)).setText(getString(R.string.home_screen_no_winner_text));
					}

					((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_to_win_label)).setText(getString(R.string.home_screen_no_winner_past_game_label));
					((ImageView) gameLinearLayout.findViewById(R.id.home_screen_games_pattern_card_frame)).setImageDrawable(getResources().getDrawable(R.drawable.cheshire_frown));
				}

				// Only past-game bubbles show the trash icon that leads to
				// removePastGameClickHandler.
				gameLinearLayout.findViewById(R.id.home_screen_bubble_remove_game_trash_icon).setVisibility(View.VISIBLE);

				// Here the tag goes on the inner bubble, not on the root:
				// removePastGameClickHandler reads it from the clicked view's parent, and the
				// archive reply looks it up the same way.
				gameLinearLayout.findViewById(R.id.home_screen_bubble).setTag(
						getString(R.string.GAME_ID) + "_"
								+ json1.getJSONObject(i).getString(getString(R.string.GAME_ID)));

				myPastGames.addView(gameLinearLayout);

			}

			// The account bar and tutorial need the new layout, and the timer must start after the
			// bubbles exist because its constructor looks them up.
			updateAccountInfo();

			handleTutorial();

			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new LLCountDownTimer(86400000, 200).start();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the XP, coin and level fields from the cached ACCOUNT_INFO and plays the sound and
	 * animation for a pending coin change. An empty cache leaves the fields as laid out.
	 * COINS_DELTA is set back to 0 once handled, so each change is shown once.
	 */
	private void updateAccountInfo() {

		try {
			JSONObject jsonAccount = new JSONObject(userInfo.getString(getString(R.string.ACCOUNT_INFO), "{}"));
			if (jsonAccount != null && jsonAccount.length() > 0) {

				String xp_string = "" + jsonAccount.getInt(getString(R.string.XP)) + "/"
						+ jsonAccount.getInt(getString(R.string.XP_TO_NEXT_LEVEL));

				TextView xp_text = (TextView) findViewById(R.id.xp_value);
				xp_text.setText("   " + xp_string);
				// Longer values get a smaller font: "1234/2000" is 9 characters, over 6, so it
				// drops to 7 sp; coins shrink from 10,000,000 up, that is at eight digits or more.
				if (xp_string.length() > 6) {
					xp_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
				}
				TextView coins_text = (TextView) findViewById(R.id.coins_value);
				coins_text.setText("  " + jsonAccount.getInt(getString(R.string.COINS)));
				if (jsonAccount.getInt(getString(R.string.COINS)) > 9999999) {
					coins_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
				}
				TextView level_text = (TextView) findViewById(R.id.level_value);
				level_text.setText("   " + jsonAccount.getString(getString(R.string.LEVEL_TITLE)));

				// 1 means coins rose and -1 that they fell at the last backend reply; any other
				// value, including the default 0, does nothing.
				int coins_delta = userInfo.getInt(getString(R.string.COINS_DELTA), 0);
				if (coins_delta == 1) {
					// A sound already playing is left to finish rather than restarted.
					if (creditAccountSound != null && !creditAccountSound.isPlaying()) {
						creditAccountSound.start();
					}
					userInfoEditor.putInt(getString(R.string.COINS_DELTA), 0);
					userInfoEditor.commit();

					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					coins_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(coins_text);
				}
				else if (coins_delta == -1) {
					if (debitAccountSound != null && !debitAccountSound.isPlaying()) {
						debitAccountSound.start();
					}
					userInfoEditor.putInt(getString(R.string.COINS_DELTA), 0);
					userInfoEditor.commit();

					if (valueDecreaseAnimation == null) {
						valueDecreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_decrease);
					}
					coins_text.startAnimation(valueDecreaseAnimation);
					animatedViewList.add(coins_text);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		// Swaps the refresh button for the spinner, records the event and plays the click before
		// the default back handling closes the activity.
		findViewById(R.id.home_screen_refresh_button).setVisibility(View.GONE);
		findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);

		if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
			if (localyticsSession != null) {
				try {
					localyticsSession.tagEvent(getClass().getName() + ":" + "backClickHandler");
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

	public void overlayClickHandler(View v) {

		// Opens a current game, but only when nothing is loading and the lobby tutorial is
		// complete or past step 4. The clicked view's tag is saved as game_selected and piece
		// index 2 of it is sent to USER_CARD_PATH; the GAME_DATA reply then opens the game screen.
		// A tag with no underscore sends nothing but still records the event and plays the click.
		if (!isLoading
				&& (userInfo.getBoolean(getString(R.string.PSB_LOBBY_TUTORIAL_COMPLETE), false) || userInfo.getInt(
						getString(R.string.PSB_LOBBY_CURRENT_TUTORIAL_STEP), 1) > 4)) {

			llLogger.debugLog("overlayClickHandler: " + v.getTag());

			String tag = (String) v.getTag();

			String[] gameIdString = tag.split("_");

			try {
				if (gameIdString.length > 1) {
					userInfoEditor.putString(getString(R.string.game_selected), tag);
					userInfoEditor.commit();

					new BackendHandler()
							.execute(new String[] {
									new JSONObject()
											.put(getString(R.string.LL_USER_ID),
													userInfo.getInt(getString(R.string.LL_USER_ID), 0))
											.put(getString(R.string.GAME_ID), gameIdString[2])
											.put(getString(R.string.CURRENT_SESSION_ID),
													userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null))
											.toString(), getString(R.string.USER_CARD_PATH) });

					// handleTutorial redraws the tutorial overlay when the game screen returns.
					if (!userInfo.getBoolean(getString(R.string.PSB_TUTORIAL_COMPLETE), false)) {
						findViewById(R.id.tutorial_view).setVisibility(View.GONE);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(getClass().getName() + ":" + "overlayClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}

		}
	}

	public void dynamicGamesButtonsClickHandler(View v) {

		// Does the same as overlayClickHandler under the same gates; only the logged and recorded
		// event names differ.
		if (!isLoading
				&& (userInfo.getBoolean(getString(R.string.PSB_LOBBY_TUTORIAL_COMPLETE), false) || userInfo.getInt(
						getString(R.string.PSB_LOBBY_CURRENT_TUTORIAL_STEP), 1) > 4)) {

			llLogger.debugLog("dynamicGamesButtonsClickHandler");

			String tag = (String) v.getTag();
			String[] gameIdString = tag.split("_");

			try {
				if (gameIdString.length > 1) {
					userInfoEditor.putString(getString(R.string.game_selected), tag);
					userInfoEditor.commit();

					new BackendHandler()
							.execute(new String[] {
									new JSONObject()
											.put(getString(R.string.LL_USER_ID),
													userInfo.getInt(getString(R.string.LL_USER_ID), 0))
											.put(getString(R.string.GAME_ID), gameIdString[2])
											.put(getString(R.string.CURRENT_SESSION_ID),
													userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null))
											.toString(), getString(R.string.USER_CARD_PATH) });

					// handleTutorial redraws the tutorial overlay when the game screen returns.
					if (!userInfo.getBoolean(getString(R.string.PSB_TUTORIAL_COMPLETE), false)) {
						findViewById(R.id.tutorial_view).setVisibility(View.GONE);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(getClass().getName() + ":" + "dynamicGamesButtonsClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}

		}
	}

	public void removePastGameClickHandler(View v) {

		// Asks for confirmation before archiving a past game. The tag comes from the
		// home_screen_bubble found through the clicked view's parent and is stored as
		// game_selected, which onActivityResult reads once the popup answers. isLoading set here
		// is cleared by onActivityResult or by the archive reply.
		if (!isLoading) {
			isLoading = true;

			llLogger.debugLog("removePastGameClickHandler");

			String tag = (String) ((View) v.getParent()).findViewById(R.id.home_screen_bubble).getTag();
			userInfoEditor.putString(getString(R.string.game_selected), tag);
			userInfoEditor.commit();

			Intent intent = new Intent(this, LBConfirmPopup.class);
			intent.putExtra(getString(R.string.confirm_header), getString(R.string.home_screen_confirm_delete_header) + "    ");
			intent.putExtra(getString(R.string.confirm_message), " ");

			startActivityForResult(intent, VERIFY_DELETE_PAST_GAME_ACTIVITY_ID);

			if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(getClass().getName() + ":" + "removePastGameClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}
		}

	}

	public void refreshClickHandler(View v) {

		// Requests fresh lobby data; the GAME_LOBBY_DATA reply rewrites the cache and rebuilds the
		// screen. isLoading is set by onPreExecute rather than here.
		if (!isLoading) {

			llLogger.debugLog("refreshClickHandler");

			try {
				new BackendHandler()
						.execute(new String[] {
								new JSONObject().put(getString(R.string.LL_USER_ID),
										userInfo.getInt(getString(R.string.LL_USER_ID), 0))
										.put(getString(R.string.CURRENT_SESSION_ID),
												userInfo.getString(getString(R.string.CURRENT_SESSION_ID), null)).toString(),
								getString(R.string.PSB_LOBBY_PATH) });
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(getClass().getName() + ":" + "refreshClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}
		}
	}

	public void logoClickHandler(View v) {

		// Closes the lobby with RESULT_OK. isLoading stays true so no other handler starts while
		// the activity closes; the event and click sound still follow, since finish() only
		// schedules the close.
		if (!isLoading) {
			isLoading = true;

			llLogger.debugLog("logoClickHandler");

			((ImageView) findViewById(R.id.home_screen_refresh_button)).setVisibility(View.GONE);
			findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);

			setResult(RESULT_OK);
			finish();

			if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(getClass().getName() + ":" + "logoClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}
		}
	}

	/** The shared header's Home button does what the logo did. */
	public void backClickHandler(View v) {
		// Delegates so both buttons share the isLoading guard and the RESULT_OK close.
		logoClickHandler(v);
	}

	public void paymentClickHandler(View v) {
		// Opens the account popup with a type extra; its result has no branch of its own in
		// onActivityResult, which only clears isLoading and refreshes the account bar.
		if (!isLoading) {
			isLoading = true;

			llLogger.debugLog("autodaubClickHandler");

			startActivityForResult(new Intent(this, LBAccountPopup.class).putExtra("type", "no_carot"), PAYMENT_ACTIVITY_ID);

			if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(getClass().getName() + ":" + "paymentClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}
		}
	}

	public void howToPlayClickHandler(View v) {
		// Opens the how-to-play popup; as with payment, its result only clears isLoading and
		// refreshes the account bar.
		if (!isLoading) {
			isLoading = true;

			llLogger.debugLog("howToPlayClickHandler");

			startActivityForResult(new Intent(this, LBHowToPlayPSBPopup.class), HOW_TO_PLAY_ACTIVITY_ID);

			if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(getClass().getName() + ":" + "howToPlayClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}
		}
	}

	public void tutorialClickHandler(View v) {

		// Advances the lobby tutorial one step (the stored default is 1, so the first click writes
		// 2) and redraws it; ignored once the lobby tutorial is complete. Any animation on the
		// clicked view is stopped.
		if (!userInfo.getBoolean(getString(R.string.PSB_LOBBY_TUTORIAL_COMPLETE), false)) {

			userInfoEditor.putInt(getString(R.string.PSB_LOBBY_CURRENT_TUTORIAL_STEP),
					userInfo.getInt(getString(R.string.PSB_LOBBY_CURRENT_TUTORIAL_STEP), 1) + 1);
			userInfoEditor.commit();

			v.clearAnimation();

			if (Dashboard.getSharedInstance().getInt(getString(R.string.LOCALYTICS)) == 1) {
				if (localyticsSession != null) {
					try {
						localyticsSession.tagEvent(getClass().getName() + ":" + "tutorialClickHandler");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (buttonClickSound != null && !buttonClickSound.isPlaying()) {
				buttonClickSound.start();
			}

			handleTutorial();

		}

	}

	private void handleTutorial() {

		// Shows the lobby tutorial step stored in PSB_LOBBY_CURRENT_TUTORIAL_STEP: steps 1 to 4
		// use the centred panel, three of them with a bouncing arrow; step 5 uses the full overlay
		// with arrows on each game bubble; any other step hides both. All arrows are hidden and
		// stopped first, so only the current step's arrow shows.
		if (!userInfo.getBoolean(getString(R.string.PSB_LOBBY_TUTORIAL_COMPLETE), false)) {

			int current_step = userInfo.getInt(getString(R.string.PSB_LOBBY_CURRENT_TUTORIAL_STEP), 1);
			// When the PSB tutorial is done and the step is past 4, the lobby tutorial is marked
			// complete and the step raised once more: 5 becomes 6, which falls to the default case
			// and hides everything. While the PSB tutorial is unfinished its own step is reset to
			// 1 on each call.
			if (userInfo.getBoolean(getString(R.string.PSB_TUTORIAL_COMPLETE), false)) {
				if (current_step > 4) {
					userInfoEditor.putBoolean(getString(R.string.PSB_LOBBY_TUTORIAL_COMPLETE), true);
					userInfoEditor.putInt(getString(R.string.PSB_LOBBY_CURRENT_TUTORIAL_STEP),
							userInfo.getInt(getString(R.string.PSB_LOBBY_CURRENT_TUTORIAL_STEP), 0) + 1);
					userInfoEditor.commit();
					// Read back after the commit so the switch below sees the raised step.
					current_step = userInfo.getInt(getString(R.string.PSB_LOBBY_CURRENT_TUTORIAL_STEP), 1);
				}
			} else {
				userInfoEditor.putInt(getString(R.string.PSB_CURRENT_TUTORIAL_STEP), 1);
				userInfoEditor.commit();
			}

			FrameLayout tutorial_view = (FrameLayout) findViewById(R.id.tutorial_view);
			FrameLayout tutorial_center_view = (FrameLayout) findViewById(R.id.tutorial_center_view);
			TextView next_button = (TextView) tutorial_center_view.findViewById(R.id.tutorial_next_button);

			// Animations are loaded afresh on each call, so an arrow never shares a running
			// animation with an earlier step.
			Animation bounceArrow_left = AnimationUtils.loadAnimation(this, R.anim.tutorial_arrow_left);
			Animation bounceArrow_right = AnimationUtils.loadAnimation(this, R.anim.tutorial_arrow_right);
			Animation bounceArrow_up = AnimationUtils.loadAnimation(this, R.anim.tutorial_arrow_up);
			Animation throbNextbutton = AnimationUtils.loadAnimation(this, R.anim.throbbing_button);

			LinearLayout myGames = (LinearLayout) findViewById(R.id.home_screen_my_games_linear_layout);
			for (int i = 0; i < myGames.getChildCount(); i++) {
				ImageView psb_arrow = (ImageView) myGames.getChildAt(i).findViewById(
						R.id.game_lobby_screen_psb_tutorial_arrow);
				if (psb_arrow != null) {
					psb_arrow.setVisibility(View.GONE);
					psb_arrow.clearAnimation();
				}
			}

			ImageView psb_refresh_arrow = (ImageView) findViewById(R.id.game_lobby_screen_refresh_psb_tutorial_arrow);
			psb_refresh_arrow.clearAnimation();
			psb_refresh_arrow.setVisibility(View.GONE);

			ImageView psb_account_arrow = (ImageView) findViewById(R.id.game_lobby_screen_account_psb_tutorial_arrow);
			psb_account_arrow.clearAnimation();
			psb_account_arrow.setVisibility(View.GONE);

			ImageView psb_logo_arrow = (ImageView) findViewById(R.id.game_lobby_screen_logo_psb_tutorial_arrow);
			psb_logo_arrow.clearAnimation();
			psb_logo_arrow.setVisibility(View.GONE);

			llLogger.debugLog("current_step: " + current_step);
			switch (current_step) {
			case 1:

				((TextView) tutorial_center_view.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_lobby_screen_tutorial_text_1));
				((TextView) tutorial_center_view.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

				tutorial_view.setVisibility(View.GONE);
				tutorial_center_view.setVisibility(View.VISIBLE);
				next_button.startAnimation(throbNextbutton);

				break;
			case 2:

				((TextView) tutorial_center_view.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_lobby_screen_tutorial_text_2));
				((TextView) tutorial_center_view.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

				psb_refresh_arrow.setVisibility(View.VISIBLE);
				tutorial_view.setVisibility(View.GONE);
				tutorial_center_view.setVisibility(View.VISIBLE);
				next_button.startAnimation(throbNextbutton);
				psb_refresh_arrow.startAnimation(bounceArrow_left);

				break;
			case 3:

				((TextView) tutorial_center_view.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_lobby_screen_tutorial_text_3));
				((TextView) tutorial_center_view.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

				psb_logo_arrow.setVisibility(View.VISIBLE);
				tutorial_view.setVisibility(View.GONE);
				tutorial_center_view.setVisibility(View.VISIBLE);
				next_button.startAnimation(throbNextbutton);
				psb_logo_arrow.startAnimation(bounceArrow_up);

				break;
			case 4:

				((TextView) tutorial_center_view.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_lobby_screen_tutorial_text_4));
				((TextView) tutorial_center_view.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

				psb_account_arrow.setVisibility(View.VISIBLE);
				tutorial_view.setVisibility(View.GONE);
				tutorial_center_view.setVisibility(View.VISIBLE);
				next_button.startAnimation(throbNextbutton);
				psb_account_arrow.startAnimation(bounceArrow_right);

				break;
			case 5:

				// The last step hides the next-button row, uses 30 sp text and points an arrow at
				// every current game; because click handlers accept steps above 4, tapping a game
				// now works.
				tutorial_center_view.setVisibility(View.GONE);

				tutorial_view.findViewById(R.id.tutorial_button_linear_layout).setVisibility(View.GONE);
				((TextView) tutorial_view.findViewById(R.id.tutorial_text)).setText(getString(R.string.game_lobby_screen_tutorial_text_5));
				((TextView) tutorial_view.findViewById(R.id.tutorial_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

				tutorial_view.setVisibility(View.VISIBLE);
				for (int i = 0; i < myGames.getChildCount(); i++) {
					ImageView psb_arrow = (ImageView) myGames.getChildAt(i).findViewById(
							R.id.game_lobby_screen_psb_tutorial_arrow);
					if (psb_arrow != null) {
						psb_arrow.setVisibility(View.VISIBLE);
						psb_arrow.startAnimation(bounceArrow_right);
					}
				}

				break;

			default:
				// Covers step 0, negative steps and anything past 5, including the 6 written once
				// both tutorials are complete.
				tutorial_center_view.setVisibility(View.GONE);
				tutorial_view.setVisibility(View.GONE);
				break;
			}

		}
	}

	/**
	 * Runs one backend call per execute: params[0] is the JSON request body and params[1] the
	 * path. doInBackground stores what the reply carries into preferences, and onPostExecute, on
	 * the UI thread, acts on the same reply text. onPreExecute and onPostExecute keep isLoading,
	 * the spinner and handlerList in step.
	 */
	private class BackendHandler extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				llLogger.debugLog("BackendHandler:doInBackground");
				// Any other argument count skips the call and returns null, which onPostExecute
				// shows as the general error.
				if (params.length == 2) {
					String jsonString = params[0];
					String path = params[1];

					String result = llBackend.sendToBackend(jsonString, path);

					try {
						if (result != null) {
							llLogger.debugLog("BackendHandler:doInBackground:result: " + result);
							JSONObject json = new JSONObject(result);
							// Replies with an ERROR key or without DATA_TYPE are passed on
							// untouched for onPostExecute to report. Good replies must carry
							// ACCOUNT_INFO and DATA; a missing required key throws a
							// JSONException, which is caught and skips the commit below.
							if (!json.has(getString(R.string.ERROR)) && json.has(getString(R.string.DATA_TYPE))) {
								JSONObject oldJsonAccount = new JSONObject(userInfo.getString(
										getString(R.string.ACCOUNT_INFO), "{}"));
								JSONObject newJsonAccount = json.getJSONObject(getString(R.string.ACCOUNT_INFO));
								int coins_delta = 0; // no coins gained or lost
								// Compares coins with the cached account: cached 120 and reply 150
								// gives 1; 150 to 120 gives -1; equal gives 0. With no cached
								// account the delta stays 0, so the first load plays no sound.
								if ((oldJsonAccount != null && oldJsonAccount.length() > 0)) {
									if (oldJsonAccount.getInt(getString(R.string.COINS)) < newJsonAccount
											.getInt(getString(R.string.COINS))) {
										coins_delta = 1; // coins gained
									}
									else if (oldJsonAccount.getInt(getString(R.string.COINS)) > newJsonAccount
											.getInt(getString(R.string.COINS))) {
										coins_delta = -1; // coins lost
									}

								}
								userInfoEditor.putInt(getString(R.string.COINS_DELTA), coins_delta);
								userInfoEditor.putString(getString(R.string.ACCOUNT_INFO), newJsonAccount.toString());

								JSONObject jsonData = json.getJSONObject(getString(R.string.DATA));

								// GAME_DATA stores the single game under GAME_ID plus "_" plus its
								// id, the key onActivityResult removes when a past game is
								// archived.
								if (json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.GAME_DATA))) {
									userInfoEditor.putString(
											getString(R.string.GAME_ID) + "_"
													+ jsonData.getInt(getString(R.string.GAME_ID)), jsonData.toString());
								}
								else if (json.getString(getString(R.string.DATA_TYPE)).equals(
										getString(R.string.ARCHIVE_SUCCESSFUL))
										|| json.getString(getString(R.string.DATA_TYPE)).equals(
												getString(R.string.GAME_LOBBY_DATA))) {
									// Archive and lobby replies both carry the full lobby
									// snapshot: user, upgrade package, stats, cost table,
									// dashboard settings and both game lists.
									JSONObject jsonUser = jsonData.getJSONObject(getString(R.string.USER_INFO));
									userInfoEditor.putInt(getString(R.string.LL_USER_ID),
											jsonUser.getInt(getString(R.string.LL_USER_ID)));
									userInfoEditor.putString(getString(R.string.LL_USER_NAME),
											jsonUser.getString(getString(R.string.LL_USER_NAME)));
									userInfoEditor.putString(getString(R.string.USER_INFO), jsonUser.toString());

									userInfoEditor.putString(getString(R.string.UPGRADE_PACKAGE),
											jsonData.getString(getString(R.string.UPGRADE_PACKAGE)));

									userInfoEditor.putString(getString(R.string.USER_STATS),
											jsonData.getJSONObject(getString(R.string.USER_STATS)).toString());
									userInfoEditor.putString(getString(R.string.CURRENCY_COST_TABLE),
											jsonData.getJSONArray(getString(R.string.CURRENCY_COST_TABLE)).toString());

									// Each dashboard entry becomes its own int preference, named
									// by its SETTING_NAME.
									JSONArray jsonDashboard = jsonData.getJSONArray(getString(R.string.DASHBOARD));
									for (int i = 0; i < jsonDashboard.length(); i++) {
										userInfoEditor.putInt(jsonDashboard.getJSONObject(i).getString(
												getString(R.string.SETTING_NAME)), jsonDashboard.getJSONObject(i)
												.getInt(getString(R.string.SETTING_VALUE)));
									}
									// The snapshot time on the elapsedRealtime clock;
									// LLCountDownTimer subtracts it from the current
									// elapsedRealtime to age every MILLISECONDS_TO_BALL_CALL
									// value.
									userInfoEditor.putLong(getString(R.string.last_updated),
											SystemClock.elapsedRealtime());
									userInfoEditor.putString(getString(R.string.GAMES_INFO),
											jsonData.getJSONArray(getString(R.string.GAMES_INFO)).toString());
									userInfoEditor.putString(getString(R.string.PAST_GAMES_INFO),
											jsonData.getJSONArray(getString(R.string.PAST_GAMES_INFO)).toString());

								}

								userInfoEditor.commit();

							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The raw reply is returned even if storing it failed, so onPostExecute parses
					// it again and reacts on its own.
					return result;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				llLogger.debugLog("BackendHandler:onPostExecute");
				if (result != null) {

					try {
						JSONObject json = new JSONObject(result);

						// FORCE_UPGRADE is checked before ERROR and DATA_TYPE, so an upgrade
						// demand wins over any other content; the popup's answer is handled under
						// FORCE_UPGRADE_POPUP_ID.
						if (json.has(getString(R.string.FORCE_UPGRADE))) {
							llLogger.debugLog("force_upgrade");

							userInfoEditor.putString(getString(R.string.UPGRADE_PACKAGE),
									json.getString(getString(R.string.UPGRADE_PACKAGE)));
							userInfoEditor.commit();

							Intent intent = new Intent(LBGameLobbyScreen.this, LBConfirmPopup.class);
							intent.putExtra(getString(R.string.confirm_header),
									getString(R.string.new_version_label));
							intent.putExtra(getString(R.string.confirm_message),
									json.getString(getString(R.string.FORCE_UPGRADE)));
							intent.putExtra(getString(R.string.confirm_ok_label),
									getString(R.string.confirm_upgrade_label));
							intent.putExtra(getString(R.string.confirm_cancel_label),
									getString(R.string.confirm_exit_label));

							startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
							findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);

						}
						else if (!json.has(getString(R.string.ERROR)) && json.has(getString(R.string.DATA_TYPE))) {
							if (json.getString(getString(R.string.DATA_TYPE)).equals(getString(R.string.GAME_DATA))) {

								llLogger.debugLog("onPostExecute: individual game data");

								// Opens the game screen for the game just cached; its result comes
								// back under MY_CARDS_ACTIVITY_ID.
								Intent intent = new Intent(LBGameLobbyScreen.this, LBGameScreen.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								startActivityForResult(intent, MY_CARDS_ACTIVITY_ID);

								// delete overlay on game since ticket has been
								// checked in
								LinearLayout myGames = (LinearLayout) findViewById(R.id.home_screen_my_games_linear_layout);
								// Removes the check-in overlay whose tag matches the returned game
								// id, looking only at children with the bubble root id.
								for (int i = 0; i < myGames.getChildCount(); i++) {
									if (myGames.getChildAt(i).getId() == R.id.home_screen_games_bubble_root_view) {
										View overlayView = myGames.getChildAt(i).findViewById(R.id.overlay_view);
										if (overlayView != null) {
											String viewTag = (String) overlayView.getTag();
											if (viewTag != null
													&& viewTag.equals(getString(R.string.GAME_ID)
															+ "_"
															+ json.getJSONObject(getString(R.string.DATA)).getInt(
																	(getString(R.string.GAME_ID))))) {

												((RelativeLayout) myGames.getChildAt(i).findViewById(
														R.id.home_screen_bubble_holder)).removeView(overlayView);

											}
										}
									}
								}

								// MESSAGE is read on every success branch; if it is absent the
								// JSONException handler hides the spinner and no toast is shown.
								if (!json.getString(getString(R.string.MESSAGE)).equals("")) {
									toast(json.getString(getString(R.string.MESSAGE)));
								}

							}
							else if (json.getString(getString(R.string.DATA_TYPE)).equals(
									getString(R.string.ARCHIVE_SUCCESSFUL))) {

								llLogger.debugLog("onPostExecute: Archive successful");

								// Removes the past-game bubble whose inner tag is GAME_ID plus "_"
								// plus ARCHIVED_GAME_ID, matching the tag set in updateHomeScreen.
								LinearLayout pastGames = (LinearLayout) findViewById(R.id.home_screen_my_past_games_linear_layout);
								for (int i = 0; i < pastGames.getChildCount(); i++) {
									if (pastGames.getChildAt(i).getId() == R.id.home_screen_games_bubble_root_view) {
										String viewTag = (String) pastGames.getChildAt(i)
												.findViewById(R.id.home_screen_bubble).getTag();
										if (viewTag != null
												&& viewTag.equals(getString(R.string.GAME_ID)
														+ "_"
														+ json.getJSONObject(getString(R.string.DATA)).getInt(
																getString(R.string.ARCHIVED_GAME_ID)))) {
											pastGames.removeView(pastGames.getChildAt(i));
										}
									}
								}
								if (!json.getString(getString(R.string.MESSAGE)).equals("")) {
									toast(json.getString(getString(R.string.MESSAGE)));
								}

								((ImageView) findViewById(R.id.home_screen_refresh_button)).setVisibility(View.VISIBLE);
								findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);

							}
							else if (json.getString(getString(R.string.DATA_TYPE)).equals(
									getString(R.string.GAME_NOT_FINISHED))) {

								// The server declined to archive an unfinished game; only its
								// message is shown and the refresh button comes back.
								llLogger.debugLog("onPostExecute: Game not finished");

								if (!json.getString(getString(R.string.MESSAGE)).equals("")) {
									toast(json.getString(getString(R.string.MESSAGE)));
								}

								((ImageView) findViewById(R.id.home_screen_refresh_button)).setVisibility(View.VISIBLE);
								findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);

							}
							else if (json.getString(getString(R.string.DATA_TYPE)).equals(
									getString(R.string.GAME_LOBBY_DATA))) {

								llLogger.debugLog("onPostExecute: refresh data");

								// doInBackground has already cached the new lists, so the rebuild
								// reads them and restarts the timer.
								updateHomeScreen();

								if (!json.getString(getString(R.string.MESSAGE)).equals("")) {
									toast(json.getString(getString(R.string.MESSAGE)));
								}

							}

							// Runs for every successful reply so a coin change stored by
							// doInBackground is shown with its sound and animation.
							updateAccountInfo();
						}
						else {
							llLogger.debugLog("onPostExecute: error");

							// A server error with an ERROR_MESSAGE shows that text; any other
							// failure shows the general message.
							if (json.has(getString(R.string.ERROR))
									&& json.getJSONObject(getString(R.string.ERROR)).has(getString(R.string.ERROR_MESSAGE))) {

								toast(json.getJSONObject(getString(R.string.ERROR)).getString(
										getString(R.string.ERROR_MESSAGE)));

							}
							else {

								toast(getString(R.string.GENERAL_ERROR_MESSAGE));

							}
							((ImageView) findViewById(R.id.home_screen_refresh_button)).setVisibility(View.VISIBLE);
							findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
					}

				}
				else {

					// A null result, from a failed call or a bad argument count, shows the general
					// error.
					toast(getString(R.string.GENERAL_ERROR_MESSAGE));

					findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
				}

				// isLoading is cleared for every reply, the upgrade one included, and the task
				// leaves handlerList.
				isLoading = false;

				handlerList.remove(this);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			// Shows the spinner and sets isLoading on the UI thread before the request starts, so
			// a second click is turned away while it runs.
			super.onPreExecute();
			try {
				llLogger.debugLog("BackendHandler:onPreExecute");

				((ImageView) findViewById(R.id.home_screen_refresh_button)).setVisibility(View.GONE);
				findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);

				isLoading = true;

				handlerList.add(this);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Counts down 24 hours in 200 ms ticks, and on each tick rewrites the visible ball-call
	 * countdowns and cycles the small card images of any-bingo games. textViews and ballCallList
	 * are parallel lists with one entry per current game in GAMES_INFO order; it must be built
	 * after updateHomeScreen has added the tagged bubbles.
	 */
	private class LLCountDownTimer extends CountDownTimer {

		private final ArrayList<TextView> textViews;
		private final ArrayList<Long> ballCallList;
		private final ArrayList<FrameLayout> smallCardContainers;
		private final Thread updateThread;

		public LLCountDownTimer(long millisInFuture, final long countDownInterval) {
			super(millisInFuture, countDownInterval);

			textViews = new ArrayList<TextView>();
			ballCallList = new ArrayList<Long>();
			smallCardContainers = new ArrayList<FrameLayout>();

			try {
				LinearLayout myGamesLinearLayout = (LinearLayout) findViewById(R.id.home_screen_my_games_linear_layout);

				JSONArray json = new JSONArray(userInfo.getString(getString(R.string.GAMES_INFO), "[]"));

				for (int i = 0; i < json.length(); i++) {

					ballCallList.add(json.getJSONObject(i).getLong(getString(R.string.MILLISECONDS_TO_BALL_CALL)));

					// findViewWithTag finds the bubble root tagged in updateHomeScreen; the two
					// lists stay aligned by index only while each cached game has a bubble.
					textViews.add((TextView) myGamesLinearLayout
							.findViewWithTag(
									getString(R.string.GAME_ID) + "_"
											+ json.getJSONObject(i).getString(getString(R.string.GAME_ID)))
							.findViewById(R.id.home_screen_games_ball_call_value));

					// Only games whose PATTERN_NAME equals the any-bingo label get the cycling
					// small card; each starts on card image 1.
					if (json.getJSONObject(i).getString(getString(R.string.PATTERN_NAME))
							.equals(getString(R.string.ANY_BINGO_LABEL))) {
						smallCardContainers
								.add((FrameLayout) myGamesLinearLayout
										.findViewWithTag(
												getString(R.string.GAME_ID)
														+ "_"
														+ json.getJSONObject(i).getString(getString(R.string.GAME_ID)))
										.findViewById(R.id.home_screen_games_pattern_card_frame));
					}

				}

				for (int i = 0; i < smallCardContainers.size(); i++) {
					smallCardContainers.get(i).findViewById(R.id.home_screen_small_bingo_card).setVisibility(View.GONE);
					smallCardContainers.get(i).findViewById(R.id.home_screen_small_bingo_card_3).setVisibility(View.GONE);
					smallCardContainers.get(i).findViewById(R.id.home_screen_small_bingo_card_2).setVisibility(View.GONE);
					smallCardContainers.get(i).findViewById(R.id.home_screen_small_bingo_card_1).setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Holds the per-tick work plus its own counters, which carry over from tick to tick.
			updateThread = new Thread(new Runnable() {

				private int count = 0;

				// Ticks per second: 1000 / 200 = 5, so countStep * 2 is 10 ticks, two seconds.
				private final int countStep = (int) (1000 / countDownInterval);
				// 0 means no countdown has run out yet, 1 that one has on this tick, and -1 that
				// the refresh prompt was already shown; the prompt appears at most once per timer.
				private int promptRefresh = 0;

				@Override
				public void run() {

					// Time since the cached snapshot was stored; each game's remaining time is its
					// MILLISECONDS_TO_BALL_CALL minus this.
					final long timePassed = SystemClock.elapsedRealtime()
							- userInfo.getLong(getString(R.string.last_updated), 0);
					for (int i = 0; i < textViews.size(); i++) {

						// For 7,381,000 ms left: hour 2, minute 181,000 / 60,000 = 3, second 1,000
						// / 1,000 = 1, shown as "02:03:01 " in blue. For -1,500 ms, second is -1,
						// so the zero branch runs.
						final long hour = (ballCallList.get(i) - timePassed) / 3600000;
						final int minute = (int) ((ballCallList.get(i) - timePassed) % 3600000) / 60000;
						final int second = (int) ((ballCallList.get(i) - timePassed) % 60000) / 1000;

						final TextView textView = textViews.get(i);
						// Only views currently on screen are updated or checked for running out.
						if (textView.getLocalVisibleRect(new Rect())) {

							// From -999 ms up to 0 ms every part is still 0, so "00:00:00" is
							// shown in red before the zero branch takes over.
							if (hour >= 0 && minute >= 0 && second >= 0) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										// less than two hours left: show the
										// countdown in red
										if (hour < 2) {
											textView.setTextColor(getResources().getColor(R.color.red));
										}
										else {
											textView.setTextColor(getResources().getColor(R.color.bingo_ball_blue));
										}

										textView.setText((hour < 10 ? "0" + hour : hour) + ":"
												+ (minute < 10 ? "0" + minute : minute) + ":"
												+ (second < 10 ? "0" + second : second) + " ");

									}
								});

							}
							else {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										textView.setTextColor(getResources().getColor(R.color.black));
										textView.setText("00:00:00 ");
									}
								});

								// Only the first countdown seen at zero arms the prompt; later
								// ones leave the flag unchanged.
								if (promptRefresh == 0) {
									promptRefresh = 1;
								}

							}

						}

					}

					// Set to -1 before posting, so later ticks never post a second prompt.
					if (promptRefresh == 1) {
						promptRefresh = -1;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// Prompt to refresh list
								Intent intent = new Intent(LBGameLobbyScreen.this, LBConfirmPopup.class);
								intent.putExtra(getString(R.string.confirm_header),
										getString(R.string.home_screen_refresh_popup_header));
								intent.putExtra(getString(R.string.confirm_message),
										getString(R.string.home_screen_refresh_popup_header_text));
								intent.putExtra(getString(R.string.confirm_ok_label),
										getString(R.string.scratch_card_continue_label));

								startActivityForResult(intent, PROMPT_REFRESH_ACTIVITY_ID);

							}
						});
					}

					// Cycle over count: at 10 card 2 shows, at 20 card 3, at 30 card 1 and count
					// is reset to -1, so the count++ below makes it 0. Card 1 stays 11 ticks,
					// cards 2 and 3 ten each, 31 ticks or about 6.2 seconds per round.
					if (count % (countStep * 2) == 0) {
						if (((count / (countStep * 2) == 1))) {
							for (int i = 0; i < smallCardContainers.size(); i++) {
								final FrameLayout frameLayout = smallCardContainers.get(i);
								if (frameLayout.getLocalVisibleRect(new Rect())) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_1).setVisibility(
													View.GONE);
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_3).setVisibility(
													View.GONE);
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_2).setVisibility(
													View.VISIBLE);
										}
									});
								}

							}

						}
						else if (((count / (countStep * 2) == 2))) {
							for (int i = 0; i < smallCardContainers.size(); i++) {
								final FrameLayout frameLayout = smallCardContainers.get(i);
								if (frameLayout.getLocalVisibleRect(new Rect())) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_1).setVisibility(
													View.GONE);
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_2).setVisibility(
													View.GONE);
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_3).setVisibility(
													View.VISIBLE);
										}
									});
								}

							}
						}
						else if ((count / (countStep * 2) >= 3)) {
							count = -1;
							for (int i = 0; i < smallCardContainers.size(); i++) {
								final FrameLayout frameLayout = smallCardContainers.get(i);
								if (frameLayout.getLocalVisibleRect(new Rect())) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_2).setVisibility(
													View.GONE);
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_3).setVisibility(
													View.GONE);
											frameLayout.findViewById(R.id.home_screen_small_bingo_card_1).setVisibility(
													View.VISIBLE);
										}
									});
								}

							}
						}
					}

					// Incremented after the card check, which is why the reset above uses -1.
					count++;
				}
			});
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// run() is called directly, so the body runs on the same thread as onTick and the
			// Thread itself is never started.
			updateThread.run();
		}

		@Override
		public void onFinish() {
			// After 24 hours the countdowns stop updating until onStart or updateHomeScreen starts
			// a new timer.
			llLogger.debugLog("CountDownTimer:onFinish");
		}
	}
}
