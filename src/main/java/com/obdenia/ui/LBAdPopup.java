/*
 * Activity that shows a main ad and a banner ad, whose unit IDs arrive as intent extras, with
 * keywords built from the stored "user_info" JSON. A spinner stays until the main ad loads. A
 * randomly coloured button reloads only the main ad, and a close button finishes the activity. A
 * main-ad failure finishes with RESULT_CANCELED, and onResume finishes with RESULT_OK once
 * UserInfo reports ads as not valid.
 */
package com.obdenia.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenia.luckybingo.R;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubView;

import org.json.JSONException;
import org.json.JSONObject;

public class LBAdPopup extends LuckyActivity {

	private MoPubView m_bannerView;
	private MoPubView m_adView;
	private SharedPreferences userInfo;
	private String m_color = "";
	private String m_staticAdId, m_staticBannerId;
	/**
	 * Set by a button press and cleared when the main ad loads; while it is set, both buttons
	 * ignore taps. The first load does not set it.
	 */
	private boolean isLoading;
	private static final String TAG = "LBAdPopup";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize userInfo preferences
        userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
        isLoading = false;

		setContentView(R.layout.mopub_ad_view);

		// Missing extras yield null IDs, which are passed to setAdUnitId as they are.
		m_staticAdId = getIntent().getStringExtra("static_ad_id");
		m_staticBannerId = getIntent().getStringExtra("static_banner_id");

		m_adView = (MoPubView) findViewById(R.id.mopub_adview);
		m_bannerView = (MoPubView) findViewById(R.id.mopub_banner_view);

		m_adView.setAdUnitId(m_staticAdId);
		m_bannerView.setAdUnitId(m_staticBannerId);
		
		try {
			// The "{}" default has length 0, so every keyword keeps its default value.
			String s = userInfo.getString("user_info", "{}");
			JSONObject userInfoJson = new JSONObject(s);
			int age = 0;
			String gender = "", country = "";
			int slotsUser=0;
			if (userInfoJson.length() > 0) {
				// getInt and getString throw JSONException for a missing or unconvertible key.
				// That skips setKeywords entirely, and the ads still load without keywords.
				if (userInfoJson.getInt("birthday") > 0) {
					age = userInfoJson.getInt("birthday");
				}
				if (userInfoJson.getString("gender") != null) {
					gender = userInfoJson.getString("gender");
				}
				if (userInfoJson.getString("country") != null) {
					country = userInfoJson.getString("country");
				}
				// Any positive slots_member value becomes 1; otherwise the value stays 0.
				if (userInfoJson.getInt("slots_member")>0)
				{
					slotsUser = 1;
				}
			}
			
			// With no stored user info this gives "m_age:0,m_gender:,country:,slots_user:0". age
			// holds the "birthday" value unchanged.
			m_adView.setKeywords("m_age:" + age + ",m_gender:" + gender + ",country:" + country+",slots_user:"+slotsUser);
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
			
		
		m_adView.loadAd();
		m_bannerView.loadAd();
		
		TextView nextAdButton = (TextView) findViewById(R.id.mopub_show_another_ad_btn);

		// set button background
		double rndNum = Math.random() * 100;

		if (rndNum >= 80.0) { // orange 20%
			nextAdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange_9));
			m_color="orange";
		} else if (rndNum >= 60.0) { // yellow 20%
			nextAdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_yellow_9));
			m_color="yellow";
		} else if (rndNum >= 40.0) { // red 20%
			nextAdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_red_9));
			m_color="red";
		} else if (rndNum >= 20.0) { // green 20%
			
			nextAdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_9));
			m_color="green";
		} else { // blue 20%
			nextAdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_9));
			m_color="blue";
		}

		nextAdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!isLoading) {
					KontagentHelper.button(TAG, "next_ad",m_color);
					isLoading = true;
					playButtonClickSound();

					// find new ad
					m_adView.loadAd();
				}
			}
		});

		ImageView closeButton = (ImageView) findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!isLoading) {
					isLoading = true;
					playButtonClickSound();
					finish();
				}
			}
		});
		
		m_adView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener()
		{
			@Override
			public void OnAdLoaded(MoPubView mpv)
			{
				isLoading = false;			
				findViewById(R.id.mopub_ad_spinner).setVisibility(View.GONE);							
				m_adView.setVisibility(View.VISIBLE);
				m_bannerView.setVisibility(View.VISIBLE);
				KontagentHelper.adShown("mopub", "static");
			}
			
		});
		
		// Also fires when a next-ad reload fails, so a failed reload closes the activity with
		// RESULT_CANCELED.
		m_adView.setOnAdFailedListener(new MoPubView.OnAdFailedListener()
		{
			@Override
			public void OnAdFailed(MoPubView m)
			{
				KontagentHelper.adFailed("mopub", "static");
				setResult(RESULT_CANCELED);			
				finish();		
			}			
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Checked on every resume, including the one right after onCreate.
		boolean isShown = UserInfo.getSharedInstance().getAdsAreValid();
		if (!isShown)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		userInfo = null;		
		m_adView.destroy();	
		m_bannerView.destroy();
		super.onDestroy();
	}
}
