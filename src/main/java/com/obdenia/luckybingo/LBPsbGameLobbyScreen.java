/*
 * Shows the bingo lobby. It builds one bubble for each current and past game from JSON cached in
 * the default shared preferences, shows the coin balance, and ticks a countdown to the next ball
 * call. Tapping a game sends a request through BackendHandler. Its background step writes the
 * response's account and game data back into those preferences, and its UI step then opens the
 * game screen, rebuilds the lobby, shows an upgrade popup or toasts an error. The isLoading flag
 * and the spinner bracket each request so taps are ignored until it finishes.
 */
package com.obdenia.luckybingo;

import android.content.Context;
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.luckybingo.utils.ObdeNiaBackendHandler;
import com.obdenia.ui.AlphaTextView;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lobby activity. Layout code only reads the cached preferences, and BackendHandler is where they
 * are written after a server reply.
 */
public class LBPsbGameLobbyScreen extends LuckyActivity {
    /**
     * Request codes for startActivityForResult. Only MY_CARDS_ACTIVITY_ID and
     * FORCE_UPGRADE_POPUP_ID get their own branch in onActivityResult; the others fall into its
     * default branch.
     */
    private static final int MY_CARDS_ACTIVITY_ID = 87923;

    private static final int FORCE_UPGRADE_POPUP_ID = 87927;

    private static final int HOW_TO_PLAY_ACTIVITY_ID = 87928;

    private static final int PAYMENT_ACTIVITY_ID = 87929;

    private final static String TAG = "LBGameLobbyScreen";

    private SharedPreferences userInfo;

    private SharedPreferences.Editor userInfoEditor;

    private ObdeNiaBackendHandler llBackend;

    /**
     * Drives the ball-call countdown. It is cancelled in onStop and onDestroy, and at the start of
     * each updateHomeScreen, and recreated in onStart and at the end of updateHomeScreen.
     */
    private CountDownTimer timer;

    /**
     * Guards every click handler against a second tap. onPreExecute and the navigation handlers
     * set it; onPostExecute and onActivityResult clear it.
     */
    private boolean isLoading;

    private MediaPlayer creditAccountSound;

    private MediaPlayer debitAccountSound;

    /**
     * Tasks add themselves in onPreExecute and remove themselves in onPostExecute, so onDestroy
     * can cancel whatever is still running.
     */
    private ArrayList<AsyncTask<String,Integer,String>> handlerList;

    /**
     * Views that updateAccountInfo has started animating, kept so onDestroy can clear their
     * animations. The coin view is added again for every animation started.
     */
    private ArrayList<View> animatedViewList;

    /**
     * Both animations are loaded on first use and reused for every later balance change.
     */
    Animation valueIncreaseAnimation;

    Animation valueDecreaseAnimation;

