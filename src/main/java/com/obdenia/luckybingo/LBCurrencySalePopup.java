/*
 * Shows a sale banner whose text comes from the banner_text extra. Accept opens the account popup
 * that matches the build (LBAccountPopup when Consts.isGooglePlayApp() is true,
 * LBAmazonAccountPopup otherwise), sets currency_sale to true and type to "carot", and then
 * closes. Cancel closes with RESULT_CANCELED.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.luckybingo.market.LBAmazonAccountPopup;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LuckyActivity;

public class LBCurrencySalePopup extends LuckyActivity {
	private static final String TAG = "LBCurrencySalePopup";

	/**
	 * Set by the first accept or cancel tap and never cleared, so only that tap takes effect.
	 */
	private boolean isLoading;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isLoading = false;

		setContentView(R.layout.currency_sale_popup_view);
		String bannerText = getIntent().getExtras().getString("banner_text");
		TextView bannerTextView = (TextView) findViewById(R.id.currency_sale_popup_banner_text);
		bannerTextView.setText(bannerText);

		KontagentHelper.popup(TAG, "shown");
	}

	protected int getRootViewId() {
		return R.id.currency_sale_popup_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration t_newConfig) {
		super.onConfigurationChanged(t_newConfig);
	}

	/**
	 * Any touch that no view consumes, such as one on an empty area, closes the popup.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent t_event) {
		finish();
		return super.onTouchEvent(t_event);
	}

	public void acceptButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.popup(TAG,"accept");

			Intent intent;
			if(Consts.isGooglePlayApp())
				intent = new Intent(this, LBAccountPopup.class);
			else
				intent = new Intent(this, LBAmazonAccountPopup.class);
			intent.putExtra("currency_sale", true);
			intent.putExtra("type", "carot");
			startActivity(intent);

			// The account popup is started before finishing, so it takes this popup's place. No
			// result is set on this path.
			finish();
		}
	}

	public void cancelButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.popup(TAG,"cancel");
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
