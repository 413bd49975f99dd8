/*
 * Shows the live bingo lobby. It reads the list of live games, stored as a JSON array under
 * "live_games_info" in the default shared preferences, and builds one bubble view per game.
 * Bubbles for games above the player's level are locked, and the screen also shows the coin
 * balance and level. Tapping a bubble passes its tag to the click handler, which checks the level
 * again. It then starts the live game screen directly or, for game type 15, runs a confirm popup
 * and then a purchase popup before the game starts. Each child screen is started for a result with
 * its own request code, and onActivityResult routes on that code; the isLoading flag shared by all
 * click handlers is cleared only when a flow is declined, fails or returns.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.ui.AlphaTextView;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for choosing between the different types of live bingo games.
 * 
 */
public class LBLiveGameLobbyScreen extends LuckyActivity {

	/**
	 * Log tag, also passed as the screen name when button events are recorded.
	 */
	private static final String TAG = "LBLiveGameLobbyScreen";
	/**
	 * Request codes for startActivityForResult. Each code is distinct so that onActivityResult can
	 * tell which child screen returned.
	 */
	private static final int LIVE_GAME_ACTIVITY_ID = 87923;
	private static final int FORCE_UPGRADE_POPUP_ID = 87927;
	private static final int PAYMENT_ACTIVITY_ID = 87928;
	private static final int HIGH_ROLLER_POPUP_ID = 87929;
	private static final int SHADOW_PURCHASE_POPUP_ID = 87930;

	/**
	 * Default shared preferences of the application, read for live_games_info, account_info,
	 * user_stats, coins_delta, lab_auto_daub_enabled and upgrade_package. A single editor is kept
	 * for all writes, and each put is followed by commit.
	 */
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;

	/** used to prevent button double click */
	private boolean isLoading;

	/**
	 * Created once in onCreate and released in onDestroy. MediaPlayer.create can return null,
	 * which is why onDestroy checks before releasing.
	 */
	private MediaPlayer debitAccountSound;
	private MediaPlayer creditAccountSound;

	/**
	 * Coin label views that had an animation started on them. Every coin change adds the label
	 * again, so the same view can appear more than once; clearing it twice in onDestroy does no
	 * harm.
	 */
	private ArrayList<View> animatedViewList;

	/* Animation Assets */
	Animation valueDecreaseAnimation;
	/**
	 * Loaded lazily on first use in updateAccountInfo and reused for every later coin change.
	 */
	Animation valueIncreaseAnimation;

	    /**
	     * Any task held here is cancelled with interruption and the list is dropped in onDestroy.
	     */
	    private ArrayList<AsyncTask<String, Integer, String>> handlerList;

	@Override
	
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. Preferences and sounds must exist before updateLiveGameLobbyScreen,
		// which ends in updateAccountInfo and may play a sound and add to animatedViewList. The
		// layout must be set before any findViewById.
		super.onCreate(savedInstanceState);
		LLLog.d(TAG, "onCreate");

		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();
		isLoading = false;

		// Sounds for a coin credit and a coin debit, played by updateAccountInfo when coins_delta
		// is 1 or -1.
		creditAccountSound = MediaPlayer.create(this.getApplicationContext(), R.raw.win_coins);
		debitAccountSound = MediaPlayer.create(this.getApplicationContext(), R.raw.pay_coin);

		        handlerList = new ArrayList<AsyncTask<String, Integer, String>>();

		animatedViewList = new ArrayList<View>();

		setContentView(R.layout.live_game_lobby_screen_view);
		setBackground();

		// Builds every bubble and fills in the coin and level display; this needs the layout set
		// just above.
		updateLiveGameLobbyScreen();

