/*
 * Shows a loading popup whose label can be replaced by a string extra from the launching intent.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.obdenia.util.LuckyActivity;

public class LBLoadingPopup extends LuckyActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    setContentView(R.layout.loading_popup_view);

    // The extra's key is the text of a string resource, so caller and popup must resolve the same
    // resource, and so the same locale, for the key to match.
    if (getIntent().hasExtra(getString(R.string.login_view_logging_you_in_label))) {
      ((TextView)findViewById(R.id.login_popup_logging_in_text)).setText(getIntent().getStringExtra(getString(R.string.login_view_logging_you_in_label)));
    }
	}

  @Override
  protected int getRootViewId() {
    return R.id.loading_popup_root_view;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
}
