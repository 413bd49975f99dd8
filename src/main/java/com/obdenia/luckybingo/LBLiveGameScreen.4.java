package com.obdenia.luckybingo;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a live bingo game. It redraws the current ball, the called-number grid and the
 * counters from the shared live game JSON, and plays the ball-call and bingos-left sounds.
 */
public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener
{
    private boolean m_singleAutoDaubEnabled;
    private boolean m_everlastingAutoDaubEnabled;
    private ArrayList<String> m_ballsCalled;
    private ArrayList<String> m_lettersCalled;
    private ArrayList<Integer> m_imagesCalled;
    private String m_gameType;
    private MediaPlayer bingosLeftSound;
    private ArrayList<MediaPlayer> ballSounds;
    private final Lock m_lock = new ReentrantLock();
    private Animation bingosLeftUpdateAnimation;
    private int m_previousBingosLeft = 0;
    private CountDownTimer timer;
    private CountDownTimer nextGameTimer;
    private boolean isTimerRunning;
    private ArrayList<View> animatedViewList;
    private String m_lastBallInfo = null;

    /**
     * Rebuilds the screen from the latest live game state. When playBallCall is false the call
     * only refreshes what is shown. It does not record the ball, so a later call with true still
     * treats that ball as new. It also adds no history entry and leaves the call timer alone.
     */
    private void updateBallList(boolean playBallCall)
    {
        final JSONObject rootObject;
        // The lock covers only fetching the root object. The JSON itself is read below after the
        // lock is released.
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
                    // current_ball must have the form "letter:number", for example "B:7". Index 1
                    // is read right away, so a value without a colon fails here.
                    String[] currentBall = rootObject.getString("current_ball").split(":");

                    // Keys the ball by game as well as by number. Game 42 with "B:7" gives "42/7",
                    // so the same number in the next game still counts as new.
                    String ballInfo = Integer.toString(gameId) + "/" + currentBall[1];

                    // This is computed before m_lastBallInfo is overwritten below. Swapping the
                    // two steps would make every ball look already seen.
                    boolean isNewBall = (m_lastBallInfo == null || !m_lastBallInfo.equals(ballInfo));

                    // Only a playing update records the ball. A display-only refresh cannot use up
                    // the new-ball state.
                    if(playBallCall)
                    {
                        m_lastBallInfo = ballInfo;
                    }

                    // "0:0" means no ball has been called, so the large ball is blanked and the
                    // card overlay is shown.
                    if(currentBall[0].equals("0") && currentBall[1].equals("0"))
                    {
                        ((TextView)findViewById(R.id.game_screen_ball_letter_large)).setText(" ");
                        ((TextView)findViewById(R.id.game_screen_ball_number_large)).setText(" ");

                        findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.VISIBLE);

                        long milliToStart = rootObject.getLong("milliseconds_to_next_ball_call");
                        // Zero milliseconds means no next call is scheduled, so no countdown is
                        // started.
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
                                    // The flag is set before the timer is built, so refreshes that
                                    // arrive during the countdown skip this block. They do not
                                    // stack extra timers.
                                    isTimerRunning = true;
                                    // Ticks once per second. The overlay shows whole seconds by
                                    // integer division, so 12500 ms remaining shows 12.
                                    nextGameTimer = new CountDownTimer(milliToStart, 1000)
                                    {
                                        public void onTick(long millisUntilFinished)
                                        {
                                            // Setting nextGameTimer to null stops a running
                                            // countdown from writing to the overlay.
                                            if (nextGameTimer != null)
                                            {
                                                ((TextView) findViewById(R.id.game_screen_bingo_card_overlay)).setText(getString(R.string.live_game_next_game_countdown) + " " + millisUntilFinished / 1000 + "\nSeconds");
                                            }
                                        }

                                        public void onFinish()
                                        {
                                            // On finish the overlay prompts for a card purchase,
                                            // the same text as when no card is held during a game.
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
                        // Only the first card is checked. A card_id of 0 means no card is held,
                        // and the card stays covered.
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

                        // The ball history, sound and animation change only on a playing update
                        // that sees a new ball. Repeated refreshes of the same ball leave them as
                        // they are.
                        if(playBallCall && isNewBall)
                        {
                            // playBallCall plays nothing for numbers outside 1 to 75.
                            int ball = Integer.parseInt(currentBall[1]);
                            playBallCall(ball);

                            ImageView bingoBallImage = (ImageView)findViewById(R.id.live_game_screen_ball_large);

                            // Each letter pushes its small image at index 0. This keeps
                            // m_imagesCalled in step with m_ballsCalled and m_lettersCalled, which
                            // are pushed the same way below.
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

                            // Newest first: index 0 is the ball in the large view. Indices 1, 2
                            // and 3 fill the right, center and left small slots.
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

                                // After the left slot has shown index 3, that entry is dropped, so
                                // the lists settle at three entries. Every later ball brings them
                                // back to four and takes this branch again. For example, after
                                // ball 5 the lists hold balls 5, 4 and 3.
                                m_ballsCalled.remove(3);
                                m_lettersCalled.remove(3);
                                m_imagesCalled.remove(3);
                            }
                        }
                    }

                    // m_gameType must be a numeric string. Game type 7 shows first_prize in the
                    // bingos-left view in place of a bingos-left count.
                    if(Integer.parseInt(m_gameType) != 7)
                    {
                        TextView bingosLeftTextView = (TextView) findViewById(R.id.live_game_screen_bingos_left_value);
                        int newBingosLeft = rootObject.optInt("bingos_left", 0);

                        // The text changes only when the count changes. m_previousBingosLeft
                        // starts at 0, so the first nonzero value is written but does not animate.
                        // A drop from 0 to 5 does not animate, while a drop from 5 to 3 does.
                        if(m_previousBingosLeft != newBingosLeft)
                        {
                            if(bingosLeftUpdateAnimation == null)
                            {
                                // Loaded once and reused for later drops.
                                bingosLeftUpdateAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
                            }

                            bingosLeftTextView.setText(getString(R.string.live_game_bingos_left_label, newBingosLeft));

                            // Animation and sound run only when the count falls and the previous
                            // bingos-left sound has finished. A rise updates the text silently.
                            if((bingosLeftSound != null) && (!bingosLeftSound.isPlaying()) && newBingosLeft < m_previousBingosLeft)
                            {
                                bingosLeftTextView.startAnimation(bingosLeftUpdateAnimation);
                                animatedViewList.add(bingosLeftTextView);
                                playSound(bingosLeftSound);
                            }

                            // This is stored whether or not the animation ran, so the next
                            // comparison is against the value on screen.
                            m_previousBingosLeft = newBingosLeft;
                        }
                    }
                    else
                    {
                        int firstPrize = rootObject.getInt("first_prize");
                        ((TextView) findViewById(R.id.live_game_screen_bingos_left_value)).setText(getString(R.string.live_game_jackpot_label, firstPrize));
                    }

                    // player_count and balls_left fall back to "0" when missing.
                    String playerCount = rootObject.optString("player_count", "0");
                    ((TextView) findViewById(R.id.live_game_screen_player_count)).setText(getString(R.string.live_game_screen_players_label, playerCount));

                    String balls_left = rootObject.optString("balls_left", "0");
                    ((TextView)findViewById(R.id.live_game_balls_remaining_value)).setText(getString(R.string.live_game_screen_balls_left_label_2, balls_left));

                    LinearLayout numberGrid = (LinearLayout) findViewById(R.id.live_number_grid);

                    // Checks numbers 1 to 75. Every key from "1" to "75" must exist in
                    // balls_called, or getInt throws and the rest of the update is skipped,
                    // including auto-daub and the call timer. A value of 1 or more marks the
                    // number as called. Highlights are only ever set here, never cleared.
                    for (int i = 1; i < 76; i++)
                    {
                        // Grid cells are found by tag: the text_tag string followed by the number.
                        if (jsonBallsCalled.getInt(Integer.toString(i)) >= 1)
                        {
                            ((TextView) numberGrid.findViewWithTag(getString(R.string.text_tag) + i)).setTextColor(getResources().getColor(R.color.yellow));
                        }
                    }

                    JSONArray jsonCardInfo = rootObject.getJSONArray("card_info");
                    // Daubing is attempted only when a card is held. Either auto-daub flag selects
                    // automatic daubing.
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

                    if(playBallCall)
                    {
                        // The old timer is cancelled before a new one is made, so only one call
                        // timer runs at a time.
                        if (timer != null)
                        {
                            timer.cancel();
                            timer = null;
                        }

                        long milliToCall = rootObject.getLong("milliseconds_to_next_ball_call");
                        // When no next call time is reported, the timer falls back to 10 seconds.
                        if (milliToCall == 0)
                        {
                            milliToCall = 10 * 1000;
                        }

                        // One extra second is added to the reported wait, with half-second ticks.
                        // A reported 4000 ms gives a 5000 ms timer.
                        timer = new LLCountDownTimer(milliToCall + 1000, 500).start();
                    }

                } catch (JSONException e)
                {
                    // A JSON error stops the update partway. Views already set keep their new
                    // values.
                    LLLog.e("LBLiveGameScreen", e);
                }
            }
        }
    }

    /**
     * Plays the spoken clip for one ball number. resetSounds runs before the new player is
     * created. Numbers outside 1 to 75 match no case and play nothing.
     */
    private void playBallCall(int ball)
    {
        resetSounds();
        MediaPlayer tempMedia = null;

        // Clip names follow the columns: 1-15 b_, 16-30 i_, 31-45 n_, 46-60 g_, 61-75 o_.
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

        // MediaPlayer.create returns null when the player cannot be created. In that case no sound
        // is played and nothing is kept.
        if(tempMedia != null)
        {
            playSound(tempMedia);
            // The player is kept in ballSounds so the reference lives on after this method
            // returns.
            ballSounds.add(tempMedia);
        }
    }
}
