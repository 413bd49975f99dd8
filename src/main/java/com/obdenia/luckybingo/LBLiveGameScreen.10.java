package com.obdenia.luckybingo;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obdenia.account.FacebookHelper;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener {

    /**
     * Set when a DaubTask is constructed and cleared at the end of its onPostExecute.
     */
    private boolean currentlyRunning;
    private boolean isLoading;
    /**
     * When true, daubs neither advance the stored meter nor redraw it.
     */
    private boolean powerupCoolingDown = false;

    // Guards access to the live game data shared with the daub task.
    private final Lock m_lock = new ReentrantLock();

    private String m_gameType;

    private SharedPreferences userInfo;
    private SharedPreferences.Editor userInfoEditor;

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
         * Adds increment to the stored powerup_daub_count for the game's type. A daubs_for_powerup
         * of 0 or less turns the meter off, and a non-positive increment or a missing editor
         * writes nothing. The count is not capped at the threshold.
         */
        private void incrementPowerupMeterLogic(JSONObject jsonGame, int increment) {
            try {
                if (userInfo != null) {
                    // The powerup info is read from SharedPreferences; jsonGame only
                    // supplies the game type.
                    JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
                    // The type comes from jsonGame here but from m_gameType in the UI method, so
                    // both must name the same entry.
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
         * Redraws the powerup bar from the stored counts. It touches views, so it runs from
         * onPostExecute.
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
                            // This is a truncated percentage; for example, 3 of 8 daubs gives 37.
                            powerupBar.setProgress((int)(((double)currentDaubCount / (double)daubsForPowerup)*100d));
                            findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.INVISIBLE);
                        }
                        else {
                            // Reaching or passing the threshold shows a full, throbbing bar with
                            // the background view visible. Below the threshold that view is hidden
                            // again.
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
         * currentlyRunning is set on construction, not on execute. It is cleared only at the end
         * of onPostExecute.
         */
        public DaubTask(boolean autodaub) {
            currentlyRunning = true;
            this.autodaub = autodaub;
        }

        /**
         * Returns how many cells of the card's target pattern are still uncovered, or -1 when the
         * card has no id or its data cannot be read. daubValue maps this card's cell keys to their
         * daub states.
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
                        // Cells are keyed "1" to "25". Each block of five consecutive keys feeds
                        // one "cols" counter, and every fifth key feeds one "rows" counter. Key 13
                        // is the centre and lies on both diagonals.
                        for (int i = 1; i < 26; i++) {
                            int cellBoolean = 0;
                            // A cell counts as covered when it is the centre, when its daub value
                            // is 4, or when its ball number has a positive count in balls_called.
                            // The pattern count below repeats this test, so keep both in step.
                            if (i == 13 || (daubValue.getInt(Integer.toString(i))) == 4 || (jsonBallsCalled.getInt(Integer.toString(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("value"))) > 0)) cellBoolean = 1;
                            rows[((i-1)%5)] += cellBoolean;
                            cols[(((i+4)/5)-1)] += cellBoolean;
                            // Diagonal 0 is keys 1, 7, 13, 19, 25 (step 6). Diagonal 1 is keys 5,
                            // 9, 13, 17, 21 (step 4), leaving out corners 1 and 25, which also fit
                            // the step.
                            if ((i-1)%6 == 0) diag[0] += cellBoolean;
                            if ((i-1)%4 == 0) if (i != 1 && i !=25) diag[1] += cellBoolean;
                        }
                        // Candidates are numbered 1-5 for rows, 6-10 for columns and 11-12 for
                        // diagonals. The marking loop below decodes the same numbering, so both
                        // must change together.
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
                                // Row candidate n marks the keys whose value mod 5 equals n mod 5.
                                // For example, candidate 1 marks 1, 6, 11, 16, 21 and candidate 5
                                // marks 5, 10, 15, 20, 25, matching rows[n-1].
                                if (i%5 == max_num_index%5) {
                                    // The flags are written into jsonGame's own card_cells, so
                                    // they stay in the live game that doInBackground stores
                                    // afterwards.
                                    jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 1);
                                }
                                else jsonCardCells.getJSONObject(Integer.toString(i)).put("pattern", 0);
                            }
                            else if (max_num_index > 5 && max_num_index < 11) { // Column
                                // Column candidate 6 marks keys 1-5 and candidate 10 marks keys
                                // 21-25, matching cols[n-6].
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

                    // The result is the number of pattern cells still uncovered; for example, a
                    // best row with 4 of 5 covered gives 1. It is clamped at 0. A value of -1
                    // means card_id 0 or a read failure, and the caller turns that into 25.
                    int totalSquaresInPattern = 0;
                    int ballsCalledInPattern = 0;
                    for (int i = 1; i < 26; i++) {
                        int pattern = jsonCardCells.getJSONObject(Integer.toString(i)).getInt("pattern");
                        if (pattern > 0) {
                            totalSquaresInPattern += 1;
                            if ((i == 13) || (daubValue.getInt(Integer.toString(i)) == 4) || (jsonBallsCalled.getInt(Integer.toString(jsonCardCells.getJSONObject(Integer.toString(i)).getInt("value"))) > 0)) {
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

        /**
         * params[0] is the starting XP and params[1] the starting coins, so at least two values
         * are required. Totals accumulate in the fields, which onPostExecute reads.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            // Local variables
            int i;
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
                    // m_gameType must be numeric. A parse failure falls into the generic catch and
                    // skips the run.
                    int gameType = Integer.parseInt(m_gameType);
                    int daubXp = jsonGame.getInt("daub_xp");

                    // XP/coins are only granted while the game is not over.
                    if (!jsonGame.has("game_result") || !jsonGame.getJSONObject("game_result").has("game_over")) {
                        // The current card defaults to 0 when none is stored. That card gets no
                        // daubs and no number_away here.
                        int currentCard = userInfo.getInt("current_card_number", 0);
                        JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
                        JSONObject jsonBallsCalled = jsonGame.getJSONObject("balls_called");
                        // This for() is going to be executed for each card
                        for (int cardNumber = 0; cardNumber < records; cardNumber++) {
                            jsonCard = jsonCards.getJSONObject(cardNumber);

                            // Only handle the cards that are not the presently
                            // viewed card...
                            if (cardNumber != currentCard) {
                                int card_id = jsonCard.getInt("card_id");
                                // Daub and bonus state are keyed by game type, then card_id, then
                                // cell key. A missing entry throws and ends the whole run before
                                // anything is committed.
                                JSONObject tempJSON = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(card_id));
                                JSONObject tempBonus = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info").getJSONObject(Integer.toString(card_id));
                                if (autodaub) {
                                    for (i = 1; i < 26; i++) {
                                        // Ignore the free square... it's always daubed...
                                        if (i != 13) {
                                            // -1 means no change, so only cells that actually move
                                            // to 3 are written back.
                                            daubValue = -1;
                                            priorDaubValue = tempJSON.getInt(Integer.toString(i));
                                            // Skip squares whose daub value is 4
                                            if (priorDaubValue != 4) {
                                                priorBonusValue = tempBonus.getJSONObject(Integer.toString(i));
                                                int cellValue = jsonCard.getJSONObject("card_cells").getJSONObject(Integer.toString(i)).getInt("value");
                                                // Do the daub logic here...
                                                // check balls_called to see if the value is there...
                                                String bonusType = priorBonusValue.getString("bonus_type");
                                                // Transitions when the cell's ball has been called:
                                                // 0 or 1 becomes 3 with daub XP, a powerup step and
                                                // any cell bonus. 2 becomes 3 with no reward, and 3
                                                // is left unchanged.
                                                if (jsonBallsCalled.getInt(Integer.toString(cellValue)) > 0) {
                                                    // set it to daubed...
                                                    if (priorDaubValue == 0) {    // when not daubed
                                                        daubValue = 3;
                                                        xp_earned += daubXp;
                                                        // Game type 1 never advances the powerup meter.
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
                                                    else if (priorDaubValue == 2) {
                                                        daubValue = 3;
                                                    }
                                                    else if (priorDaubValue == 1) {
                                                        daubValue = 3;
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
                                // A card that cannot be evaluated shows as 25 away.
                                if (numberAway < 0) numberAway = 25;
                                jsonGame.getJSONArray("card_info").getJSONObject(cardNumber).put("number_away", numberAway);
                            }
                        }
                        // Daub info is committed only after every card is processed, so a failure
                        // part way leaves the stored daub info unchanged.
                        if (userInfoEditor != null) {
                            userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
                            userInfoEditor.commit();
                        }
                        if (jsonGame != null && jsonGame.length() > 0)
                            UserInfo.getSharedInstance().setLiveGame(jsonGame);
                        // While the powerup is cooling down, this run's daubs are not counted
                        // toward the meter at all.
                        if (!powerupCoolingDown) {
                            incrementPowerupMeterLogic(jsonGame, incrementPowerup);
                        }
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

            if (!powerupCoolingDown) {
                incrementPowerupMeterUI();
            }

            if (userInfo != null) {
                // Make sure no other thread can modify the live game while locked!
                m_lock.lock();
                // Only the read of the live game is locked; the card views are updated outside the
                // lock.
                try {
                    jsonGame = UserInfo.getSharedInstance().getLiveGame();
                }
                finally {
                    m_lock.unlock();
                }
                try {
                    len = jsonGame.getJSONArray("card_info").length();
                    for (i = 0; i < len; i++) {
                        // Child i of the card strip is paired with card i, and its label shows i +
                        // 1.
                        individual_card_layout = (RelativeLayout) more_cards_l_l.getChildAt(i);
                        // The current card is skipped here, as it is in doInBackground.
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
                                // Cards that have not been evaluated yet show 5 away.
                                away_view.setText("5");
                                individual_card_layout.findViewById(R.id.live_small_card_bingo_cover).setVisibility(View.GONE);
                            }
                        }
                    }

                    // The animation runs only when XP was earned; coins alone never trigger it.
                    xp_earned = getXpEarned();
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

    /**
     * Posts a "get" action whose bingos object is the page from
     * Consts.getLiveRoomWebpage(params[0]). It then raises the player's score by one: an empty
     * score list posts 1, otherwise the first entry's score is incremented, so 4 becomes 5.
     */
    private class FacebookGraphTask extends AsyncTask<Integer, Void, Void> {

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

    /**
     * Reports the video_watched value to the user-management service.
     */
    private class WatchVideoRewardTask extends LBApiTask
    {
        public WatchVideoRewardTask(int videoWatched) {
            super(LBLiveGameScreen.this, "user/video_incentive/insufficient_coins", Consts.getUserMgmtUrl(), Consts.getUmAccessKey());
            m_apiRequest.setParameter("video_watched", videoWatched);
        }

        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            try {
                // Once the screen is destroyed, no handling runs at all, not even the base
                // class's.
                if (LBLiveGameScreen.this.m_destroyed)
                    return;

                super.processSuccessOnMainThread(json);

                final String data_type = json.getString("data_type");
                // On success isLoading is not cleared here. Any other data_type, or a parse error,
                // clears it.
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
}
