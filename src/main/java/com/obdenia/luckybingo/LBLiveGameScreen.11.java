package com.obdenia.luckybingo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.RelativeLayout;
import com.obdenia.account.FacebookHelper;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.util.Dashboard;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live bingo game screen. The tasks below verify a bingo claim, buy cards and
 * buy auto-daub options, plus the result handling for each.
 */
public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener {

    /**
     * Holds the product id from the last "labautodaub_need_more_coins" reply, passed on to the
     * purchase popup. It is static, so it is shared by every instance of this screen.
     */
    private static String m_productId = "";
    
    // Persistent Key Value Store
    private SharedPreferences userInfo;
    private SharedPreferences.Editor userInfoEditor;
    
    private MediaPlayer bingoSuccessSound;
    private MediaPlayer failSound;
    
    private String m_gameType;
    
    private boolean m_hasEverlastingAutoDaub;
    private boolean m_hasSingleAutoDaub;
    /**
     * True only while a bingo claim request is in flight, from LiveBingoTask.onPreExecute to its
     * onPostExecute.
     */
    private boolean waitingForBingo;
    /**
     * Guards reads and writes of UserInfo's live game object. The tasks' constructors read game_id
     * under it, and the success handlers replace the whole object under it.
     */
    private final Lock m_lock = new ReentrantLock();
    
    /**
     * Sends a bingo claim for one card to the server and reacts to each verdict in "data_type".
     * Each reply other than a confirmed bingo shows only the server's message and a sound.
     */
    private class LiveBingoTask extends LBLiveGameScreenTask {
        
        public LiveBingoTask(int prizeMultiplier, int cardId, int gameId, JSONObject cardDaubs) throws JSONException {
            super(LBLiveGameScreen.this, "game/live/bingo");
            LLLog.d("LBLiveGameScreen", "LiveBingoTask");
            
            m_apiRequest.setParameter("prize_multiplier", prizeMultiplier);
            m_apiRequest.setParameter("card_id", cardId);
            m_apiRequest.setParameter("game_id", gameId);
            m_apiRequest.setParameter("daub_info", cardDaubs);
            
            // Turn off automatic toast messaging. Custom success handling.
            m_toastMessageAutomatically = false;
            // Without the progress dialog, LBLiveGameScreenTask shows the inline game spinner
            // instead.
            m_showProgressDialog = false;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            LBLiveGameScreen.this.waitingForBingo = true;
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            
            LBLiveGameScreen.this.waitingForBingo = false;
        }
        
        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            
            // The reply can arrive after the activity is destroyed. Touching views or starting
            // popups then must be skipped.
            if (LBLiveGameScreen.this.m_destroyed == true) {
                return;
            }
            
            super.processSuccessOnMainThread(json);
            
            String dataType = json.optString("data_type");
            
            // Any exception, including a missing key or a non-numeric m_gameType, ends the branch
            // at that point. For a verified bingo that also skips the success sound.
            try {
                
                if ( dataType.equals("bingo_already_verified") == true ) {
                    
                    LLLog.d("LBLiveGameScreen", "bingo already verified");
                    
                    // getString throws if "message" is absent. An empty message means no toast.
                    if (!json.getString("message").equals("")) {
                        toast(json.getString("message"));
                    }
                    
                }
                else if ( dataType.equals("bingo_verified") == true ) {
                    
                    JSONObject liveGame = json.getJSONObject("data");
                    
                    // The finally block releases the lock even if a later step throws part way
                    // through.
                    m_lock.lock();
                    try {
                        UserInfo.getSharedInstance().setLiveGame(liveGame);
                        
                        LLLog.d("LBLiveGameScreen", "bingo verified");
                        
                        boolean facebookPostToWall = (Dashboard.getSharedInstance().getInt("facebook_post_to_wall", 0) == 1);
                        if (facebookPostToWall == true && FacebookHelper.getSharedFacebook().isSessionValid() == true) {
                            // m_gameType must parse as an int. Otherwise NumberFormatException
                            // reaches the outer catch and the rest of this branch is skipped.
                            new FacebookGraphTask().execute(Integer.parseInt(m_gameType));
                        }
                        // Redraws the card the player was viewing, read from preferences and
                        // defaulting to card 0.
                        updateGameScreen(userInfo.getInt("current_card_number", 0), false);
                        
                        // The popup, overlays and stored prize are all skipped when the server
                        // sends an empty message.
                        if (!json.getString("message").equals("")) {
                            
                            Intent intent = new Intent(LBLiveGameScreen.this, LBLiveGamePopup.class);
                            intent.putExtra("message", json.getString("message"));
                            // The popup gets the server's prize_value as sent. The multiplier
                            // below changes only the stored value.
                            intent.putExtra("coins_won", json.getInt("prize_value"));
                            
                            // The request code lets onActivityResult tell this popup apart from
                            // the others started here.
                            LBLiveGameScreen.this.startActivityForResult(intent, 87923);
                            
                            LBLiveGameScreen.this.findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.GONE);
                            LBLiveGameScreen.this.findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.VISIBLE);
                            
                            JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
                            // Throws if the saved daub info has no entry for this game type or
                            // lacks "bonus_info". The "{}" default always throws here.
                            JSONObject bonusCards = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info");
                            
                            JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
                            JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
                            
                            int payout = json.getInt("prize_value");
                            
                            // A multiplier of 1 or less, or none at all, leaves the payout as
                            // sent. For example, prize_value 100 with payout_multiplier 3 stores
                            // 300.
                            if (powerupInfo.has("payout_multiplier") && powerupInfo.getInt("payout_multiplier") > 1) {
                                int prizeMultiplier = powerupInfo.getInt("payout_multiplier");
                                payout *= prizeMultiplier;
                            }
                            
                            // The card's entry in bonus_info is keyed by the card id as a string.
                            // It must already exist, or getJSONObject throws.
                            bonusCards.getJSONObject(json.getString("card_id")).put("prize_value", payout);
                            
                            userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
                            // Commits only after the whole daub info is rebuilt, so a throw above
                            // leaves the stored copy unchanged.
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
    
    /**
     * Buys a single-game auto-daub for the current live game.
     */
    private class LabSingleGameAutodaubTask extends LBLiveGameScreenTask {
        
        public LabSingleGameAutodaubTask() {
            super(LBLiveGameScreen.this, "game/live/buyautodaub");
            m_lock.lock();
            int gameId;
            try {
                // optInt yields 0 if the live game has no "game_id", and that 0 is what gets sent.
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
                if ("live_single_auto_daub_bought".equals(dataType)) {
                    
                    // The flag is set before the click handler is invoked, as if the auto-daub
                    // button were pressed, so the handler runs with the purchase already recorded.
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
                    
                    m_silent = true;
                    try {
                        String header = getString(R.string.game_get_more_luckycoins_header);
                        String msg;
                        String kontagentType;
                        boolean useAltPopup = false;
                        
                        // Math.random() * 100 falls in [0, 100), split into five 20-point bands.
                        // For example, 85 gives "default", 65 "sorry", 45 "oh_no", 25 "woman" and
                        // 10 "gun_dog".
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
                            // Only the two lowest bands use the alternate popup and replace the
                            // header.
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
                        // All out-of-coins popups share this request code, whichever layout or
                        // wording was picked.
                        startActivityForResult(intent, 87947);
                        
                        playSound(failSound);
                        
                    } catch (JSONException e) {
                        LLLog.e("LBLiveGameScreen", e);
                    }
                    
                }
                
            } catch (JSONException e) {
                LLLog.e("LBLiveGameScreen", e);
            }
            
            // Unlike the other tasks, this handler calls the base handler last, after its own
            // branch has run.
            super.processSuccessOnMainThread(json);
        }
    }
    
    /**
     * Buys live game cards. The count comes from UserInfo's number of cards bought, and the game
     * id from the current live game.
     */
    private class BuyCardTask extends LBLiveGameScreenTask {
        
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
            
            // Explicitly shows the spinner again after the base class's handling in onPreExecute.
            findViewById(R.id.game_screen_spinner).setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            if (LBLiveGameScreen.this.m_destroyed == true) {
                return;
            }
            
            // Hides the spinner for every reply, before the reply type is known.
            findViewById(R.id.game_screen_spinner).setVisibility(View.INVISIBLE);
            
            String dataType = json.optString("data_type");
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
                    
                    // Same five 20-point bands as in LabSingleGameAutodaubTask. The lower two
                    // bands use the alternate popup and header.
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
                    startActivityForResult(intent, 87947);
                    
                    playSound(failSound);
                    
                } catch (JSONException e) {
                    LLLog.e("LBLiveGameScreen", e);
                }
                
            }
            else if ( dataType.equals("live_card_bought") == true ) {
                
                LLLog.d("LBLiveGameScreen", "live card bought");
                
                // Staged on the editor here and committed at the commit below, which runs even if
                // parsing "data" fails.
                userInfoEditor.putBoolean("already_bought_one_card", true);
                RelativeLayout rl = (RelativeLayout)findViewById(R.id.live_game_get_more_cards_button);
                // Stops the attention animation on the get-more-cards button once a card is owned.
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
                // Commits the first-card flag whether or not the live game was updated.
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
         * Sends no parameters beyond the method path.
         */
        public LabAutodaubTask() {
            super(LBLiveGameScreen.this, "user/settings/labautodaub");
            
            // Replies are handled per data_type below, so the automatic toast is turned off.
            m_toastMessageAutomatically = false;
            m_showProgressDialog = false;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The base class hides the spinner, and this shows it again.
            // processSuccessOnMainThread hides it for "labautodaub_bought", for unknown types and
            // on a JSON error.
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
                    // Staged on this activity's editor. The commit below goes through UserInfo's
                    // shared editor, which gets user_stats again.
                    userInfoEditor.putString("user_stats", userStatsString);
                    
                    try {
                        JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
                        // Owning the everlasting auto-daub turns off the single-game one for this
                        // game type. Throws if the saved daub info has no entry for m_gameType.
                        daubInfo.getJSONObject(m_gameType).put("live_single_auto_daub_enabled", false);
                        
                        JSONObject userStats = json.getJSONObject("data").getJSONObject("user_stats");
                        
                        UserInfo.getSharedInstance().getSharedPrefsEditor().putString("user_stats", userStats.toString());
                        UserInfo.getSharedInstance().getSharedPrefsEditor().putString("live_game_daub_info", daubInfo.toString());
                        // Saves user_stats and daub info in one commit through UserInfo's editor.
                        UserInfo.getSharedInstance().commitEditor();
                        
                    } catch (JSONException e) {
                        LLLog.e("LBLiveGameScreen", e);
                    }
                    
                    // Set even when updating the stored daub info failed above.
                    LBLiveGameScreen.this.m_hasEverlastingAutoDaub = true;
                    
                    Intent intent = new Intent(LBLiveGameScreen.this, LBContinuePopup.class);
                    intent.putExtra("header", getString(R.string.live_game_screen_autodaub_purchase_thankyou_header));
                    intent.putExtra("message", json.getString("message"));
                    intent.putExtra("ok_label", getString(R.string.live_game_screen_autodaub_purchase_thankyou_confirm_button));
                    
                    startActivityForResult(intent, 87935);
                    
                } else if ("labautodaub_need_more_coins".equals(dataType)) {
                    
                    String header = getString(R.string.game_get_more_luckycoins_header);
                    String msg;
                    String kontagentType;
                    boolean useAltPopup = false;
                    
                    // Throws if "data" or "product_id" is missing. The outer catch then hides the
                    // spinner and no popup is shown.
                    m_productId = json.getJSONObject("data").getString("product_id");
                    
                    // Same five 20-point bands as the other out-of-coins replies. Only this one
                    // also passes product_id to the popup.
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
                    
                    startActivityForResult(intent, 87947);
                    
                    playSound(failSound);
                    
                } else {
                    
                    // Any other reply type only hides the spinner. Its message is not toasted,
                    // since automatic toasts are off.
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
     */
    private class LBLiveGameScreenTask extends LBApiTask {
        
        public LBLiveGameScreenTask(Context context, String method) {
            super(context, method);
        }
        
        @Override
        protected void toast(String msg) {
            LBLiveGameScreen.this.toast(msg);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if (!m_showProgressDialog) {
                isLoading = true;
                // The spinner is null-checked because findViewById returns null when the current
                // layout lacks it.
                View spinner = findViewById(R.id.game_screen_spinner);
                if (spinner != null) {
                    spinner.setVisibility(View.VISIBLE);
                }
            }
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            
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
    
}
