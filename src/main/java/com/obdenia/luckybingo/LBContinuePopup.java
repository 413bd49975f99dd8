/*
 * Shows a one-button notice whose header, message and optional accept label come from intent
 * extras, and reports shown and accept through KontagentHelper.popup under its class tag.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

public class LBContinuePopup extends LuckyActivity {

	private static final String TAG = "LBContinuePopup";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LLLog.d(TAG, "onCreate");
		
		setContentView(R.layout.continue_popup_view);
		String header = getIntent().getExtras().getString(IntentExtras.HEADER);
		((TextView)findViewById(R.id.continue_popup_header)).setText(header);
		((TextView)findViewById(R.id.continue_popup_msg)).setText(getIntent().getExtras().getString(IntentExtras.MESSAGE));
		
		// Without the ok_label extra, the accept button keeps the label defined in the layout.
		if (getIntent().hasExtra(IntentExtras.OK_LABEL)) {
			((TextView)findViewById(R.id.continue_popup_accept_button)).setText(getIntent().getExtras().getString(IntentExtras.OK_LABEL));
		}
		
		KontagentHelper.popup(TAG,"shown");
	}

	protected int getRootViewId() {
		return R.id.continue_popup_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration t_newConfig) {
		super.onConfigurationChanged(t_newConfig);
	}

	/**
	 * This is the only click handler here. It reports the tap and closes with RESULT_OK.
	 */
	public void acceptButtonClickHandler(View v) {
		playButtonClickSound();
		KontagentHelper.popup(TAG,"accept");
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Keys shared with callers such as LBConfirmPopup, which fills the header, message and label
	 * from its own string resources.
	 */
	public class IntentExtras {
		/**String; title to display on the continue popup */
		public static final String HEADER = "header";
		/** String ; message to display on the continue popup */
		public static final String MESSAGE = "message";
		/** String; label to display on the accept button */
		public static final String OK_LABEL = "ok_label";
	}

}
