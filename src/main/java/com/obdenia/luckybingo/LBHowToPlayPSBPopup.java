/*
 * Shows a static how-to-play popup for PSB, logging through KontagentHelper when it is shown and
 * when it is cancelled.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LuckyActivity;

public class LBHowToPlayPSBPopup extends LuckyActivity {
	private static final String TAG = "LBHowToPlayPSBPopup";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_play_psb_popup_view);
        
		KontagentHelper.popup(TAG, "shown");
    }
	@Override
	protected int getRootViewId() {
		return R.id.how_to_play_psb_popup_root_view;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * No result is set, so the caller receives the default cancelled result.
	 */
	public void cancelButtonClickHandler(View v) {
		playButtonClickSound();
		KontagentHelper.popup(TAG, "cancel");
		this.finish();
	}
}
