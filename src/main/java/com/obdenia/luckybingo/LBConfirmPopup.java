/*
 * Shows a two-button confirmation popup built from intent extras and reports each outcome (shown,
 * back, cancel, accept) to KontagentHelper under a tag. When a kontagent_type extra is present,
 * the tag is taken from it and events go to outOfCoinsPopup. Otherwise the tag is built from the
 * header text, plus the product id if one was passed, and events go to confirmPopup. onCreate may
 * also play a sound for game type 7 and launch an exit ad popup, and an OK result from that ad
 * popup opens an LBContinuePopup.
 */
package com.obdenia.luckybingo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.ui.LBAdPopup;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

public class LBConfirmPopup extends LuckyActivity {

	private static final String TAG = "LBConfirmPopup";
	
	private SharedPreferences userInfo;
	private String product_id;
	private String kontagentTag;
	/**
	 * True only when the kontagent_type extra was given. It decides which KontagentHelper method
	 * every handler calls, and it stops the product id from being appended to the tag.
	 */
	private boolean m_outOfCoinsPopup;

	private static final int MOPUB_STATIC_AD_ID = 87943;

	/**
	 * Set by the first cancel or accept tap and never cleared, so later taps are ignored.
	 */
	private boolean isLoading;

	/**
	 * Created only for game type 7. Every exit path releases it and nulls the field, so the null
	 * checks keep it from being released twice.
	 */
	private MediaPlayer freeSpotSound = null;

	@Override @SuppressLint("DefaultLocale")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LLLog.d(TAG, "onCreate");
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		isLoading = false;
		m_outOfCoinsPopup = false;

		setContentView(R.layout.confirm_popup_view);
		String header = getIntent().getExtras().getString(IntentExtras.HEADER);
		((TextView)findViewById(R.id.confirm_popup_header)).setText(header);
		((TextView)findViewById(R.id.confirm_popup_top_textview)).setText(getIntent().getExtras().getString(IntentExtras.MESSAGE));

		if (getIntent().hasExtra(IntentExtras.OK_LABEL)) {
			((TextView)findViewById(R.id.confirm_popup_accept_button)).setText(getIntent().getExtras().getString(IntentExtras.OK_LABEL));
		}

		if (getIntent().hasExtra(IntentExtras.CANCEL_LABEL)) {
			String cancelText = getIntent().getExtras().getString(IntentExtras.CANCEL_LABEL);
			TextView cancelButton = (TextView) findViewById(R.id.confirm_popup_cancel_button);
			cancelButton.setText(cancelText);
		}

		if(getIntent().hasExtra("product_id"))
			product_id = getIntent().getExtras().getString("product_id");
			
		// Game type 7 is the only case that plays this sound, and the null check creates the
		// player at most once per instance.
		if (getIntent().getIntExtra("game_type", 0) == 7)
		{
			if (freeSpotSound == null)
				freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_7);