    /**
     * Zero means the size has not been captured yet. The first updateAccountInfo call records the
     * coin view's layout size in pixels, so the size can be restored after shrinking to 11sp for a
     * balance of one million or more.
     */
    private float coinsDefaultTextSize = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LLLog.d(TAG, "onCreate");
        userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
        userInfoEditor = userInfo.edit();
        llBackend = new ObdeNiaBackendHandler();
        isLoading = false;
        creditAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.win_coins);
        debitAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.pay_coin);
        handlerList = new ArrayList<AsyncTask<String,Integer,String>>();
        animatedViewList = new ArrayList<View>();
        setContentView(R.layout.home_screen_view);
        setBackground();
        // Builds the lobby from whatever game data is already cached. This also starts a
        // countdown, which onStart then cancels and replaces.
        updateHomeScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LLLog.d(TAG, "onStart");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Runs for 24 hours (86,400,000 ms) and ticks every 200 ms; each tick redraws the
        // ball-call countdown.
        timer = new LLCountDownTimer(86400000, 200).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LLLog.d(TAG, "onStop");
        // Stops the ticks while the lobby is not visible; onStart creates a fresh timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    @Override
    protected void onDestroy() {
        // The preferences fields are nulled here, so any code that still reaches them after this
        // point fails.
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
        if (handlerList != null) {
            // cancel(true) also interrupts a request still in its background step, and keeps
            // onPostExecute from running against the torn-down activity.
            for( int i = 0; i < handlerList.size(); i++) {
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
        super.onDestroy();

    }

    @Override
    protected int getRootViewId() {
        return R.id.home_screen_root_view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
        switch(requestCode) {
            case MY_CARDS_ACTIVITY_ID:
                if (resultCode == RESULT_OK) {
                    // The game screen returned OK, so RESULT_OK is passed on to whoever opened the
                    // lobby and the lobby closes. The spinner stays up while it closes.
                    findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
                    // Re-enables taps, since the BackendHandler that opened the game screen had
                    // left isLoading set.
                    isLoading = false;
                    // Do not spend extra memory tracking the previous status!  Start clean.
                    View rootView = findViewById(R.id.home_screen_root_view);
                    if (rootView != null) {
                        unbindDrawables(rootView);
                        System.gc();
                    }
                    // A fresh layout must come before updateHomeScreen, because that method
                    // appends bubbles to the game containers and would otherwise duplicate them.
                    setContentView(R.layout.home_screen_view);
                    setBackground();
                    updateHomeScreen();
                }
                break;
            case FORCE_UPGRADE_POPUP_ID:
                if (resultCode == RESULT_OK) {
                    // Opens the store link for the package saved with the force-upgrade response,
                    // falling back to this app's own package name.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package", getPackageName()))));
                } else {
                    // Declining the forced upgrade closes the lobby.
                    finish();
                }
                isLoading = false;
                break;
            default:
                // The how-to-play and payment screens return here, which re-enables the buttons
                // they locked.
                isLoading = false;
                break;
        }
        // Runs after every returning screen, so coins changed while away are redrawn. A pending
        // coins_delta also plays its sound and animation here.
        updateAccountInfo();
    }

    @Override
    public void toast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the custom toast layout, using the toast_layout_id view (if found) as the
        // parent for layout parameters only.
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
        ((ImageView)findViewById(R.id.home_screen_background)).setBackgroundDrawable(this.getResources().getDrawable( R.drawable.default_background));
    }

    /**
     * Fills the current layout from the cached "games_info" and "past_games_info" arrays, then
     * refreshes the coins and restarts the countdown. It appends views, so it must follow a fresh
     * setContentView.
     */
    private void updateHomeScreen() {
        LLLog.d(TAG, "updateHomeScreen");

        // The countdown is stopped while the lists are rebuilt. If a JSONException cuts the method
        // short, the timer stays stopped until the next onStart.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout myGames = (LinearLayout) findViewById(R.id.home_screen_my_games_linear_layout);
            // A missing key yields "[]" and so no bubbles. A malformed entry throws, leaving the
            // bubbles built before it in place and skipping the rest of the method.
            JSONArray json = new JSONArray(userInfo.getString("games_info", "[]"));
            for (int i = 0, len = json.length(); i < len; i++) {
                RelativeLayout gameLinearLayout = (RelativeLayout) inflater.inflate(R.layout.home_screen_games_bubble_view, myGames, false);
                ((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_start_date_value)).setText(json.getJSONObject(i).getString("start_date"));
                ((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_end_date_value)).setText(json.getJSONObject(i).getString("end_date"));
                ((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_prize_value)).setText(json.getJSONObject(i).getString("first_prize"));

                JSONObject cardPattern = json.getJSONObject(i).getJSONObject("pattern_type");
                // The pattern holds keys "1" through "25", one per small card cell. For example,
                // {"1":1,"2":0,...} paints only the cell tagged with text_tag plus "1". A missing
                // key throws and aborts the whole rebuild.
                for (int j = 1; j < 26; j++) {
                    if (cardPattern.getInt(Integer.toString(j)) == 1) {
                        ((TextView) gameLinearLayout.findViewWithTag(getString(R.string.text_tag) + j)).setBackgroundResource(R.drawable.red_bingo_ball_small);
                    }
                }

                // For game 42 this tag is "game_id_42"; the click handlers split it to get the id
                // back.
                gameLinearLayout.findViewById(R.id.home_screen_games_bubble_root_view).setTag("game_id_" + json.getJSONObject(i).getString("game_id"));

                int numberDaysNotCheckedInCount = json.getJSONObject(i).getInt("number_days_not_checked_in");
                // User has missed at least one check-in
                if(numberDaysNotCheckedInCount > 0) {
                    ((ImageView)gameLinearLayout.findViewById(R.id.psb_play_btn_green)).setVisibility(View.GONE);
                    // Inflated against the bubble root without attaching, so it gets that parent's
                    // layout parameters. It is added to the bubble after the cost and button are
                    // chosen.
                    RelativeLayout overlayLayout = (RelativeLayout) inflater.inflate(R.layout.overlay_view, (RelativeLayout)gameLinearLayout.findViewById(R.id.home_screen_games_bubble_root_view), false);
                    // One missed day uses the "yesterday" text; for 3 days the count 3 is
                    // formatted into the plural string.
                    if(numberDaysNotCheckedInCount == 1) {
                        ((TextView)overlayLayout.findViewById(R.id.overlay_text)).setText(getString(R.string.home_screen_check_in_yesterday));
                    } else {
                        ((TextView)overlayLayout.findViewById(R.id.overlay_text)).setText(getString(R.string.home_screen_check_in_days, numberDaysNotCheckedInCount));
                    }
                    // Setting game_id as tag for this layout
                    overlayLayout.setTag("game_id_" + json.getJSONObject(i).getInt("game_id"));
                    // Setting cost to check in
                    int checkInCost = json.getJSONObject(i).getInt("check_in_cost");
                    // A positive cost shows the amount with the check-in icon and the orange play
                    // button. A cost of zero or below shows "FREE" with the blue button.
                    if (checkInCost > 0) {
                        ((TextView)gameLinearLayout.findViewById(R.id.home_screen_games_check_in_cost)).setText(Integer.toString(checkInCost));
                        ((ImageView)gameLinearLayout.findViewById(R.id.psb_lobby_checkin_img)).setVisibility(View.VISIBLE);
                        ((ImageView)gameLinearLayout.findViewById(R.id.psb_play_btn_orange)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView)gameLinearLayout.findViewById(R.id.home_screen_games_check_in_cost)).setText("FREE");
                        ((ImageView)gameLinearLayout.findViewById(R.id.psb_play_btn_blue)).setVisibility(View.VISIBLE);
                    }

                    // adding overlay to game
                    ((RelativeLayout)gameLinearLayout.findViewById(R.id.home_screen_games_bubble_root_view)).addView(overlayLayout);
                } else {
                    ((ImageView)gameLinearLayout.findViewById(R.id.check_img)).setVisibility(View.VISIBLE);
                    ((LinearLayout)gameLinearLayout.findViewById(R.id.psb_lobby_checkin_cost_container)).setVisibility(View.GONE);
                    ((TextView)gameLinearLayout.findViewById(R.id.home_screen_games_check_in_cost)).setVisibility(View.GONE);
                }

                // Bubbles stay in the order of the cached array.
                myGames.addView(gameLinearLayout);
            }


            LinearLayout myPastGames = (LinearLayout) findViewById(R.id.home_screen_my_past_games_linear_layout);
            // Past games use their own bubble layout but the same date, prize and pattern fields
            // as current games.
            JSONArray json1 = new JSONArray(userInfo.getString("past_games_info", "[]"));
            for (int i = 0, length = json1.length(); i < length; i++) {
                RelativeLayout gameLinearLayout = (RelativeLayout) inflater.inflate(R.layout.home_screen_past_games_bubble_view, myPastGames, false);
                ((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_start_date_value)).setText(json1.getJSONObject(i).getString("start_date"));
                ((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_end_date_value)).setText(json1.getJSONObject(i).getString("end_date"));
                ((TextView) gameLinearLayout.findViewById(R.id.home_screen_games_prize_value)).setText(json1.getJSONObject(i).getString("first_prize"));

                JSONObject cardPattern = json1.getJSONObject(i).getJSONObject("pattern_type");
                for (int j = 1; j < 26; j++) {
                    if (cardPattern.getInt(Integer.toString(j)) == 1) {
                        ((TextView) gameLinearLayout.findViewWithTag(getString(R.string.text_tag) + j)).setBackgroundResource(R.drawable.red_bingo_ball_small);
                    }
                }

                // Finding out if the it is a winner or loser
                JSONObject gameResult = json1.getJSONObject(i).getJSONObject("game_result").getJSONObject("game_over");
                // A game_over object without "winner" gets the no-winner overlay instead.
                if (gameResult.has("winner")) {
                    String winnerUserName = gameResult.getJSONObject("winner").getString("ll_user_name");
                    // The player's own name is read through UserInfo's preferences, defaulting to
                    // an empty string. A match replaces the name with "YOU WON!" and swaps the
                    // bubble background.
                    String ll_user_name = UserInfo.getSharedInstance().getSharedPrefs().getString("ll_user_name", "");
                    if(winnerUserName.equals(ll_user_name)) {
                        ((TextView)gameLinearLayout.findViewById(R.id.psb_past_games_winner_value)).setText("YOU WON!");
                        ((RelativeLayout)gameLinearLayout.findViewById(R.id.home_screen_games_bubble_root_view)).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_entry_up));
                    } else {
                        ((TextView)gameLinearLayout.findViewById(R.id.psb_past_games_winner_value)).setText(gameResult.getJSONObject("winner").getString("ll_user_name"));
                    }
                    ((ImageView)gameLinearLayout.findViewById(R.id.psb_past_games_bingo_icon)).setVisibility(View.VISIBLE);
                } else {
                    gameLinearLayout.findViewById(R.id.psb_past_games_no_winner_overlay).setVisibility(View.VISIBLE);
                }

                gameLinearLayout.findViewById(R.id.home_screen_games_bubble_root_view).setTag("game_id_" + json1.getJSONObject(i).getString("game_id"));
                myPastGames.addView(gameLinearLayout);

            }
            // Coins are redrawn after both lists so the display matches the same cached data.
            updateAccountInfo();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // The new timer reads "games_info" again in its constructor, so a refreshed ball-call
            // time takes effect.
            timer = new LLCountDownTimer(86400000, 200).start();
        } catch (JSONException e) {
            LLLog.e(TAG, e);
        }
    }

    private void updateAccountInfo() {
        try {
            // The "{}" default has length 0, so nothing is drawn until an account has been cached.
            JSONObject jsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
            // coins
            if (jsonAccount.length() > 0) {
                TextView coins_text = (TextView)findViewById(R.id.coins_value);
                int coins = jsonAccount.getInt("coins");
                // With this pattern, 1234567 is shown as "1,234,567".
                DecimalFormat formatter = new DecimalFormat("#,###");
                coins_text.setText(formatter.format(coins));
                if (coinsDefaultTextSize == 0) {
                    coinsDefaultTextSize = coins_text.getTextSize();
                }
                // The 11sp size applies from 1,000,000 coins upward. Below that, the captured
                // default pixel size is restored, so shrinking does not persist after the balance
                // falls again.
                if (coins >= 1000000) {
                    ((TextView) findViewById(R.id.coins_value)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F);
                } else {
                    coins_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, coinsDefaultTextSize);
                }

                updateLevelText(jsonAccount);
                // BackendHandler sets this to 1 or -1 when the balance rose or fell. It is
                // consumed once here.
                int coins_delta = userInfo.getInt("coins_delta", 0);
                if (coins_delta == 1) {
                    playSound(creditAccountSound);
                    // Resetting and committing before animating means a later redraw of the same
                    // balance plays no sound or animation.
                    userInfoEditor.putInt("coins_delta", 0);
                    userInfoEditor.commit();
                    if (valueIncreaseAnimation == null) {
                        valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
                    }
                    coins_text.startAnimation(valueIncreaseAnimation);
                    // Tracked so onDestroy can stop the animation.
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
            }
        } catch (JSONException e) {
            LLLog.e(TAG, e);
        }
    }

    @Override
    public void onBackPressed() {
        // The spinner is shown while the activity leaves, covering the lobby.
        findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);
        playButtonClickSound();
        KontagentHelper.button(TAG, "back");
        super.onBackPressed();
    }

    /**
     * The view's tag must have the form "game_id_<id>". For example, "game_id_42" splits into
     * ["game","id","42"], and index 2 supplies "42" to the request.
     */
    public void overlayClickHandler(View v) {
        if (!isLoading) {
            LLLog.d(TAG, "overlayClickHandler: " + v.getTag());
            String tag = (String)v.getTag();
            String[] gameIdString = tag.split("_");
            try {
                if(gameIdString.length > 1) {
                    // The full tag is saved as the selected game, which is the same string that
                    // BackendHandler uses as the key for that game's data.
                    userInfoEditor.putString(getString(R.string.game_selected), tag);
                    userInfoEditor.commit();
                    // Math.random() is below 1, so the salt lies between 0 and Integer.MAX_VALUE -
                    // 1.
                    int salt = (int)(Math.random() * Integer.MAX_VALUE);
                    // When no session id is cached, put with a null value leaves "session_id" out
                    // of the body. The second array item is the backend path that BackendHandler
                    // sends to.
                    new BackendHandler().execute(new String[]{new JSONObject().put("ll_user_id", userInfo.getInt("ll_user_id", 0)).put("game_id", gameIdString[2]).put("session_id", userInfo.getString("session_id", null)).put("salt", salt).toString(), "game/user/cards"});
                }
            } catch (JSONException e) {
                LLLog.e(TAG, e);
            }
            // The click sound plays even when the tag holds no underscore and no request is sent.
            playButtonClickSound();
        }
    }

    /**
     * Bound to the bubble root, whose tag updateHomeScreen sets to "game_id_<id>". It sends the
     * same cards request as overlayClickHandler.
     */
    public void dynamicGamesButtonsClickHandler(View v) {
        if (!isLoading) {
            LLLog.d(TAG, "dynamicGamesButtonsClickHandler");
            String tag = (String)v.getTag();
            String[] gameIdString = tag.split("_");
            try {
                if(gameIdString.length > 1) {
                    userInfoEditor.putString(getString(R.string.game_selected), tag);
                    userInfoEditor.commit();
                    int salt = (int)(Math.random() * Integer.MAX_VALUE);
                    new BackendHandler().execute(new String[]{new JSONObject().put("ll_user_id", userInfo.getInt("ll_user_id", 0)).put("game_id", gameIdString[2]).put("session_id", userInfo.getString("session_id", null)).put("salt", salt).toString(), "game/user/cards"});
                }
            } catch (JSONException e) {
                LLLog.e(TAG, e);
            }
            playButtonClickSound();
        }
    }


    /**
     * Calls the base class's back handling directly, so this class's onBackPressed (spinner and
     * its own logging) is skipped. isLoading stays set while the activity finishes.
     */
    public void backClickHandler(View v) {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.button(TAG, "back");
            super.onBackPressed();
        }
    }

    /**
     * isLoading stays set until the payment screen returns through onActivityResult's default
     * branch.
     */
    public void paymentClickHandler(View v) {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.button(TAG, "payment");
            startPaymentActivity(null, PAYMENT_ACTIVITY_ID);
        }
    }

    public void howToPlayClickHandler(View v) {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.button(TAG, "how_to_play");
            startActivityForResult(new Intent(this, LBHowToPlayPSBPopup.class), HOW_TO_PLAY_ACTIVITY_ID);
        }
    }

    /**
     * Sends one request. params[0] is the JSON body and params[1] is the backend path. The reply
     * is cached in the preferences off the UI thread, and the raw reply string is handed to
     * onPostExecute.
     */
    private class BackendHandler extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                LLLog.d(TAG, "BackendHandler:doInBackground");
                if (params.length == 2) {
                    String jsonString = params[0];
                    String path = params[1];
                    // Runs on the background thread; the activity is passed along with the backend
                    // URL and access key.
                    result = llBackend.sendToBackend(LBPsbGameLobbyScreen.this, Consts.getBackendURL(), Consts.getAccessKey(), jsonString, path);
                    if (result != null) {
                        try {
                            LLLog.d(TAG, "BackendHandler:doInBackground:result: " + result);
                            JSONObject json = new JSONObject(result);
                            // Only replies without "error" and with a "data_type" are cached.
                            // Other replies are returned unchanged for onPostExecute to report.
                            if (!(json.has("error")) && json.has("data_type")) {
                                JSONObject oldJsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
                                JSONObject newJsonAccount = json.getJSONObject("account_info");
                                int coins_delta = 0;
                                // With no earlier account cached, the delta stays 0. Otherwise,
                                // for example, 500 old coins against 450 new gives -1, and 450
                                // against 500 gives 1. Equal balances give 0.
                                if (oldJsonAccount != null && oldJsonAccount.length() > 0) {
                                    if (oldJsonAccount.getInt("coins") < newJsonAccount.getInt("coins")) {
                                        coins_delta = 1;
                                    } else if (oldJsonAccount.getInt("coins") > newJsonAccount.getInt("coins")) {
                                        coins_delta = -1;
                                    }
                                }
                                userInfoEditor.putInt("coins_delta", coins_delta);
                                userInfoEditor.putString("account_info", newJsonAccount.toString());
                                JSONObject jsonData = json.getJSONObject("data");
                                if (json.getString("data_type").equals("game_data")) {
                                    // Stored under "game_id_<id>", the same string the click
                                    // handlers saved as the selected game.
                                    userInfoEditor.putString("game_id_" + jsonData.getInt("game_id"), jsonData.toString());
                                } else if (json.getString("data_type").equals("game_lobby_data")) {
                                    JSONObject jsonUser = jsonData.getJSONObject("user_info");
                                    UserInfo.getSharedInstance().setUserId(jsonUser.getInt("ll_user_id"));
                                    userInfoEditor.putString("ll_user_name", jsonUser.getString("ll_user_name"));
                                    userInfoEditor.putString("user_info", jsonUser.toString());
                                    userInfoEditor.putString("upgrade_package", jsonData.getString("upgrade_package"));
                                    userInfoEditor.putString("user_stats", jsonData.getJSONObject("user_stats").toString());
                                    userInfoEditor.putString("currency_cost_table", jsonData.getJSONArray("currency_cost_table").toString());
                                    Dashboard.getSharedInstance().setDashboard(jsonData);
                                    // Time of the last server update, used by the ball call countdown
                                    userInfoEditor.putLong(getString(R.string.last_updated), SystemClock.elapsedRealtime());
                                    // Fresh game lists replace the cached ones that
                                    // updateHomeScreen and the countdown read.
                                    userInfoEditor.putString("games_info", jsonData.getJSONArray("games_info").toString());
                                    userInfoEditor.putString("past_games_info", jsonData.getJSONArray("past_games_info").toString());
                                }
                                // One commit writes every value above together.
                                userInfoEditor.commit();
                            }
                            // The raw reply is returned even when parsing failed midway, so
                            // onPostExecute can still inspect it.
                            return result;
                        } catch (JSONException e) {
                            LLLog.e(TAG, e);
                            return result;
                        }
                    }
                    return result;
                }

            } catch (Exception e) {
                LLLog.e(TAG, e);
            }
            // Reached when params does not hold exactly two items or the send throws.
            // onPostExecute then shows the general error.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                LLLog.d(TAG, "BackendHandler:onPostExecute");
                if (result != null ) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A force-upgrade reply is handled before the error and data_type checks.
                        // The package is saved so onActivityResult can build the store link.
                        if (json.has("force_upgrade")) {
                            LLLog.d(TAG, "force_upgrade");
                            userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
                            userInfoEditor.commit();
                            Intent intent = new Intent(LBPsbGameLobbyScreen.this, LBUpgradePopup.class);
                            intent.putExtra("message", json.getString("force_upgrade"));
                            intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
                            intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
                            intent.putExtra("image_url", json.getString("upgrade_image_url"));
                            startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
                            findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
                        } else if (!(json.has("error")) && json.has("data_type")) {
                            if (json.getString("data_type").equals("game_data")){
                                LLLog.d(TAG, "onPostExecute: individual game data");
                                Intent intent = new Intent(LBPsbGameLobbyScreen.this, LBPsbGameScreen.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The spinner stays visible here. onActivityResult hides it, or
                                // leaves it up while the lobby finishes.
                                startActivityForResult(intent, MY_CARDS_ACTIVITY_ID);
                                // Accessing the view containing games to find the overlay view
                                LinearLayout myGames = (LinearLayout) findViewById(R.id.home_screen_my_games_linear_layout);
                                // Removes the check-in overlay of the game just opened, matching
                                // the overlay's "game_id_<id>" tag against the id in the reply.
                                for(int i=0; i<myGames.getChildCount(); i++){
                                    if(myGames.getChildAt(i).getId() == R.id.home_screen_games_bubble_root_view) {
                                        View overlayView = myGames.getChildAt(i).findViewById(R.id.overlay_view);
                                        if(overlayView != null) {
                                            String viewTag = (String)overlayView.getTag();
                                            if(viewTag != null && viewTag.equals("game_id_" + json.getJSONObject("data").getInt("game_id"))) {
                                                ((RelativeLayout) myGames.getChildAt(i).findViewById(R.id.home_screen_games_bubble_root_view)).removeView(overlayView);
                                            }
                                        }
                                    }
                                }
                                // The reply must carry "message". If it is missing, getString
                                // throws and the inner catch hides the spinner.
                                if(!json.getString("message").equals("")) {
                                    toast(json.getString("message"));
                                }
                            } else if (json.getString("data_type").equals("game_not_finished")) {
                                // The game cannot be opened yet, so the lobby only shows the
                                // server's message.
                                LLLog.d(TAG, "onPostExecute: Game not finished");
                                if(!json.getString("message").equals("")) {
                                    toast(json.getString("message"));
                                }
                                findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
                            } else if (json.getString("data_type").equals("game_lobby_data")) {
                                LLLog.d(TAG, "onPostExecute: refresh data");
                                // The lobby is rebuilt from the lists that doInBackground just
                                // cached.
                                setContentView(R.layout.home_screen_view);
                                setBackground();
                                updateHomeScreen();
                                if(!json.getString("message").equals("")) {
                                    toast(json.getString("message"));
                                }
                            }
                            // Plays any coin sound and animation that doInBackground queued
                            // through coins_delta.
                            updateAccountInfo();
                        } else {
                            LLLog.d(TAG, "onPostExecute: error");
                            // Prefers the server's error text and falls back to the general
                            // message.
                            if (json.has("error") && json.getJSONObject("error").has("error_message")) {
                                toast(json.getJSONObject("error").getString("error_message"));
                            } else {
                                toast(getString(R.string.GENERAL_ERROR_MESSAGE));
                            }
                            findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        LLLog.e(TAG, e);
                        findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
                    }
                } else {
                    toast(getString(R.string.GENERAL_ERROR_MESSAGE));
                    findViewById(R.id.home_screen_spinner).setVisibility(View.GONE);
                }
                // Clears the guard and unregisters the task in every branch handled above,
                // including a failed parse.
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
                findViewById(R.id.home_screen_spinner).setVisibility(View.VISIBLE);
                isLoading = true;
                handlerList.add(this);
            } catch (Exception e) {
                LLLog.e(TAG, e);
            }
        }
    }

    /**
     * Ticks the ball-call display. The remaining time is worked out on each tick from the cached
     * ball-call offset and the elapsed time since the last lobby refresh.
     */
    private class LLCountDownTimer extends CountDownTimer {
        private long milliToNextBall;
        private final Thread updateThread;

        public LLCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            try {
                // The offset comes from the first current game only. With an empty list,
                // getJSONObject(0) throws and the offset stays 0; a missing key gives -1. Either
                // way the remaining time goes negative once time passes.
                JSONArray json = new JSONArray(userInfo.getString("games_info", "[]"));
                // Time to the next ball call, taken from the first game in the list
                milliToNextBall = json.getJSONObject(0).optLong("milliseconds_to_ball_call", -1);
            } catch (JSONException e) {
                LLLog.e(TAG, e);
            }
            // Holds the per-tick work as a Runnable; onTick calls run directly.
            updateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The last refresh time was stored with elapsedRealtime, so both values
                        // share one clock. If none was stored, 0 is used.
                        long timePassed = SystemClock.elapsedRealtime() - userInfo.getLong(getString(R.string.last_updated), 0);
                        // Example: 9,000,000 ms left gives hour 2, minute 30, second 0, shown as
                        // "02:30:00 ".
                        final long hour = (milliToNextBall - timePassed)/3600000;
                        final int minute = (int) ((milliToNextBall -timePassed)%3600000)/60000;
                        final int second = (int) ((milliToNextBall -timePassed)%60000)/1000;
                        final TextView textView = (TextView)findViewById(R.id.home_screen_games_ball_call_value);
                        // Integer division truncates toward zero. At -500 ms all three parts are
                        // 0, which gives a red "00:00:00 " through the other branch. At -1500 ms
                        // the seconds part is -1, which selects this black zero display.
                        if (hour < 0 || minute < 0 || second < 0) {
                            // TextView changes are posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setTextColor(getResources().getColor(R.color.black));
                                    textView.setText("00:00:00 ");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Red text if less than two hours
                                    if(hour < 2) {
                                        textView.setTextColor(getResources().getColor(R.color.red));
                                    } else {
                                        textView.setTextColor(getResources().getColor(R.color.black));
                                    }
                                    // Each part is padded to two digits. For example, 1 h 5 min 9
                                    // s shows as "01:05:09 ".
                                    textView.setText("" + (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second) + " ");
                                }
                            });
                        }
                    }
                });
            updateThread.setDaemon(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The Runnable's body runs inside onTick itself, once every 200 ms.
            updateThread.run();
        }

        @Override
        public void onFinish() {
            // After 24 hours only this log line runs and the display stops changing until a new
            // timer starts.
            LLLog.d(TAG, "CountDownTimer:onFinish");
        }
    }
}
