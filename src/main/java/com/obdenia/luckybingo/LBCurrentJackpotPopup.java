/*
 * Shows the current jackpot string from the current_jackpot extra, plays a sound once when it
 * opens, and reports shown, back and accept through KontagentHelper.popup. Back, accept and
 * onDestroy each release the sound player and null the field, so whichever runs first frees it and
 * the later null checks skip it.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

public class LBCurrentJackpotPopup extends LuckyActivity {

	private static final String TAG = "LBCurrentJackpotPopup";

	/**
	 * Set by the first accept tap and never cleared, so repeat taps do nothing.
	 */
	private boolean isLoading;
	private MediaPlayer freeSpotSound = null;

	public class IntentExtras {
		public static final String CURRENT_JACKPOT = "current_jackpot";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LLLog.d(TAG, "onCreate");
		isLoading = false;

		setContentView(R.layout.current_jackpot_popup_view);		
		
		if (freeSpotSound == null)
			freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_7);

		playSound(freeSpotSound);
	
		((TextView) findViewById(R.id.current_jackpot)).setText(getIntent().getExtras().getString(IntentExtras.CURRENT_JACKPOT));
		
		KontagentHelper.popup(TAG,"shown");
	}

	@Override
	protected void onDestroy() {
		if (freeSpotSound != null)
		{
			freeSpotSound.release();
			freeSpotSound = null;
		}
		super.onDestroy();
	}
	
	protected int getRootViewId() {
		return R.id.current_jackpot_popup_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration t_newConfig) {
		super.onConfigurationChanged(t_newConfig);
	}

	@Override
	public void onBackPressed() {
		playButtonClickSound();
		KontagentHelper.popup(TAG,"back");
		if (freeSpotSound != null)
		{
			freeSpotSound.release();
			freeSpotSound = null;
		}
		
		super.onBackPressed();
	}

	public void acceptButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.popup(TAG,"accept");

			if (freeSpotSound != null)
			{
				freeSpotSound.release();
				freeSpotSound = null;
			}
		
			
			// No setResult is called, so the caller sees the default RESULT_CANCELED even after
			// accept.
			finish();
		}
	}

}
