/*
 * Shows the rolling bingo how-to-play popup. On accept it stores the checkbox state through
 * UserInfo and closes; tapping the explanatory text toggles the same checkbox.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

public class LBHowToPlayRollPrizePopup extends LuckyActivity {
	private static final String TAG = "LBHowToPlayRollPrizePopup";
	
	/**
	 * Set on the first accept so a double tap cannot store the preference or finish twice; it also
	 * freezes the checkbox toggle afterwards.
	 */
	private boolean isLoading;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LLLog.d(TAG,"onCreate");
        
		isLoading = false;
        
        setContentView(R.layout.how_to_play_roll_prize_popup_view);
    }
	@Override
	protected int getRootViewId() {
		return R.id.how_to_play_roll_prize_popup_root_view;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	public void acceptButtonClickHandler(View v) {
		if(!isLoading) {
			isLoading = true;
			
			playButtonClickSound();
			
			CheckBox checkBox = (CheckBox)findViewById(R.id.my_account_rolling_bingo_checkbox);
			// set the local preference to display roll prize popup based on if checkbox is checked
			UserInfo.getSharedInstance().setRollingBingoPopupDisplay(checkBox.isChecked());
			
			this.finish();
		}
	}
	public void rollingBingoHowToPlayClickHandler(View v) {
		if(!isLoading) {
			// Clicks on the how-to-play text flip the same checkbox, so the larger text area works
			// as its label.
			CheckBox checkBox = (CheckBox)findViewById(R.id.my_account_rolling_bingo_checkbox);
			// toggle the checkbox
			checkBox.setChecked(!checkBox.isChecked());
		}		
	}
}
