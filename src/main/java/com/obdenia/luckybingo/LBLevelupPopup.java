/*
 * Shows a level-up popup whose message and coin bonus text come from intent extras, with an
 * optional replacement label for the accept button. Accepting logs the event, returns RESULT_OK
 * and closes.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

public class LBLevelupPopup extends LuckyActivity {
	private static final String TAG = "LBLevelupPopup";
	
	private boolean isLoading;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LLLog.d(TAG,"onCreate");

		isLoading = false;
		
		setContentView(R.layout.levelup_popup_view);
		
		((TextView)this.findViewById(R.id.confirm_popup_top_textview)).setText(getIntent().getExtras().getString("message"));
		((TextView)this.findViewById(R.id.levelup_popup_levelup_coin_bonus_value)).setText(getIntent().getExtras().getString("levelup_coin_bonus"));
		// Without ok_label the button keeps its label from the layout.
		if(getIntent().hasExtra("ok_label")) {
			((TextView)this.findViewById(R.id.confirm_popup_accept_button)).setText(getIntent().getExtras().getString("ok_label"));
		}
		
		KontagentHelper.popup(TAG, "shown");
    }
	@Override
	protected int getRootViewId() {
		return R.id.levelup_popup_root_view;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	public void acceptButtonClickHandler(View v) {
		// Any exception raised by the sound, the logging or finishing is logged instead of
		// propagating from the click.
		try {
			if(!isLoading) {
				// isLoading makes only the first tap act, so the result is set and finish is
				// called once.
				isLoading = true;
				
				playButtonClickSound();
				KontagentHelper.popup(TAG, "accept");
				
				this.setResult(RESULT_OK);
				this.finish();
			}
		}
		catch (Exception e) {
			LLLog.e(TAG, e);
		}
	}
}
