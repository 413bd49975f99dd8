package com.obdenia.luckybingo;

import android.os.CountDownTimer;
import android.widget.ProgressBar;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.mopub.mobileads.MoPubInterstitial;

public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener {

	private class DaubValues {
		protected int xp_earned;
		protected int coins_earned;
		
		public DaubValues(int xp_earned, int coins_earned) {
			this.xp_earned = xp_earned;
			this.coins_earned = coins_earned;
		}
		
		public int getXpEarned() { return xp_earned; }
		public int getCoinsEarned() { return coins_earned; }
	}
	
	// set up intent extras names
	public class IntentExtras {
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
		private final long totalMillis;
		
	    public LLCountDownTimer(long millisInFuture, long countDownInterval)
	    {
	    	super(millisInFuture, countDownInterval);
	    	
	    	LLLog.d("LBLiveGameScreen", "creating new LLCountdownTimer");
	    	
	    	// CountDownTimer reports only the time remaining, so the total is kept to work out the
	    	// elapsed share in onTick.
	    	totalMillis = millisInFuture;
	    	
	    	// reset ProgressBar value
	    	ProgressBar ballCallProgressBar = (ProgressBar) findViewById(R.id.live_game_screen_progress_bar_til_next_ball_call);
	    	// Each new timer starts the bar from empty. The view is looked up on the enclosing
	    	// activity.
	    	ballCallProgressBar.setProgress(0);
	    }

	    @Override
	    public void onTick(long millisUntilFinished)
	    {    	
	    	// update the progress bar
	    	ProgressBar ballCallProgressBar = (ProgressBar) findViewById(R.id.live_game_screen_progress_bar_til_next_ball_call);
	    	// Multiplying by 100.0 keeps the division in floating point so it doesn't truncate to
	    	// 0. With 10000 ms total and 2500 ms left, this sets 75.
	    	ballCallProgressBar.setProgress((int)(100.0 * (totalMillis - millisUntilFinished)/totalMillis));
	    }

	    @Override
	    public void onFinish()
	    {
	    	LLLog.d("LBLiveGameScreen", "LLCountDownTimer:onFinish");
	    	
	    	ProgressBar ballCallProgressBar = (ProgressBar) findViewById(R.id.live_game_screen_progress_bar_til_next_ball_call);
	    	// The last tick fires before time runs out, so onTick alone leaves the bar short of
	    	// full.
	    	ballCallProgressBar.setProgress(100);
	    }
	    
	}
	
}
