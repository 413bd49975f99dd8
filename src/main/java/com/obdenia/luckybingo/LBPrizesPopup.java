/*
 * Shows a popup with four prize amounts and the round's winning pattern, all read from the
 * launching intent's extras, and closes on a touch or the cancel button. onCreate sizes and fills
 * the prize texts, then passes the pattern name to determinePattern. That method either sets one
 * fixed drawable or, for "Any Bingo", starts a RotatingPattern timer held in m_timer. onPause
 * cancels and clears that timer, and onResume restarts it only when it is null and the pattern is
 * "Any Bingo", so one timer cycles images while the popup is visible.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

public class LBPrizesPopup extends LuckyActivity {
	private static final String TAG = "LBPrizesPopup";

	/**
	 * Set on the first cancel tap and never cleared, so repeated taps play the click sound and
	 * call finish only once.
	 */
	private boolean isLoading;
	/**
	 * Holds the running "Any Bingo" timer; null means none is running, which onResume relies on to
	 * decide whether to start one.
	 */
	private CountDownTimer m_timer;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLLog.d(TAG,"onCreate");
		
		// initialize the loading flag
		isLoading = false;
		
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		
		// set the xml layout view
		setContentView(R.layout.prizes_popup_view);

		// initialize the prizes
		String firstPrize = getIntent().getExtras().getString("first_prize");
		// The first prize sets the font for all four prize texts: at 10,000,000 or more they drop
		// to 8sp, from 1,000,000 up to 9sp, and below that the layout's size stays; e.g. "2500000"
		// fails the first test and passes the second, giving 9sp.
		if(Integer.parseInt(firstPrize) >= 10000000){
			((TextView)findViewById(R.id.prize_popup_first_prize)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			((TextView)findViewById(R.id.prize_popup_second_prize)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			((TextView)findViewById(R.id.prize_popup_third_prize)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			((TextView)findViewById(R.id.prize_popup_other_prize)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
		}
		else if(Integer.parseInt(firstPrize) >= 1000000){
			((TextView)findViewById(R.id.prize_popup_first_prize)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			((TextView)findViewById(R.id.prize_popup_second_prize)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			((TextView)findViewById(R.id.prize_popup_third_prize)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
			((TextView)findViewById(R.id.prize_popup_other_prize)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		}
		
		((TextView)findViewById(R.id.prize_popup_first_prize)).setText(firstPrize);
		((TextView)findViewById(R.id.prize_popup_second_prize)).setText(getIntent().getExtras().getString("second_prize"));
		((TextView)findViewById(R.id.prize_popup_third_prize)).setText(getIntent().getExtras().getString("third_prize"));
		((TextView)findViewById(R.id.prize_popup_other_prize)).setText(getIntent().getExtras().getString("other_prize"));
		
		// Initialize the winning pattern. 
		try{
			// A missing pattern name makes equals in determinePattern throw a
			// NullPointerException, which the catch below logs, leaving the pattern image
			// untouched by this code.
			String pattern_name = getIntent().getExtras().getString("pattern_name");
			determinePattern(pattern_name);
		}
		catch(Exception e){
			LLLog.e(TAG,e);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
	  // Activity.onTouchEvent only receives touches that no view consumed, so a tap on any such
	  // area closes the popup.
	  finish();
	  return super.onTouchEvent(event);
	}
	
	
	@Override
	protected void onPause() {
		
        if (m_timer != null) 
        {
            // Clearing the field to null after cancelling is what lets onResume tell that the
            // timer must be restarted.
            m_timer.cancel();
            m_timer = null;
        }		
		super.onPause();
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The rotating pattern timer stopped in onPause starts again when the popup returns.
		if (m_timer == null && "Any Bingo".equals(getIntent().getExtras().getString("pattern_name"))) {
			// onResume also runs right after onCreate, when determinePattern has already set
			// m_timer, so the null check keeps a second timer from starting.
			determinePattern("Any Bingo");
		}
	}

	@Override
	protected int getRootViewId() {
		return R.id.prizes_popup_root_view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// this method shows the image of the winning pattern, or rotates through patterns for "Any Bingo".
	private void determinePattern(String pattern_name) {
	
     // Names must match exactly, case included; a name not listed leaves the image as it is, with
     // no error.
     ImageView iv = (ImageView)findViewById(R.id.lab_winning_pattern);
     if(pattern_name.equals("Any Bingo")){
    	// start the rotating pattern timer
 		if (m_timer != null) {
 			// Cancelling the previous timer first keeps two timers from changing the same image.
 			m_timer.cancel();
 		}
 		// 800000 ms in total with a tick every 1000 ms gives about 800 ticks, roughly 66 full
 		// passes through the 12 images.
 		m_timer = new RotatingPattern(800000, 1000);
 		m_timer.start();
     }
     else if(pattern_name.equals("Picnic Table")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_picnictable));
     }
     else if(pattern_name.equals("Lucky 7")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_num_7));
     }
     else if(pattern_name.equals("Anchor")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_anchor));
     }
     else if(pattern_name.equals("Tree")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_christmastree));
     }
     else if(pattern_name.equals("Diamond")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_fulldiamond));
     }
     else if(pattern_name.equals("Layer Cake")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_layercake));
     }
     else if(pattern_name.equals("Frame Outside")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_largeframe));
     }
     else if(pattern_name.equals("Little Jackpost")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_littlejackpost));
     }
     else if(pattern_name.equals("Letter C")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_c));
     }
     else if(pattern_name.equals("Cover All")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_coverall));
     }
     else if(pattern_name.equals("Letter X")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_x));
     }
     else if(pattern_name.equals("Letter H")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_h));
     }
     else if(pattern_name.equals("Four Corners")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_4cornerstamps));
     }
     else if(pattern_name.equals("Bow Tie")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_bowtie));
     }
     else if(pattern_name.equals("Champagne Glass")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_champagneglass));
     }
     else if(pattern_name.equals("Hollow Diamond")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_hollowdiamond));
     }
     else if(pattern_name.equals("Checkerboard")){
    	 iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_checkerboard));
     }
	}

	public void cancelButtonClickHandler(View view) {
	    // make sure we are not loading before trying to load
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			finish();
		}
	}
	
    // a countdown timer that cycles the winning pattern image on every tick
	private class RotatingPattern extends CountDownTimer {

		final ImageView iv;
		/**
		 * Indexes the next image: 0 shows pattern_1 up to 11, which shows pattern_12 and wraps
		 * back to 0.
		 */
		private int count = 0;

		public RotatingPattern(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			iv = (ImageView) findViewById(R.id.lab_winning_pattern);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick shows one image and advances count; e.g. the 13th tick finds count 0 again
			// and shows pattern_1.
			if(count == 0){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_1));
				count++;
			}
			else if(count == 1){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_2));
				count++;
			}
			else if(count == 2){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_3));
				count++;
			}
			else if(count == 3){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_4));
				count++;
			}
			else if(count == 4){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_5));
				count++;
			}
			else if(count == 5){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_6));
				count++;
			}
			else if(count == 6){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_7));
				count++;
			}
			else if(count == 7){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_8));
				count++;
			}
			else if(count == 8){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_9));
				count++;
			}
			else if(count == 9){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_10));
				count++;
			}
			else if(count == 10){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_11));
				count++;
			}
			else if(count == 11){
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_12));
				count = 0;

			}
			else{
				count = 0;
			}
		}

		/**
		 * Nothing happens when the run ends, so the last image shown stays on screen.
		 */
		@Override
		public void onFinish() {
		}
	}
}
