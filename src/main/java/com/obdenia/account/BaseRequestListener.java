/*
 * Default error callbacks for Facebook requests: each one logs the exception message under the
 * "Facebook" tag and prints its stack trace. onComplete is left for subclasses.
 */
package com.obdenia.account;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.obdenia.util.LLLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Subclasses that override these callbacks can call super to keep the logging, as the friends
 * listener does.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		LLLog.e("Facebook", e.getMessage());
		e.printStackTrace();
		
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		LLLog.e("Facebook", e.getMessage());
		e.printStackTrace();
		
	}

	@Override
	public void onIOException(IOException e, Object state) {
		LLLog.e("Facebook", e.getMessage());
		e.printStackTrace();
		
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		LLLog.e("Facebook", e.getMessage());
		e.printStackTrace();
		
	}

}
