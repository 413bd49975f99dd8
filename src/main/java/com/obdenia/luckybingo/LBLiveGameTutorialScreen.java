/*
 * Runs a scripted, step-by-step tutorial of a live bingo game on a mock game screen, driven by the
 * step counter m_currentStep. handleTutorial hides every pointer image, draws the screen for the
 * current step, then increments the counter, so the counter always holds the next step to show.
 * Taps on views whose tag equals that counter, popup results in onActivityResult, and the initial
 * call in onCreate are the only ways forward. Step 14 sends a completion request through
 * CompletedTutorialTask, whose callbacks store the tutorial flag, set the activity result and
 * finish; quitting through the exit popup stores the same flag.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.ui.AlphaTextView;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LBLiveGameTutorialScreen extends LuckyActivity {
	
	private static final String TAG = "LBLiveGameTutorialScreen";
	
	/**
	 * Request codes for the three popups started with startActivityForResult; onActivityResult
	 * tells the popups apart by these values alone, so they must stay distinct.
	 */
	private static final int BUY_CARD_POPUP_ID = 87923;
	private static final int BINGO_POPUP_ID = 87924;
	private static final int EXIT_POPUP_ID = 87925;
	
	/**
	 * Default shared preferences; account_info is read from them and coins_delta and
	 * lab_tutorial_complete are written through the editor below.
	 */
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	/**
	 * Sound players created in onCreate and released and nulled in onDestroy.
	 */
	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	private MediaPlayer daubSound;
	private MediaPlayer powerupSound;
	private MediaPlayer bingoSuccessSound;
	
	RelativeLayout m_topTray;
	RelativeLayout m_bottomTray;
    TextView m_topTrayText;
    TextView m_bottomTrayText;
    ProgressBar m_progressBar;
    RelativeLayout m_bingoCard;
    TextView m_nextButton;
    
    /**
     * Pointer images, each shown only during the step its name gives; handleTutorial hides all of
     * them before drawing any step.
     */
    private ImageView m_upArrow;
	private ImageView m_rightArrow;
	private ImageView m_handStep2;
	private ImageView m_handStep4;
	private ImageView m_handStep7;
	private ImageView m_handStep8;
	private ImageView m_handStep9;
	private ImageView m_handStep10;
	private ImageView m_handStep11;
	
	private Animation m_animateUpArrow;
	private Animation m_animateRightArrow;
	private Animation m_animateHandBuyCard;
	private Animation m_animateHandClickCard;
	private Animation m_animateHandDaub;
	private Animation m_animateHandPowerup;
	private Animation m_animateHandBingo;
	/**
	 * Countdown that drains the power bar during step 11; it is canceled in onStop and before any
	 * new one starts.
	 */
	private CountDownTimer m_powerupTimer;
	/**
	 * Coins granted for finishing, read once in onCreate; used for the bingo popup text, its
	 * coins_won extra and the coin display after that popup returns.
	 */
	private int m_tutorialCoinsAwarded;
	
	Animation valueIncreaseAnimation;
	Animation valueDecreaseAnimation;
	
	/**
	 * Views given a running animation, collected so onDestroy can clear their animations; a view
	 * may be added more than once.
	 */
	private ArrayList<View> animatedViewList;
	
	/**
	 * Next step to show, counting from 1; handleTutorial shows this step and then adds one, so
	 * after step 5 is on screen it holds 6.
	 */
	int m_currentStep;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
        userInfoEditor = userInfo.edit();
        
		creditAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.win_coins);
		debitAccountSound = MediaPlayer.create(getApplicationContext(), R.raw.pay_coin);
		daubSound = MediaPlayer.create(getApplicationContext(), R.raw.daub);
		powerupSound = MediaPlayer.create(getApplicationContext(), R.raw.powerup);
		bingoSuccessSound = MediaPlayer.create(getApplicationContext(), R.raw.bingo_success);
        
        animatedViewList = new ArrayList<View>();
        
        // Read from the shared Dashboard instance before the layout is set, because step 12 and
        // the bingo popup result both use it.
        m_tutorialCoinsAwarded = Dashboard.getSharedInstance().getInt("tutorial_complete_coins_awarded");
        
        setContentView(R.layout.live_game_tutorial_view);
        
        m_topTray = (RelativeLayout)findViewById(R.id.top_tray);
        m_bottomTray = (RelativeLayout)findViewById(R.id.bottom_tray);
        m_bingoCard = (RelativeLayout)findViewById(R.id.live_tutorial_bingo_card_root_view);
        m_topTrayText = (TextView)findViewById(R.id.top_tray_text);
        m_bottomTrayText = (TextView)findViewById(R.id.bottom_tray_text);
        m_nextButton = (TextView)findViewById(R.id.bottom_tray_next_button);
        m_progressBar = (ProgressBar)findViewById(R.id.tutorial_powerup_bar);
        
        m_animateUpArrow = AnimationUtils.loadAnimation( this, R.anim.tutorial_arrow_up );
        m_animateRightArrow = AnimationUtils.loadAnimation( this, R.anim.tutorial_arrow_right );
        m_animateHandBuyCard = AnimationUtils.loadAnimation( this, R.anim.tutorial_hand_50_down );
        m_animateHandClickCard = AnimationUtils.loadAnimation( this, R.anim.tutorial_hand_90_down );
        m_animateHandDaub = AnimationUtils.loadAnimation( this, R.anim.tutorial_hand_30_down );
        m_animateHandPowerup = AnimationUtils.loadAnimation( this, R.anim.tutorial_hand_30_up );
        m_animateHandBingo = AnimationUtils.loadAnimation( this, R.anim.tutorial_hand_50_down );
        
        m_upArrow = (ImageView)findViewById(R.id.tutorial_arrow_up);
        m_rightArrow = (ImageView)findViewById(R.id.tutorial_arrow_right);
        m_handStep2 = (ImageView)findViewById(R.id.tutorial_hand_step_2);
        m_handStep4 = (ImageView)findViewById(R.id.tutorial_hand_step_4);
        m_handStep7 = (ImageView)findViewById(R.id.tutorial_hand_step_7);
        m_handStep8 = (ImageView)findViewById(R.id.tutorial_hand_step_8);
        m_handStep9 = (ImageView)findViewById(R.id.tutorial_hand_step_9);
        m_handStep10 = (ImageView)findViewById(R.id.tutorial_hand_step_10);
        m_handStep11 = (ImageView)findViewById(R.id.tutorial_hand_step_11);
        
        // Start at step 1 and show a balance of 100 with the credit sound, which step 3's 100-coin
        // card purchase later takes down to 0.
        m_currentStep = 1;
        
        updateAccountInfo(100);
        handleTutorial();
    }
    
    @Override
    protected void onStop() {
    	// Stops the power bar countdown so its callbacks no longer touch the views; if this
    	// happens during step 11, onFinish never runs and the power text and white background keep
    	// their step 11 state.
    	if (m_powerupTimer != null) {
    		m_powerupTimer.cancel();
    		m_powerupTimer = null;
    	}
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	userInfo = null;
    	userInfoEditor = null;
    	
		// Releases each sound player; the null checks cover players that MediaPlayer.create did
		// not return.
		if (creditAccountSound != null) {
			creditAccountSound.release();
			creditAccountSound = null;
		}
		
		if (debitAccountSound != null) {
			debitAccountSound.release();
			debitAccountSound = null;
		}
		
		if (daubSound != null) {
			daubSound.release();
			daubSound = null;
		}
		
		if (powerupSound != null) {
			powerupSound.release();
			powerupSound = null;
		}

		if (bingoSuccessSound != null) {
			bingoSuccessSound.release();
			bingoSuccessSound = null;
		}
		
		// Stops the animations started on tracked views, such as the coin text and the throbbing
		// power bar.
		if (animatedViewList != null) {
			for (int i=0; i<animatedViewList.size(); i++) {
				animatedViewList.get(i).clearAnimation();
			}
			animatedViewList.clear();
			animatedViewList = null;
		}
		super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The card purchase popup started by step 3 has returned, with any result code: show the
		// bought card, drop the balance to 0 and show step 4.
		if (requestCode == BUY_CARD_POPUP_ID) {
			findViewById(R.id.tutorial_individual_card_container).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tutorial_num_cards_value)).setText("CARD 1 of 1");
			updateAccountInfo(0);
			handleTutorial();
		} else if (requestCode == BINGO_POPUP_ID) {
			// The bingo popup started by step 12 has returned: cover the card with the bingo
			// overlay, show the awarded coins and show step 13.
			findViewById(R.id.tutorial_bingo_card_overlay).setVisibility(View.VISIBLE);
			findViewById(R.id.tutorial_bingo_card_overlay_image).setVisibility(View.VISIBLE);
			updateAccountInfo(m_tutorialCoinsAwarded);
			handleTutorial();
		} else if (requestCode == EXIT_POPUP_ID) {
			// Only a confirmed quit ends the tutorial; it passes the step on screen (counter minus
			// one), marks the tutorial complete so it is not offered again, and finishes. A cancel
			// leaves the current step as it was.
			if (resultCode == Activity.RESULT_OK) {
				KontagentHelper.tutorialQuit(m_currentStep-1);
				userInfoEditor.putBoolean("lab_tutorial_complete", true);
				userInfoEditor.commit();
	    		finish();
			}
		}
	}
    
    @Override
    public void onBackPressed() {
    	playButtonClickSound();
    	// Back does not leave directly; it opens the same quit confirmation as the exit button,
    	// with the result handled under EXIT_POPUP_ID.
    	Intent intent = new Intent(this, LBConfirmPopup.class);
        intent.putExtra("header", getString(R.string.exit_tutorial_header));
        intent.putExtra("message", getString(R.string.tutorial_body_msg));
        intent.putExtra("ok_label", getString(R.string.quit_button_label));
        intent.putExtra("cancel_label", getString(R.string.cancel_button_label));
        startActivityForResult(intent, EXIT_POPUP_ID);
    }
    
    public void tutorialClickHandler(View v) {
    	// Each view wired to this handler must carry a tag that is a numeric String, otherwise the
    	// cast or parse throws.
    	int tag = Integer.parseInt((String)v.getTag());
    	// A tap counts only on the view tagged with the next step; for example, while step 2 is on
    	// screen the counter is 3, so only a view tagged 3 advances. Taps on other tagged views
    	// are ignored.
    	if (tag == m_currentStep) {
    		KontagentHelper.tutorialNext(m_currentStep-1);
    		handleTutorial();
    	}
    }
    
    private void handleTutorial() {
    	// Every step begins with no pointer on screen; each case below then starts only its own
    	// arrow or hand.
    	m_upArrow.clearAnimation();
		m_upArrow.setVisibility(View.GONE);
		m_rightArrow.clearAnimation();
		m_rightArrow.setVisibility(View.GONE);
		m_handStep2.clearAnimation();
		m_handStep2.setVisibility(View.GONE);
		m_handStep4.clearAnimation();
		m_handStep4.setVisibility(View.GONE);
		m_handStep7.clearAnimation();
		m_handStep7.setVisibility(View.GONE);
		m_handStep8.clearAnimation();
		m_handStep8.setVisibility(View.GONE);
		m_handStep9.clearAnimation();
		m_handStep9.setVisibility(View.GONE);
		m_handStep10.clearAnimation();
		m_handStep10.setVisibility(View.GONE);
		m_handStep11.clearAnimation();
		m_handStep11.setVisibility(View.GONE);
		
    	// Steps 3, 12 and 14 only start a popup or a request; the screen moves on when that popup
    	// returns or the request completes. Any counter past 14 draws nothing.
    	switch (m_currentStep) {
    		case 1:
    			m_bottomTrayText.setText(getString(R.string.live_game_screen_tutorial_text_1));
    			m_bottomTray.setVisibility(View.VISIBLE);
    			m_topTray.setVisibility(View.GONE);
    			break;
    		case 2:
    			m_topTrayText.setText(getString(R.string.live_game_screen_tutorial_text_2));
    			m_bottomTray.setVisibility(View.GONE);
    			m_topTray.setVisibility(View.VISIBLE);
    			playButtonClickSound();
    			m_handStep2.setVisibility(View.VISIBLE);
    			m_handStep2.startAnimation(m_animateHandBuyCard);
    			break;
    		case 3:
    			// Passes the counter, not counter minus one as a tap does, because this step is
    			// reached from a tap handled under the previous number.
    			KontagentHelper.tutorialNext(m_currentStep);
    			playButtonClickSound();
    			Intent intent = new Intent(this, LBBuyMoreCardsPopup.class);
    			intent.putExtra("card_cost", 100);
    			intent.putExtra("tutorial", true);
    			startActivityForResult(intent, BUY_CARD_POPUP_ID);
    			break;
    		case 4:
    			m_topTrayText.setText(getString(R.string.live_game_screen_tutorial_text_4));
    			m_bottomTray.setVisibility(View.GONE);
    			m_topTray.setVisibility(View.VISIBLE);
    			playButtonClickSound();
    			m_handStep4.setVisibility(View.VISIBLE);
    			m_handStep4.startAnimation(m_animateHandClickCard);
    			break;
    		case 5:
    			// The next button is retagged with the step that follows, so it matches the
    			// counter once this step has been shown.
    			m_nextButton.setTag("6");
    			
	    		m_bottomTrayText.setText(getString(R.string.live_game_screen_tutorial_text_5));
    			m_bottomTray.setVisibility(View.VISIBLE);
    			m_topTray.setVisibility(View.GONE);
    			// Calls the first ball, O 52, and highlights 52 in the number grid and the bought
    			// card, with an arrow pointing up at them.
    			findViewById(R.id.live_game_screen_ball_large).setVisibility(View.VISIBLE);
    			((ImageView)findViewById(R.id.live_game_screen_ball_large)).setImageDrawable(getResources().getDrawable(R.drawable.ball_purple_large));
    			((TextView)findViewById(R.id.game_screen_ball_letter_large)).setText("O");
    			((TextView)findViewById(R.id.game_screen_ball_number_large)).setText("52");
    			((TextView)findViewById(R.id.number_grid_text_52)).setTextColor(getResources().getColor(R.color.yellow));
    			((RelativeLayout)findViewById(R.id.tutorial_individual_card_frame)).setBackgroundDrawable(getResources().getDrawable(R.drawable.highlight_individual_card));
    			m_upArrow.setVisibility(View.VISIBLE);
    			m_upArrow.startAnimation(m_animateUpArrow);
    			break;
    		case 6:
    			// Retagged so the next button moves from step 6 to step 7.
    			m_nextButton.setTag("7");
    			
    			m_bottomTrayText.setText(getString(R.string.live_game_screen_tutorial_text_6));
    			m_bottomTray.setVisibility(View.VISIBLE);
    			m_topTray.setVisibility(View.GONE);
    			playButtonClickSound();
    			m_rightArrow.setVisibility(View.VISIBLE);
    			m_rightArrow.startAnimation(m_animateRightArrow);
    			break;
    		case 7:
    			m_bottomTrayText.setText(getString(R.string.live_game_screen_tutorial_text_7));
    			m_bottomTray.setVisibility(View.VISIBLE);
    			m_topTray.setVisibility(View.GONE);
    			// From here the next button stays hidden until step 13; only the tagged card cells
    			// and power bar can advance the tutorial.
    			m_nextButton.setVisibility(View.GONE);
    			playButtonClickSound();
    			m_handStep7.setVisibility(View.VISIBLE);
    			m_handStep7.startAnimation(m_animateHandDaub);
    			break;
    		case 8:
    			m_bottomTrayText.setText(getString(R.string.live_game_screen_tutorial_text_8));
    			m_bottomTray.setVisibility(View.VISIBLE);
    			m_topTray.setVisibility(View.GONE);
    			m_nextButton.setVisibility(View.GONE);
    			// Each daub step marks the earlier ball's cell in red, moves that ball to the
    			// small slot, calls a new large ball and fills a third of the power bar: 33, then
    			// 66, then 100 in step 10.
    			playSound(daubSound);
    			findViewById(R.id.live_game_screen_ball_large).setVisibility(View.VISIBLE);
    			((ImageView)findViewById(R.id.live_game_screen_ball_large)).setImageDrawable(getResources().getDrawable(R.drawable.ball_blue_large));
    			((TextView)findViewById(R.id.game_screen_ball_letter_large)).setText("G");
    			((TextView)findViewById(R.id.game_screen_ball_number_large)).setText("59");
    			findViewById(R.id.live_game_screen_ball_small_right).setVisibility(View.VISIBLE);
    			((ImageView)findViewById(R.id.live_game_screen_ball_small_right)).setImageDrawable(getResources().getDrawable(R.drawable.ball_purple_small));
    			((TextView)findViewById(R.id.game_screen_ball_letter_small_right)).setText("O");
    			((TextView)findViewById(R.id.game_screen_ball_number_small_right)).setText("52");
    			((TextView)findViewById(R.id.number_grid_text_59)).setTextColor(getResources().getColor(R.color.yellow));
    			((TextView)findViewById(R.id.number_grid_text_52)).setTextColor(getResources().getColor(R.color.yellow));
    			findViewById(R.id.card_cell_52).setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
    			((TextView)findViewById(R.id.card_cell_52)).setTextColor(getResources().getColor(R.color.white));
    			m_progressBar.setProgress(33);
    			m_handStep8.setVisibility(View.VISIBLE);
    			m_handStep8.startAnimation(m_animateHandDaub);
    			break;
    		case 9:
    			m_bottomTrayText.setText(getString(R.string.live_game_screen_tutorial_text_9));
    			m_bottomTray.setVisibility(View.VISIBLE);
    			m_topTray.setVisibility(View.GONE);
    			m_nextButton.setVisibility(View.GONE);
    			playSound(daubSound);
    			findViewById(R.id.live_game_screen_ball_large).setVisibility(View.VISIBLE);
    			((ImageView)findViewById(R.id.live_game_screen_ball_large)).setImageDrawable(getResources().getDrawable(R.drawable.ball_orange_large));
    			((TextView)findViewById(R.id.game_screen_ball_letter_large)).setText("I");
    			((TextView)findViewById(R.id.game_screen_ball_number_large)).setText("37");
    			findViewById(R.id.live_game_screen_ball_small_right).setVisibility(View.VISIBLE);
    			((ImageView)findViewById(R.id.live_game_screen_ball_small_right)).setImageDrawable(getResources().getDrawable(R.drawable.ball_blue_small));
    			((TextView)findViewById(R.id.game_screen_ball_letter_small_right)).setText("G");
    			((TextView)findViewById(R.id.game_screen_ball_number_small_right)).setText("59");
    			findViewById(R.id.live_game_screen_ball_small_center).setVisibility(View.VISIBLE);
    			((ImageView)findViewById(R.id.live_game_screen_ball_small_center)).setImageDrawable(getResources().getDrawable(R.drawable.ball_purple_small));
    			((TextView)findViewById(R.id.game_screen_ball_letter_small_center)).setText("O");
    			((TextView)findViewById(R.id.game_screen_ball_number_small_center)).setText("52");
    			((TextView)findViewById(R.id.number_grid_text_37)).setTextColor(getResources().getColor(R.color.yellow));
    			((TextView)findViewById(R.id.number_grid_text_59)).setTextColor(getResources().getColor(R.color.yellow));
    			((TextView)findViewById(R.id.number_grid_text_52)).setTextColor(getResources().getColor(R.color.yellow));
    			findViewById(R.id.card_cell_59).setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
    			((TextView)findViewById(R.id.card_cell_59)).setTextColor(getResources().getColor(R.color.white));
    			m_progressBar.setProgress(66);
    			m_handStep9.setVisibility(View.VISIBLE);
    			m_handStep9.startAnimation(m_animateHandDaub);
    			break;
    		case 10:
    			m_bottomTrayText.setText(getString(R.string.live_game_screen_tutorial_text_10));
    			m_bottomTray.setVisibility(View.VISIBLE);
    			m_topTray.setVisibility(View.GONE);
    			m_nextButton.setVisibility(View.GONE);
    			playSound(daubSound);
    			findViewById(R.id.card_cell_37).setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
    			((TextView)findViewById(R.id.card_cell_37)).setTextColor(getResources().getColor(R.color.white));
    			m_progressBar.setProgress(100);
    			// A full bar throbs until step 11 clears the animation; it is tracked so onDestroy
    			// can stop it as well.
    			Animation throbPowerBar = AnimationUtils.loadAnimation( this, R.anim.throbbing_power_bar );
    			m_progressBar.startAnimation(throbPowerBar);
    			animatedViewList.add(m_progressBar);
    			
    			// WHITE BACKGROUND HACK
    			findViewById(R.id.tutorial_powerup_white_background_hack).setVisibility(View.VISIBLE);
    			
    			m_handStep10.setVisibility(View.VISIBLE);
    			m_handStep10.startAnimation(m_animateHandPowerup);
    			break;
    		case 11:
    			m_topTrayText.setText(getString(R.string.live_game_screen_tutorial_text_11));
    			m_bottomTray.setVisibility(View.GONE);
    			m_topTray.setVisibility(View.VISIBLE);
    			playSound(powerupSound);
    			// Using the power-up daubs cell 17 as a free square, in a smaller font so FREE
    			// fits.
    			findViewById(R.id.card_cell_17).setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
    			((TextView)findViewById(R.id.card_cell_17)).setTextColor(getResources().getColor(R.color.white));
    			((TextView)findViewById(R.id.card_cell_17)).setText("FREE");
    			((TextView)findViewById(R.id.card_cell_17)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    			
    			// Cancels a countdown still running from an earlier visit to this step before
    			// replacing it.
    			if (m_powerupTimer != null) {
    				m_powerupTimer.cancel();
    				m_powerupTimer = null;
    			}
    			
        		((TextView)findViewById(R.id.tutorial_powerup_text)).setText(getString(R.string.powerbar_cool_down));
        		m_progressBar.setEnabled(false);
        		m_progressBar.clearAnimation();
        		
        		// Runs for 3000 ms with a tick about every 10 ms, showing the cool-down text until
        		// it finishes.
        		m_powerupTimer = new CountDownTimer(3000, 10)
        		{
        		     public void onTick(long millisUntilFinished) {
        		    	 // The cast binds before the division, so the remaining milliseconds are
        		    	 // truncated first and then divided: 2990 ms left gives progress 29, and
        		    	 // 50 ms gives 0.
        		    	 m_progressBar.setProgress( (int)millisUntilFinished/100 );
        		     }

        		     // When the countdown ends, the normal power bar text returns, the bar empties
        		     // and the white background is hidden again.
        		     public void onFinish() {
        		    	 ((TextView)findViewById(R.id.tutorial_powerup_text)).setText(getString(R.string.powerbar_text));
        		       	 m_progressBar.setProgress( 0 );
        		       	 
        		       	// WHITE BACKGROUND HACK
        		       	findViewById(R.id.tutorial_powerup_white_background_hack).setVisibility(View.INVISIBLE);
        		     }
        		  }.start();
    			
    			m_handStep11.setVisibility(View.VISIBLE);
    			m_handStep11.startAnimation(m_animateHandBingo);
    			break;
    		case 12:
    			// Passes the counter, as step 3 does, then shows the win popup, which formats the
    			// coin award into its message.
    			KontagentHelper.tutorialNext(m_currentStep);
    			playSound(bingoSuccessSound);
    			Intent intentBingo = new Intent(this, LBLiveGamePopup.class);
    			String msg = getString(R.string.live_game_screen_tutorial_bingo_msg, m_tutorialCoinsAwarded);
    			intentBingo.putExtra("message", msg);
    			intentBingo.putExtra("coins_won", m_tutorialCoinsAwarded);
    			startActivityForResult(intentBingo, BINGO_POPUP_ID);
    			break;
    		case 13:
    			m_nextButton.setTag("14");
        		
        		m_bottomTrayText.setText(getString(R.string.live_game_screen_tutorial_text_13));
    			m_bottomTray.setVisibility(View.VISIBLE);
    			m_topTray.setVisibility(View.GONE);
    			m_nextButton.setVisibility(View.VISIBLE);
    			playButtonClickSound();
    			
    			// Widens the next button to 160 density-independent pixels for the longer label;
    			// at density 1.5 this is 160 * 1.5 + 0.5 = 240.5, truncated to 240 pixels.
    			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)m_nextButton.getLayoutParams();
    			final double scale = getResources().getDisplayMetrics().density;
    			params.width = (int) (160 * scale + 0.5f);
    			m_nextButton.setText("Go to the Lobby");
    			
    			break;
    		case 14:
    			KontagentHelper.tutorialNext(m_currentStep);
    			playButtonClickSound();
    			// Sends the completion request; the screen stays as it is until the task's success
    			// or error callback finishes the activity.
    			new CompletedTutorialTask(1).execute();
    			break;
    		default:
    			break;
    	}
    	// Runs after every case, including popup steps and the default case, so the counter always
    	// advances by exactly one per call.
    	KontagentHelper.tutorialStepShown(m_currentStep);
    	m_currentStep++;
    }
    
    /**
     * Replaces the displayed balance with the given value rather than adding to it, and does
     * nothing when account_info is missing or an empty object. Any value of 0 or less plays the
     * debit sound and the decrease animation; for example, the call with 0 after buying the card
     * takes the debit branch. Both branches reset coins_delta to 0. Malformed JSON is logged and
     * leaves the display unchanged.
     */
    private void updateAccountInfo(int coins) {
		try {
			JSONObject jsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));

			if (jsonAccount.length() > 0) {
				TextView coins_text = (TextView) findViewById(R.id.coins_value);
				coins_text.setText(Integer.toString(coins));
				updateLevelText(jsonAccount);
				
				if (coins > 0) { //gained coins
					playSound(creditAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();
					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					coins_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(coins_text);
				} else { //lost coins
					playSound(debitAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();
					if (valueDecreaseAnimation == null) {
						valueDecreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_decrease);
					}
					// The listener is set on each debit, before the shared animation object is
					// started.
					valueDecreaseAnimation.setAnimationListener(AlphaTextView.getListener());
					coins_text.startAnimation(valueDecreaseAnimation);
					animatedViewList.add(coins_text);
				}
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}
    
    /**
     * Exit button handler; it opens the same quit confirmation as the back key.
     */
    public void exitTutorialClickHandler(View v) {
    	playButtonClickSound();
    	Intent intent = new Intent(this, LBConfirmPopup.class);
        intent.putExtra("header", getString(R.string.exit_tutorial_header));
        intent.putExtra("message", getString(R.string.tutorial_body_msg));
        intent.putExtra("ok_label", getString(R.string.quit_button_label));
        intent.putExtra("cancel_label", getString(R.string.cancel_button_label));
        startActivityForResult(intent, EXIT_POPUP_ID);
	}
    /** do nothing handlers for shared artwork **/
    public void paymentClickHandler(View v) { }
    public void backClickHandler(View v) { }
    public void autoDaubClickHandler(View v) { }
    
    /**
     * Posts the completed tutorial number to the user/tutorial endpoint; its callbacks set the
     * activity result and finish.
     */
    private class CompletedTutorialTask extends LBApiTask {
		
		public CompletedTutorialTask(int completedTutorial) {
			super(LBLiveGameTutorialScreen.this, "user/tutorial");
			m_apiRequest.setParameter("tutorial", completedTutorial);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			// Both callbacks do nothing once the activity reports itself destroyed, since they
			// change preferences, the activity result and the activity itself.
			if (!LBLiveGameTutorialScreen.this.m_destroyed) {
				super.processSuccessOnMainThread(json);
				
				try {
					String dataType = json.getString("data_type");
					// Only a data_type of success counts as completion for the Tapjoy action and
					// gives RESULT_OK; any other value gives RESULT_CANCELED, yet the tutorial is
					// still marked complete below.
					if (dataType.equals("success")) {
						TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
						setResult(Activity.RESULT_OK);
					} else {
						setResult(Activity.RESULT_CANCELED);
					}
					
					userInfoEditor.putBoolean("lab_tutorial_complete", true);
    				userInfoEditor.commit();
					
					KontagentHelper.tutorialComplete();
					
					finish();
				} catch (JSONException e) {
					LLLog.e(TAG, e);
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		}

		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!LBLiveGameTutorialScreen.this.m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				// A failed request still marks the tutorial complete, so it is not shown again,
				// and returns RESULT_CANCELED.
				userInfoEditor.putBoolean("lab_tutorial_complete", true);
				userInfoEditor.commit();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}
}
