/*
 * Shows a popup that takes gender, age and country, checks them, and sends them to the backend
 * through InfoAslTask, whose callbacks run on the main thread. The isLoading flag ties the two
 * buttons and the task together: either button sets it, only the task's error path clears it, and
 * while it is set both handlers do nothing.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

import org.json.JSONObject;

/**
 * Incentive popup that asks for gender, age and country and posts them to user/info_asl. On
 * success the incentive is marked complete and the result is RESULT_OK; cancel or back give
 * RESULT_CANCELED.
 */
public class LBIncentiveASL extends LuckyActivity {
	private static final String TAG = "LBIncentiveASL";

	/**
	 * True from a cancel or an accepted submit until the request fails; it keeps double taps from
	 * acting twice.
	 */
	private boolean isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLLog.d(TAG, "onCreate");
		isLoading = false;
		setContentView(R.layout.incentive_asl_view);
		KontagentHelper.popup(TAG, KontagentHelper.SHOWN);
	}

	@Override
	protected int getRootViewId() {
		return R.id.incentive_asl_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		KontagentHelper.popup(TAG, KontagentHelper.BACK);
		super.onBackPressed();
	}

	/**
	 * Setting isLoading first means a second tap while finish() runs neither logs CANCEL again nor
	 * sets the result twice.
	 */
	public void cancelButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.popup(TAG, KontagentHelper.CANCEL);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Needs a gender and an age from 1 to 120; the country may be empty.
	 */
	public void acceptButtonClickHandler(View v) {
		if (isLoading) {
			return;
		}
		playButtonClickSound();
		String gender = null;
		if (((RadioButton) findViewById(R.id.radio_btn_male)).isChecked()) {
			gender = "m";
		} else if (((RadioButton) findViewById(R.id.radio_btn_female)).isChecked()) {
			gender = "f";
		}
		if (gender == null) {
			toast(getString(R.string.incentive_asl_gender_missing));
			return;
		}
		// Example: empty or non-numeric text such as "abc" leaves age at 0, and "130" parses but
		// exceeds 120; both get the invalid-age toast.
		int age = 0;
		try {
			age = Integer.parseInt(((EditText) findViewById(R.id.age_edit_text)).getText().toString().trim());
		} catch (NumberFormatException e) {
			// stays 0, which is refused below
		}
		if (age < 1 || age > 120) {
			toast(getString(R.string.incentive_asl_age_invalid));
			return;
		}
		String country = ((EditText) findViewById(R.id.country_edit_text)).getText().toString().trim();

		// Set before the task starts, so another accept tap returns at the top instead of sending
		// a second request.
		isLoading = true;
		KontagentHelper.popup(TAG, KontagentHelper.ACCEPT);
		findViewById(R.id.incentive_asl_spinner).setVisibility(View.VISIBLE);
		new InfoAslTask(gender, age, country).execute();
	}

	private class InfoAslTask extends LBApiTask {

		public InfoAslTask(String gender, int age, String country) {
			super(LBIncentiveASL.this, "user/info_asl");
			// No progress dialog from LBApiTask; the popup's own spinner, made visible just before
			// execute, shows progress instead.
			m_showProgressDialog = false;
			m_apiRequest.setParameter("gender", gender);
			m_apiRequest.setParameter("age", age);
			m_apiRequest.setParameter("country", country);
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			// Does nothing when m_destroyed is set.
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				// The incentive is marked complete only after the server accepted the data, just
				// before the popup closes with RESULT_OK.
				UserInfo.getSharedInstance().setASLIncentiveComplete(true);
				setResult(RESULT_OK);
				finish();
			}
		}

		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				// The user may try again.
				findViewById(R.id.incentive_asl_spinner).setVisibility(View.GONE);
				isLoading = false;
			}
		}
	}
}
