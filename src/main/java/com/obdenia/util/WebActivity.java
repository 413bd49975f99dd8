package com.obdenia.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdenia.luckybingo.R;

/**
 * Shows either inline HTML from the "html" extra or the intent's data URL. Links to a different
 * host open outside this view.
 */
public class WebActivity extends LuckyActivity {

	private static final String TAG = "WebActivity";
	public static final String HTML = "html";
	private WebView m_webView;
	private Uri m_initialUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_activity);

		m_webView = (WebView)this.findViewById(R.id.web_view);
		m_webView.setWebViewClient(new MyWebViewClient());

		if (this.getIntent().hasExtra(HTML)) {
			String html = this.getIntent().getExtras().getString(HTML);
			// loadData takes the content as URL-style data, so characters such as '#' and '%' must
			// be percent-encoded first.
			this.m_webView.loadData(Uri.encode(html), "text/html", "utf-8");
		} else {
			String url = this.getIntent().getDataString();
			if (url != null) {
				// Links whose host matches this one stay in the view. With inline HTML this stays
				// null, so any non-obdenia link opens externally.
				m_initialUri = Uri.parse(url);
				this.m_webView.loadUrl(url);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The hard keyboard is reported as hidden before the superclass sees the new
		// configuration.
		newConfig.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the web history first and leaves the activity only when no history is
		// left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.m_webView.canGoBack()) {
			this.m_webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public void buttonClick(View v) {
		this.onBackPressed();
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean launchExternal = false;
			Uri uri = Uri.parse(url);
			// obdenia-scheme links are never handed out; returning false lets the WebView load
			// them itself.
			if (uri == null || !uri.getScheme().equals("obdenia")) {
				Uri currentUri = null;
				try {
					String currentUrl = view.getUrl();
					if (currentUrl != null) {
						currentUri = Uri.parse(view.getUrl());
					}
				} catch (Exception ex) {
					LLLog.e(TAG, ex);
				}

				// While the view has no current URL, nothing is sent out and the link loads in
				// place.
				if (currentUri != null &&
						(uri == null || Uri.parse(url).getHost() == null || m_initialUri == null || !uri.getHost().equals(m_initialUri.getHost()))) {
					//if the host of the next uri is different from the host that was loaded initially,
					//then launch the external browser and prevent the url from loading in our webview
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					launchExternal = true;
				}
			}
			return launchExternal;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Page callbacks can still arrive after the activity has been destroyed, so the view
			// is not touched then.
			if (!m_destroyed) {
				View progressBar = findViewById(R.id.progress_bar);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (!m_destroyed) {
				View progressBar = findViewById(R.id.progress_bar);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
