package com.obdenia.account;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.obdenia.util.LLLog;

/**
 * Signs in to Facebook with the shared Facebook object and saves the session. Callers check
 * isSessionValid() afterwards; the result is RESULT_OK on sign-in, else RESULT_CANCELED.
 */
public class FacebookLoginActivity extends Activity {
	private static final String TAG = "FacebookLoginActivity";

	/** email and user_birthday are checked at login; publish_actions is for the score and "get" posts. */
	private static final String[] PERMISSIONS = new String[] {"email", "user_birthday", "publish_actions"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookHelper.getSharedFacebook().authorize(this, PERMISSIONS, new LoginDialogListener());
	}

	private void done(int resultCode) {
		setResult(resultCode);
		finish();
	}

	private class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			LLLog.d(TAG, "signed in");
			FacebookHelper.saveSession();
			done(RESULT_OK);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			LLLog.e(TAG, "Facebook error: " + e.getMessage());
			done(RESULT_CANCELED);
		}

		@Override
		public void onError(DialogError e) {
			LLLog.e(TAG, "dialog error: " + e.getMessage());
			done(RESULT_CANCELED);
		}

		@Override
		public void onCancel() {
			LLLog.d(TAG, "sign-in cancelled");
			done(RESULT_CANCELED);
		}
	}
}
