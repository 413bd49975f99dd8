/*
 * Asks for a user name to report, and on a non-empty entry returns it to the caller as the
 * "ll_user_name" extra with RESULT_OK. Cancelling finishes without setting a result, which leaves
 * it as RESULT_CANCELED. The isLoading flag keeps a button's work from running twice, and it is
 * reset only when the entry is empty so the user can try again.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

public class LBReportBehaviorPopup extends LuckyActivity {
	private static final String TAG = "LBReportBehaviorPopup";

	private boolean isLoading;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLLog.d(TAG,"onCreate");
		
		// initialize the loading flag
		isLoading = false;
		
		// set the xml layout view
		setContentView(R.layout.report_behavior_popup_view);
	}

	@Override
	protected int getRootViewId() {
		return R.id.report_behavior_root_view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// a general method to set a toast message
	@Override
	public void toast(String message){
		// Builds a long-duration toast from the custom toast_view layout instead of the default
		// text toast, putting message in its toast_text view.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view,(ViewGroup) findViewById(R.id.toast_layout_id));

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public void cancelButtonClickHandler(View view) {
	    // make sure we are not loading before trying to load
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			
			finish();
		}
	}
	
	public void reportButtonClickHandler(View view) {
	    // make sure we are not loading before trying to load
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			
			String ll_user_name = ((EditText)findViewById(R.id.report_behavior_text_box)).getText().toString();
			LLLog.d(TAG, "ll_user_name = " + ll_user_name);
			if(ll_user_name.length() < 1){
				toast(getString(R.string.report_behavior_chat_min_chars_text));
				isLoading = false;
			}
			else{
				// The launching intent is reused as the result, so its original extras go back to
				// the caller along with the name.
				Intent returnIntent = getIntent();
				returnIntent.putExtra("ll_user_name", ll_user_name);
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}
		}
	}
}
