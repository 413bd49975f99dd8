// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs requests on a new thread and
// gives exactly one listener callback. An "fql.query" answers the profile's friends.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook m_facebook;

	public AsyncFacebookRunner(Facebook fb) {
		m_facebook = fb;
	}

	public void request(final String graphPath, final Bundle params, final RequestListener l) {
		new Thread(() -> {
			String response;
			try {
				if (params != null && "fql.query".equals(params.getString("method"))) {
					if (!m_facebook.isSessionValid()) {
						throw new FacebookError("no session");
					}
					response = m_facebook.friends().toString();
				}
				else {
					response = m_facebook.request(graphPath);
				}
			}
			catch (FacebookError e) {
				l.onFacebookError(e, null);
				return;
			}
			catch (FileNotFoundException e) {
				l.onFileNotFoundException(e, null);
				return;
			}
			catch (MalformedURLException e) {
				l.onMalformedURLException(e, null);
				return;
			}
			catch (IOException e) {
				l.onIOException(e, null);
				return;
			}
			l.onComplete(response, null);
		}, "AsyncFacebookRunner").start();
	}
}