		// Clears any stored chat text each time the lobby is created. The same reset runs whenever
		// a live game returns.
		userInfoEditor.putString("current_chat_text", "");
		userInfoEditor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The background song is started or resumed every time the lobby comes to the foreground.
		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
	}

	@Override
	protected void onDestroy() {

		// Teardown runs in this order: players are released and nulled so that nothing plays a
		// released player, tasks are cancelled, and coin animations are stopped before the base
		// class destroys the views.
		userInfo = null;
		if (creditAccountSound != null) {
			creditAccountSound.release();
			creditAccountSound = null;
		}

		if (debitAccountSound != null) {
			debitAccountSound.release();
			debitAccountSound = null;
		}

		// cancel(true) also interrupts a task that is already running. Null entries are skipped.
		if (handlerList != null) {
			for (int i = 0; i < handlerList.size(); i++) {
				if (handlerList.get(i) != null)
					handlerList.get(i).cancel(true);
			}
			handlerList.clear();
			handlerList = null;
		}

		// Stops the animation on each coin label that was animated, so none keeps running on a
		// destroyed view.
		if (animatedViewList != null) {
			for (int i = 0; i < animatedViewList.size(); i++) {
				animatedViewList.get(i).clearAnimation();
			}
			animatedViewList.clear();
			animatedViewList = null;
		}

		super.onDestroy();
	}

	@Override
	protected int getRootViewId() {
		// Root view id handed to the base activity.
		return R.id.live_game_lobby_screen_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
	
		// Routes on the request code of the child screen that just closed. A declined or cancelled
		// result clears isLoading so the buttons work again. An accepted high roller result keeps
		// isLoading set, because the flow moves on to the next popup.
		switch (requestCode) {

			case LIVE_GAME_ACTIVITY_ID:
	
				// The live game returned RESULT_OK, so the lobby closes as well. The spinner is
				// shown, RESULT_OK is passed up to whoever opened the lobby, and the activity
				// finishes.
				if (resultCode == RESULT_OK) {
					findViewById(R.id.live_game_lobby_screen_spinner).setVisibility(View.VISIBLE);
					setResult(RESULT_OK);
					finish();
				} else {
					// rebuild the lobby from scratch
					View rootView = findViewById(R.id.live_game_lobby_screen_root_view);
					if (rootView != null) {
						unbindDrawables(rootView);
						System.gc();
					}

					setContentView(R.layout.live_game_lobby_screen_view);

					setBackground();

					updateLiveGameLobbyScreen();

					findViewById(R.id.live_game_lobby_screen_spinner).setVisibility(View.GONE);
					isLoading = false;
				}

				// Runs in both branches, so chat text from the finished game is cleared.
				userInfoEditor.putString("current_chat_text", "");
				userInfoEditor.commit();
				break;

			case FORCE_UPGRADE_POPUP_ID:
				// On OK, opens the market link followed by the package stored under
				// "upgrade_package", falling back to this app's own package name. Any other result
				// closes the lobby.
				if (resultCode == RESULT_OK) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink()
						+ userInfo.getString("upgrade_package", getPackageName()))));
				} else {
					finish();
				}
				isLoading = false;
				break;

			// Back from the payment screen. The coin display is refreshed here and again by the
			// call after the switch.
			case PAYMENT_ACTIVITY_ID:
				isLoading = false;
				// check how many coins the user has in the UI and update;
				updateAccountInfo();
				break;

			case HIGH_ROLLER_POPUP_ID:
	
				// The high roller confirm popup was accepted. The SKU read from Dashboard under
				// "high_roller_room_sku" is passed to the purchase popup, and isLoading stays true
				// while that popup is open.
				if (resultCode == RESULT_OK) {
					String sku = Dashboard.getSharedInstance().getString("high_roller_room_sku");
	
					startShadowPurchase(sku);
	
				} else {
					isLoading = false;
				}
				break;

			case SHADOW_PURCHASE_POPUP_ID:
	
				// The purchase popup returned OK, so the high roller game is launched. Any other
				// result ends the flow.
				if (resultCode == RESULT_OK) {
					startHighRollerRoom();
				} else {
					isLoading = false;
				}
				break;

			// Any other request code only clears the click lock before the coin refresh below.
			default:
				isLoading = false;
				break;
		}
	
		// update the account info anyway
		updateAccountInfo();
	}

	/**
	 * Shows message in a custom toast built from the toast_view layout, with long duration, using
	 * the application context.
	 */
	@Override
	public void toast(String message) {

		// inflate the layout for the Toast
		LayoutInflater inflater = getLayoutInflater();
		// The view with id toast_layout_id, looked up in the current layout, is passed as the
		// parent for inflation.
		View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);

		// creates the Toast object
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);

		// display the toast
		toast.show();
	}

	/**
	 * Sets the default background drawable on the background view. It must be called again after
	 * every setContentView, because the new layout brings fresh views.
	 */
	public void setBackground() {
		findViewById(R.id.live_game_lobby_screen_background).setBackgroundDrawable(
			getResources().getDrawable(R.drawable.default_background));
	}

	/**
	 * Starts a purchase popup for sku, choosing the Play store purchase activity when
	 * Consts.isGooglePlayApp() is true and the other purchase activity otherwise. The extras mark
	 * the product as a coin package, and the result arrives under SHADOW_PURCHASE_POPUP_ID, where
	 * OK leads to startHighRollerRoom.
	 */
	public void startShadowPurchase(String sku) {

		Intent popUp;

		if (Consts.isGooglePlayApp()) {
			popUp = new Intent(this, LBAutoPurchase.class);

		} else {
			popUp = new Intent(this, LBAutoPurchaseAmazon.class);

		}
		popUp.putExtra("product_id", sku);
		popUp.putExtra("coin_package", true);
		startActivityForResult(popUp, SHADOW_PURCHASE_POPUP_ID);

	}

	/**
	 * Launches the live game screen for each saved game entry whose type is "15". Each launch
	 * carries the entry's card cost, a lower-cased, underscored name (for example "High Roller"
	 * becomes "high_roller"), and the auto-daub extras. A JSON error is logged and clears
	 * isLoading. The click sound plays in every case, even when no entry matches and nothing
	 * starts.
	 */
	private void startHighRollerRoom() {

		try {
			// With nothing saved, the default "[]" gives an empty loop.
			JSONArray json = new JSONArray(userInfo.getString("live_games_info", "[]"));

			for (int i = 0; i < json.length(); i++) {

				// game type 15 is the high roller room
				if ("15".equals(json.getJSONObject(i).getString("game_type"))) {

					int cardCost = json.getJSONObject(i).getInt("card_cost");
					boolean hasEverlastingAutoDaub = false;
					boolean everlastingAutoDaubEnabled = false;
					JSONObject userStats = new JSONObject(userInfo.getString("user_stats", "{}"));

					// The player owns everlasting auto-daub only when user_stats has LAB_auto_daub
					// equal to 1. The enabled setting is read only in that case, so a non-owner
					// always sends false for both extras.
					if (userStats.optInt("LAB_auto_daub", 0) == 1) {
						hasEverlastingAutoDaub = true;
						everlastingAutoDaubEnabled = userInfo.getBoolean("lab_auto_daub_enabled", false);
					}

					String name = json.getJSONObject(i).optString("game_name", "unknown_game_name");
					name = name.toLowerCase().replace(" ", "_");

					Intent liveGameIntent = new Intent(this, LBLiveGameScreen.class);
					// If an instance of the live game screen is already in the task, the
					// activities above it are closed and that instance receives the intent.
					liveGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					liveGameIntent.putExtra("game_name", name);
					liveGameIntent.putExtra("game_type", "15");
					liveGameIntent.putExtra("card_cost", cardCost);
					liveGameIntent.putExtra("bought_everlasting_autodaub", hasEverlastingAutoDaub);
					liveGameIntent.putExtra("everlasting_autodaub_enabled", everlastingAutoDaubEnabled);

					// The result comes back under LIVE_GAME_ACTIVITY_ID, where the lobby either
					// finishes or is rebuilt.
					startActivityForResult(liveGameIntent, LIVE_GAME_ACTIVITY_ID);
				}

			}

		} catch (JSONException e) {
			LLLog.e(TAG, e);
			isLoading = false;
		}

		playButtonClickSound();
	}

	/**
	 * Inflates one bubble per saved game into the my-games container. For each bubble it picks the
	 * icon and margins by game type, adds the rolling-prize text, and fills either the locked
	 * overlay or the game details depending on the player's level. It then refreshes the account
	 * display.
	 */
	private void updateLiveGameLobbyScreen() {

		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			// Converts dp to pixels for the margins below. With density 2.0, the 10 and 20 dp
			// margins become 20 px left and 40 px top.
			double screenDensityScalingFactor = getResources().getDisplayMetrics().density;

			LinearLayout myLiveGames = (LinearLayout) findViewById(R.id.live_game_lobby_screen_my_games_linear_layout);

			JSONArray json = new JSONArray(userInfo.getString("live_games_info", "[]"));

			int len = json.length();
			RelativeLayout liveGameBubbleRelativeLayout;

			for (int i = 0; i < len; i++) {

				// Inflated with attachToRoot false so that the container's layout params apply.
				// The bubble is added to the container explicitly at the end of the loop body.
				liveGameBubbleRelativeLayout =
					(RelativeLayout) inflater.inflate(R.layout.live_game_lobby_screen_live_games_bubble_view, myLiveGames, false);

				// The tag takes the form "game_type_" plus the type, for example "game_type_15",
				// and dynamicLiveGamesButtonsClickHandler parses it back.
				liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_root_view).setTag(
					"game_type_" + json.getJSONObject(i).getString("game_type"));

				// getInt accepts either a JSON number or a numeric string for game_type.
				int gameType = json.getJSONObject(i).getInt("game_type");

				// pick the icon and layout for game types 1-15
				switch (gameType) {

					// Type 1 sets only the icon, keeping the optional message and the default
					// margins. Type 7 hides the message but keeps the margins. Types 2 to 6 and 8
					// to 15, and any unknown type (which gets the type 1 icon), hide the message
					// and shift the info block by 10 dp left and 20 dp top.
					case 1:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.cheshire_smile));

						break;

					case 2:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_2));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);

						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;

					case 3:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_3));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;

					case 4:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_4));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;

					case 5:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_5));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;

					case 6:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_6));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;

					case 7:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_7));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						// Unlike its neighbours, this case keeps the info block's default margins.
						break;

					case 8:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_8));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;

					case 9:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_9));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;

					case 10:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_10));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;
	
					case 11:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_11));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;
	
					case 12:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_12));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;
	
					case 13:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.live_free_spot_13));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;
	
					case 14:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
								.getDrawable(R.drawable.live_free_spot_14));
							((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
							((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
								.setMargins((int) Math.round(10 * screenDensityScalingFactor),
									(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
							break;
					case 15:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
								.getDrawable(R.drawable.live_free_spot_15));
							((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
							((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
								.setMargins((int) Math.round(10 * screenDensityScalingFactor),
									(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
								break;

					default:
						((ImageView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_bubble_icon))).setImageDrawable(getResources()
							.getDrawable(R.drawable.cheshire_smile));
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.GONE);
						((RelativeLayout.LayoutParams) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).getLayoutParams()))
							.setMargins((int) Math.round(10 * screenDensityScalingFactor),
								(int) Math.round(20 * screenDensityScalingFactor), 0, 0);
						break;
				}

				// Runs after the switch, so a rolling prize shows the optional message again even
				// for types that just hid it. It also relabels the prize heading with the
				// last-jackpot text.
				if (1 == json.getJSONObject(i).getInt("roll_prize")) {

					((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setVisibility(View.VISIBLE);
					((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_optional_message_text))).setText(json.getJSONObject(i).getString("roll_prize_text"));

					((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_prize_linear_layout_text))).setText(getString(R.string.live_game_screen_last_jackpot_text));
				}

				((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_name))).setText(json
					.getJSONObject(i).getString("game_name"));

		
				// Make sure The player can access it
				JSONObject jsonAccount = new JSONObject(UserInfo.getSharedInstance().getSharedPrefs().getString("account_info", "{}"));

				// Lock rule: a negative minimum level always locks the game; otherwise the game is
				// locked when its minimum exceeds the player's level. For example, min 5 with
				// level 3 is locked. The level comes from UserInfo's shared preferences and
				// defaults to 1 when missing.
				int thisGamesMinLevel = json.getJSONObject(i).getInt("min_level");

				// we should never send a -1 here, jut in case
				int usersLevel = jsonAccount.optInt("level", 1);

				// locking/unlocking the games
				if ((thisGamesMinLevel < 0) || (thisGamesMinLevel > usersLevel)) {
					// locked bubble
					liveGameBubbleRelativeLayout.setBackgroundResource(R.drawable.lab_lobby_btn_disabled);
					// Locked bubble: it gets the disabled background, shows the lock overlay with
					// bold unlock_text, and shows the minimum level in orange. The info block is
					// not made visible in this branch.
					liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_locked_relative_layout).setVisibility(View.VISIBLE);
					((TextView) liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_unlock_text)).setText(json.getJSONObject(i).getString(
						"unlock_text"));
					((TextView) liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_unlock_text)).setTypeface(null, Typeface.BOLD);
					((TextView) liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_min_level)).setText(getString(
						R.string.live_game_lobby_screen_min_level_label, json.getJSONObject(i).getString("min_level")));
					((TextView) liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_min_level)).setTextColor(getResources()
						.getColor(R.color.orange_5));

				} else {
					// Unlocked bubble: the info block becomes visible, the minimum level is shown
					// in purple, and the first prize and current player count are filled in.
					liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_game_info_relative_layout).setVisibility(View.VISIBLE);
					liveGameBubbleRelativeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.lab_lobby_btn));

					((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_min_level))).setText(getString(
						R.string.live_game_lobby_screen_min_level_label, json.getJSONObject(i).getString("min_level")));
					((TextView) liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_min_level)).setTextColor(getResources().getColor(
						R.color.purple_2));

					((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_first_prize))).setText(json
						.getJSONObject(i).getString("first_bingo"));
				

					((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_current_players))).setText(json
						.getJSONObject(i).getString("num_players"));

					// A limit of 0 hides the max-players row; a limit such as 50 shows "50".
					int maxPlayers = json.getJSONObject(i).getInt("users_per_room_upper_limit");
					if (0 == maxPlayers) {
						liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_max_players_linear_layout).setVisibility(View.GONE);
					} else {
						liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_max_players_linear_layout).setVisibility(View.VISIBLE);
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_max_players))).setText(json
							.getJSONObject(i).getString("users_per_room_upper_limit"));
					}

					// When the first card is free, the coin icon is hidden and
					// first_card_free_text replaces the numeric card cost.
					if (1 == json.getJSONObject(i).getInt("first_card_free")) {
						liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_card_cost_icon).setVisibility(View.GONE);
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_card_cost))).setText(json
							.getJSONObject(i).getString("first_card_free_text"));
					} else {
						((TextView) (liveGameBubbleRelativeLayout.findViewById(R.id.live_games_lobby_screen_card_cost))).setText(json
							.getJSONObject(i).getString("card_cost"));
					}

				}
				// Appended only after all fields are set. If any lookup above throws, the catch
				// stops the loop and skips updateAccountInfo, but bubbles already added stay on
				// screen.
				myLiveGames.addView(liveGameBubbleRelativeLayout);
			}

			// update the user info
			updateAccountInfo();

		} catch (Exception e) {
			// Catches every exception, including cast and null errors from view lookups, not just
			// JSON errors.
			LLLog.e(TAG, e);
		}
	}

	/**
	 * Refreshes the coin count and level from account_info. It plays a credit or debit effect once
	 * per pending coins_delta.
	 */
	private void updateAccountInfo() {

		try {
			// An empty or missing account object leaves the display unchanged.
			JSONObject jsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));

			if (jsonAccount.length() > 0) {

				TextView coins_text = (TextView) findViewById(R.id.coins_value);
				// If "coins" is missing, getInt throws; the error is logged and the level text and
				// delta effect are skipped.
				int coins = jsonAccount.getInt("coins");
	
				// Groups thousands, so 1234567 shows as "1,234,567". From 1,000,000 upward the
				// text shrinks to 11 sp, and nothing here enlarges it again.
				DecimalFormat formatter = new DecimalFormat("#,###");
				coins_text.setText(formatter.format(coins));

				if (coins >= 1000000) {
					((TextView) findViewById(R.id.coins_value)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				}

				// The level display is updated from the same account object.
				updateLevelText(jsonAccount);

				// A coins_delta of 1 means a credit and -1 a debit; any other value does nothing.
				// The flag is reset to 0 and committed before the animation starts, so each change
				// plays only once even though this method runs repeatedly.
				int coins_delta = userInfo.getInt("coins_delta", 0);

				if (coins_delta == 1) { // it added, we need to show it, and reset the shared pref

					playSound(creditAccountSound);

					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();

					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}

					coins_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(coins_text);

				} else if (coins_delta == -1) { // it subtracted, we need to show it, and reset the shared pref

					playSound(debitAccountSound);

					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();

					if (valueDecreaseAnimation == null) {
						valueDecreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_decrease);
					}
					// Only the decrease animation gets the listener from AlphaTextView.
					valueDecreaseAnimation.setAnimationListener(AlphaTextView.getListener());
					coins_text.startAnimation(valueDecreaseAnimation);

					animatedViewList.add(coins_text);

				}

			}

		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}

	@Override
	public void onBackPressed() {
		// The spinner and click sound come before the base call, which finishes the activity by
		// default.
		findViewById(R.id.live_game_lobby_screen_spinner).setVisibility(View.VISIBLE);
		playButtonClickSound();

		super.onBackPressed();
	}

	/**
	 * Back button handler, guarded by isLoading. It calls the base onBackPressed directly, so the
	 * spinner from the override above is not shown. isLoading stays set while the activity closes.
	 */
	public void backClickHandler(View v) {

		// check if not loading
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.button(TAG, "back");

			super.onBackPressed();
		}
	}

	/**
	 * Handles a tap on any game bubble by reading the game type from the tag. It re-checks the
	 * level against the saved list, then opens the high roller confirm popup for type 15 or starts
	 * the live game for any other type. isLoading stays set while a child screen is open.
	 */
	public void dynamicLiveGamesButtonsClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			String tag = (String) v.getTag();
			// For example, "game_type_15".split("_") gives ["game", "type", "15"], so index 2
			// holds the type.
			String[] gameTypeString = tag.split("_");

			try {
				if (gameTypeString.length > 1) {
					JSONArray json = new JSONArray(userInfo.getString("live_games_info", "[]"));

					for (int i = 0; i < json.length(); i++) {

						// Compares string forms; a stored number 15 and a stored "15" both read
						// back as "15".
						if (gameTypeString[2].equals(json.getJSONObject(i).getString("game_type"))) {

							// here check the level and launch the activity

							// Make sure The player can access it
							JSONObject jsonAccount =
								new JSONObject(UserInfo.getSharedInstance().getSharedPrefs().getString("account_info", "{}"));

							int thisGamesMinLevel = json.getJSONObject(i).getInt("min_level");

							// we should never send a -1 here, jut in case
							int usersLevel = jsonAccount.optInt("level", 1);

							// Same lock rule as the bubble display. A locked game shows its
							// unlock_text in a toast and clears isLoading.
							if ((thisGamesMinLevel < 0) || (thisGamesMinLevel > usersLevel)) {

								toast(json.getJSONObject(i).getString("unlock_text"));
								isLoading = false;

							} else {
					
								String gameType = gameTypeString[2];

								if (Integer.parseInt(gameType) == 15) {
					
									// high roller room: ask the user to confirm before entering
									int numCards = Dashboard.getSharedInstance().getInt("num_cards_high_roller_room", 3);
				
									Intent popUp = new Intent(this, LBConfirmPopup.class);
									popUp.putExtra("header", getString(R.string.enter_high_roller_room_header));
									popUp.putExtra("message", getString(R.string.enter_high_roller_room_body, numCards));
									popUp.putExtra("ok_label", getString(R.string.enter_high_roller_room_accept_btn));
									popUp.putExtra("cancel_label", getString(R.string.enter_high_roller_room_cancel_btn));
									// The result arrives under HIGH_ROLLER_POPUP_ID, which leads
									// on to the purchase popup.
									startActivityForResult(popUp, HIGH_ROLLER_POPUP_ID);

								} else {

									// get the card cost for the particular game
									int cardCost = json.getJSONObject(i).getInt("card_cost");

									boolean hasEverlastingAutoDaub = false;
									boolean everlastingAutoDaubEnabled = false;

									JSONObject userStats = new JSONObject(userInfo.getString("user_stats", "{}"));

									if (userStats.optInt("LAB_auto_daub", 0) == 1) {

										hasEverlastingAutoDaub = true;
										everlastingAutoDaubEnabled = userInfo.getBoolean("lab_auto_daub_enabled", false);
									}

									String name = json.getJSONObject(i).optString("game_name", "unknown_game_name");
									name = name.toLowerCase().replace(" ", "_");

									Intent liveGameIntent = new Intent(this, LBLiveGameScreen.class);
									liveGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

									liveGameIntent.putExtra("game_name", name);
									liveGameIntent.putExtra("game_type", gameType);
									liveGameIntent.putExtra("card_cost", cardCost);

									liveGameIntent.putExtra("bought_everlasting_autodaub", hasEverlastingAutoDaub);
									liveGameIntent.putExtra("everlasting_autodaub_enabled", everlastingAutoDaubEnabled);

									// The result comes back under LIVE_GAME_ACTIVITY_ID.
									startActivityForResult(liveGameIntent, LIVE_GAME_ACTIVITY_ID);
								}

							}

						}
					}

				} else {
					isLoading = false;
				}

			} catch (JSONException e) {
				LLLog.e(TAG, e);
				isLoading = false;
			}

			// Plays the click sound for every outcome, including a locked game or a JSON error.
			playButtonClickSound();

		}
	}

	/**
	 * Opens the payment screen through the base startPaymentActivity with no extra argument. Its
	 * result clears isLoading and refreshes the coins.
	 */
	public void paymentClickHandler(View v) {

		// check if not loading
		if (!isLoading) {

			isLoading = true;
			playButtonClickSound();
			KontagentHelper.button(TAG, "payment");
			startPaymentActivity(null, PAYMENT_ACTIVITY_ID);
		}
	}

}