			playSound(freeSpotSound);
		
		}

		// An exit ad is tried only when the caller sets the mopub extra and all three conditions
		// hold: lab_tutorial_complete is true in the default preferences, the dashboard's
		// exit_ad_placement is 1, and UserInfo reports ads as valid.
		if (getIntent().hasExtra("mopub")) {
			boolean showExitAd = userInfo.getBoolean("lab_tutorial_complete", false);
			boolean defaultExitPlacement = Dashboard.getSharedInstance().getInt("exit_ad_placement") == 1;
			boolean userAllowsAds = UserInfo.getSharedInstance().getAdsAreValid();
			if (showExitAd && defaultExitPlacement && userAllowsAds) {
				handleAdLogic();
			}
		}
		
		if(getIntent().hasExtra("kontagent_type"))
		{
			kontagentTag = getIntent().getStringExtra("kontagent_type");
			m_outOfCoinsPopup = true;
		} else
		{
			// The tag is built from the header by lower-casing it, turning spaces into underscores
			// and removing . ? ! , and $. For example, "Out of Coins!" becomes "out_of_coins". The
			// header extra must be set on this path.
			kontagentTag = header.toLowerCase().replace(" ", "_").replace(".", "").replace("?","").replace("!","").replace(",", "").replace("$", "");
			// Make sure kontagentTag is a max of 32 chars
			kontagentTag = kontagentTag.substring(0,Math.min(kontagentTag.length(), 32));
		}
		
		// Example: a header tag of "out_of_coins" and a product of "Coin Pack.500" (trimmed to
		// "coin_pack500") give "out_of_coins_coin_pack500", which is 25 characters and so under
		// the 32 cap.
		if(product_id != null && !m_outOfCoinsPopup)
		{
			String trimmedProductId = product_id.toLowerCase().replace(" ", "_").replace(".", "").replace("?", "").replace("!","").replace(",", "").replace("$", "");
			// Make sure trimmedProductId is a max of 32 chars
			trimmedProductId = trimmedProductId.substring(0,Math.min(trimmedProductId.length(), 32));
			
			// first 15 characters of header + Max of 16 characters of product_id
			kontagentTag = kontagentTag.substring(0,Math.min(kontagentTag.length(), 15)) + '_' + trimmedProductId;
			// Make sure kontagentTag is a max of 32 chars
			kontagentTag = kontagentTag.substring(0,Math.min(kontagentTag.length(), 32));
		}
		
		if (m_outOfCoinsPopup)
			KontagentHelper.outOfCoinsPopup(kontagentTag, "shown");
		else
			KontagentHelper.confirmPopup(kontagentTag, "shown");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (freeSpotSound != null)
		{
			freeSpotSound.release();
			freeSpotSound = null;
		}
		super.onDestroy();
	}

	protected int getRootViewId() {
		return R.id.confirm_popup_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration t_newConfig) {
		super.onConfigurationChanged(t_newConfig);
	}

	@Override
	public void onBackPressed() {
		playButtonClickSound();
		if (m_outOfCoinsPopup)
			KontagentHelper.outOfCoinsPopup(kontagentTag, "back");
		else
			KontagentHelper.confirmPopup(kontagentTag, "back");
		if (freeSpotSound != null)
		{
			freeSpotSound.release();
			freeSpotSound = null;
		}
		super.onBackPressed();
	}

	// Mopub
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the ad popup started by handleAdLogic uses this request code. Its RESULT_OK opens a
		// continue popup with the turn-off-ads texts, and this popup stays open underneath.
		if (requestCode == MOPUB_STATIC_AD_ID && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, LBContinuePopup.class);
			intent.putExtra(LBContinuePopup.IntentExtras.HEADER, this.getString(R.string.turn_off_ads_header));
			intent.putExtra(LBContinuePopup.IntentExtras.MESSAGE, this.getString(R.string.turn_off_ads_body));
			intent.putExtra(LBContinuePopup.IntentExtras.OK_LABEL, this.getString(R.string.accept_button_label));
			startActivity(intent);		
		}
	}

	public void cancelButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			if (m_outOfCoinsPopup)
				KontagentHelper.outOfCoinsPopup(kontagentTag, "cancel");
			else
				KontagentHelper.confirmPopup(kontagentTag, "cancel");			
			if (freeSpotSound != null)
			{
				freeSpotSound.release();
				freeSpotSound = null;
			}
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void acceptButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			if (m_outOfCoinsPopup)
				KontagentHelper.outOfCoinsPopup(kontagentTag, "accept");
			else
				KontagentHelper.confirmPopup(kontagentTag, "accept");
		
			if (freeSpotSound != null)
			{
				freeSpotSound.release();
				freeSpotSound = null;
			}

			// An empty product_id counts as absent, and the result then carries no extras.
			if(product_id != null && product_id.length() > 0)
			{
				Intent resultIntent = new Intent();
				resultIntent.putExtra("product_id", product_id);
				setResult(RESULT_OK,resultIntent);
			}else
			{
				setResult(RESULT_OK);
			}
			finish();
		}
	}

	private void handleAdLogic() {
		AdClassification adClass = new AdClassification("exit");  
		// Only a "static_ad" result leads to the ad popup. It is started for a result with
		// MOPUB_STATIC_AD_ID so that onActivityResult can recognise its answer; any other value
		// shows nothing here.
		String adShown = adClass.showRandom();
		if (adShown.equals("static_ad")) {
			Intent intent = new Intent(this, LBAdPopup.class);
			intent.putExtra("static_ad_id",Consts.getMoPubExitStaticAd());
			intent.putExtra("static_banner_id",Consts.getMoPubExitBannerAd());
			startActivityForResult(intent,MOPUB_STATIC_AD_ID);
		} 
	}

	/**
	 * Extra keys that callers use to fill in the header, message and button labels. The header and
	 * message are read without a presence check, while both labels are optional.
	 */
	public class IntentExtras {
		/**String; title to display on the confirm popup */
		public static final String HEADER = "header";
		/** String ; message to display on the confirm popup */
		public static final String MESSAGE = "message";
		/** String; label to display on the cancel button */
		public static final String CANCEL_LABEL = "cancel_label";
		/** String; label to display on the accept button */
		public static final String OK_LABEL = "ok_label";
	}

}
