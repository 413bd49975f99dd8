package com.obdenia.luckybingo;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live game activity that draws the current bingo card, the strip of small card views, and the
 * powerbar and auto-daub state. It also receives push service and interstitial callbacks. Every
 * read of the shared live game goes through m_lock.
 */
public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener {

    private SharedPreferences userInfo;
    private SharedPreferences.Editor userInfoEditor;
    /**
     * Reentrant, so a thread that already holds it can call updateCard without deadlocking itself.
     */
    private final Lock m_lock = new ReentrantLock();

    private String m_gameType;
    private boolean m_singleAutoDaubEnabled;
    private boolean m_everlastingAutoDaubEnabled;
    private int m_cardCost;
    /**
     * While true, a game screen refresh leaves the powerup meter untouched.
     */
    private boolean powerupCoolingDown = false;

    // Free Spot sounds
    private MediaPlayer freeSpotSound = null;

    /**
     * Refreshes the whole screen for the card at cardNumber, then redraws that card through
     * updateCard. m_gameType must be a decimal integer string.
     */
    private void updateGameScreen(int cardNumber, boolean playBallCall) {
        LLLog.d("LBLiveGameScreen", "updateGameScreen");

        JSONObject jsonGame = null;

        // The lock covers only fetching the live game object; the reads of that object further
        // down happen after it is released.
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
                // The meter advances once per refresh, so each updateGameScreen call counts as one
                // step.
                if (!powerupCoolingDown) {
                    incrementPowerupMeter(0, null, null);
                }
            }

            switch (gameType) {
                case 1:
                    findViewById(R.id.powerbar_logo_disabled).setVisibility(View.VISIBLE);
                    findViewById(R.id.powerbar_logo).setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.bingo_card_free_spot)).setImageDrawable(getResources().getDrawable(R.drawable.cheshire_smile));
                    // The sound is created only while the field is null. Whichever game type is
                    // seen first picks the sound, and it stays for later calls even if m_gameType
                    // changes.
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
                // Types outside 2 to 15 get the same disabled powerbar logo, image and sound as
                // type 1.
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
            // Views are only appended, never removed. The loop starts at the current child count,
            // so a second call with the same card list adds nothing. Each new view is tagged with
            // its position as a string.
            if (jsonCards != null) {
                // A cardNumber outside the card list throws JSONException here. The price and
                // auto-daub updates below are then skipped, but the two calls after the catch
                // still run.
                JSONObject jsonCardInfo = jsonCards.getJSONObject(cardNumber);
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
                int len = jsonCards.length();
                int existingLen = cardsLinearLayout.getChildCount();
                for (int i = existingLen, j = 0; i < len; i++, j++) {
                    if (jsonCardInfo.getInt("card_id") != 0) {
                        RelativeLayout individualCard = (RelativeLayout)inflater.inflate(R.layout.live_game_screen_individual_cards_view, cardsLinearLayout, false);
                        updateSmallCards(individualCard, j, jsonCards.getJSONObject(j));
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

        // Runs whether or not the JSON block above failed.
        updateAccountInfo();
        updateCard(cardNumber);
    }

    /**
     * Draws one card's cells, daubs and bonus squares, and highlights its small view. It then
     * saves cardNumber as the current card. The lock is held for the whole method and released by
     * the finally, including on the early returns.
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
                // When card_id is 0, no saved daub state is read and the card-count label is left
                // alone. Only cell backgrounds and the bingo overlay are drawn, because
                // jsonDaubInfo stays null.
                if (jsonCardInfo.getInt("card_id") != 0) {
                    // With nothing stored, the "{}" default has no entry for m_gameType.
                    // getJSONObject then throws, and the whole redraw and the save of
                    // current_card_number are skipped.
                    JSONObject liveGameDaubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
                    JSONObject gameInfo = liveGameDaubInfo.getJSONObject(m_gameType);
                    JSONObject daubInfoJson = gameInfo.getJSONObject("daub_info");
                    JSONObject bonusInfoJson = gameInfo.getJSONObject("bonus_info");
                    String cardId = Integer.toString(jsonCardInfo.getInt("card_id"));
                    if (daubInfoJson.has(cardId)) {
                        jsonDaubInfo = daubInfoJson.getJSONObject(cardId);
                        // bonus_info is expected to hold every card id that daub_info holds;
                        // otherwise this throws.
                        jsonBonusInfo = bonusInfoJson.getJSONObject(cardId);
                    }
                    ((TextView)findViewById(R.id.lab_num_cards_value)).setText(getString(R.string.game_screen_num_cards_text, cardNumber+1, jsonCards.length()));
                }
                if (jsonCardInfo.getBoolean("bingo_already_verified")) {
                    findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.GONE);
                }

                RelativeLayout bingoCard = (RelativeLayout) findViewById(R.id.game_screen_bingo_card_frame);

                // Cells are keyed "1" to "25" in the JSON and in the view tags, giving a 5x5 grid.
                // Cell 13 is its centre: row 3, column 3, so (3-1)*5+3 = 13.
                for (int i = 1; i < 26; i++) {
                    JSONObject jsonCard = jsonCardCells.getJSONObject(Integer.toString(i));
                    TextView cellTextView = ((TextView) bingoCard.findViewWithTag(
                            getString(R.string.text_tag) + i));

                    // Cells with pattern 1 are the ones in the winning pattern and get the tan
                    // square.
                    if (jsonCard.getInt("pattern") == 1) {
                        cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tan_bingo_square));
                    } else {
                        cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bingo_square));
                    }

                    // Cell 13 is the free spot
                    if (i != 13 && jsonCardInfo.getInt("card_id") != 0 && jsonDaubInfo != null) {
                        TextView daubTextView = (TextView) bingoCard.findViewWithTag(getString(R.string.daub_tag) + i);
                        daubTextView.setText(Integer.toString(jsonCard.getInt("value")));
                        // Size and shadow are reset on every pass because the views are reused
                        // between calls. A FREE cell or bonus square from an earlier card would
                        // otherwise keep its 15sp size or its shadow.
                        daubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F);
                        daubTextView.setShadowLayer(0,0,0,getResources().getColor(R.color.white));
                        String bonusType = jsonBonusInfo.getJSONObject(Integer.toString(i)).getString("bonus_type");
                        int daubType = jsonDaubInfo.getInt(Integer.toString(i));
                        // Types 1, 3 and 4 are drawn as daubed. Type 2 is drawn like an undaubed
                        // plain cell.
                        if (daubType == 1 || daubType == 3 || daubType == 4) {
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
                            // Type 4 shows the word FREE at a smaller size so it fits the square,
                            // instead of the number.
                            if (daubType == 4) {
                                daubTextView.setText("FREE");
                                daubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F);
                            }
                        } else if (bonusType.equals("no_bonus") || jsonDaubInfo.getInt(Integer.toString(i)) == 2) {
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
                for (int i = 0; i < len; i++) {
                    RelativeLayout individualCard = (RelativeLayout)cardsLinearLayout.getChildAt(i);
                    // Small views are matched to cards by child position, so the child at
                    // cardNumber gets the highlight.
                    if (i == cardNumber) {
                        individualCard.setBackgroundDrawable(getResources().getDrawable(R.drawable.highlight_individual_card));
                    } else if (individualCard.findViewById(R.id.live_game_screen_card_number) != null){
                        individualCard.setBackgroundDrawable(null);
                    }
                }

                // commit writes synchronously on this thread while the lock is still held. It is
                // reached only when no JSONException was thrown above.
                userInfoEditor.putInt("current_card_number", cardNumber);
                userInfoEditor.commit();

            } catch (JSONException e) {
                LLLog.e("LBLiveGameScreen", e);
            }

        } finally {
            m_lock.unlock();
        }

    }

}
