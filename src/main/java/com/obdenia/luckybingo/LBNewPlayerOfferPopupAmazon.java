/*
 * Shows a new-player offer popup whose message, price and product id come from intent extras, and
 * buys that product through Amazon in-app purchasing. Tapping accept starts a purchase request;
 * onPostExecuteEvent receives the outcome, reports the purchase to the tracking service and asks
 * the game server to grant the offer through user/newoffer. The isLoading flag stops repeat taps
 * on either button until a failure clears it.
 */
package com.obdenia.luckybingo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.market.AmazonEvent;
import com.obdenia.luckybingo.market.AmazonPurchaseObserver;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LBNewPlayerOfferPopupAmazon extends LuckyActivity 
implements AmazonEvent {
	private static final String TAG = "LBNewPlayerOfferPopupAmazon";
	
	/**
	 * Set when either button is handled, so later taps are ignored. It is cleared only by a failed
	 * purchase, a failed server call or a server reply without the success type.
	 */
	private boolean isLoading;
	/**
	 * Static, so the value read from the latest launch's extras is shared by every instance. Zero
	 * means no price was passed.
	 */
	private static double m_cardPrice = 0.0;
	
    AmazonPurchaseObserver amazon_purchaseObserver;	
	/**
	 * Maps each request id returned by PurchasingManager to the product id it was issued for.
	 */
	public Map<String, String> requestIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LLLog.d(TAG, "onCreate");
		
		requestIds = new HashMap<String, String>();
		isLoading = false;
		updateMainScreen();
	}
	
	@Override
	protected void onStart() {
		LLLog.d(TAG, "onStart");
		super.onStart();
		// A new observer is made and registered on every start, and it is given this activity. The
		// user id request is issued after registration.
		amazon_purchaseObserver = new AmazonPurchaseObserver(this);
		PurchasingManager.registerObserver(amazon_purchaseObserver);
		PurchasingManager.initiateGetUserIdRequest();		
	}
	
	@Override
	protected void onResume() {
		LLLog.d(TAG, "onResume");
		super.onResume();
		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
	}
	
	@Override
	protected void onDestroy() {
		LLLog.d(TAG, "onDestroy");
		if(amazon_purchaseObserver != null) {
			amazon_purchaseObserver = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected int getRootViewId() {
		return R.id.new_player_offer_popup_root_view;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	private void storeRequestId(String requestId, String product_id) {
		requestIds.put(requestId, product_id);
	}
	
	private void updateMainScreen() {
		setContentView(R.layout.new_player_offer_popup);
		
		// retrieve string values from intent extras and insert them
		final String bodyText = getIntent().getExtras().getString("message");
		
		// pull the onscreen ui element and see what we need to insert
		((TextView) findViewById(R.id.new_player_offer_popup_body_text)).setText(bodyText);
		
		m_cardPrice = getIntent().getExtras().getDouble("card_cost", 0);
	}
	
	public void acceptButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			
			// pull the product id here from the intent extra
			final String specialOfferSku = getIntent().getExtras().getString("product_id");
			
			// initiate a request to purchase paid game consumable here
			final String requestId = PurchasingManager.initiatePurchaseRequest(specialOfferSku);
			storeRequestId(requestId, specialOfferSku);			
		}
	}
	
	public void cancelButtonClickHandler(View v) {
		try {
			// While a purchase is in progress isLoading is true, so cancel does nothing and the
			// popup cannot close mid-purchase.
			if (!isLoading){
				isLoading = true;
				playButtonClickSound();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		catch(Exception e) {
			LLLog.e(TAG, e);
		}
	}

	@Override
	public void onProgressUpdateEvent() {
		LLLog.d(TAG, "onProgressUpdateEvent");
	}

	@Override
	public void onPostExecuteEvent(boolean success) {
		// On success the popup closes only if the server reply carries data_type
		// special_offer_purchase_success. On failure the buttons are re-enabled so the player can
		// retry.
		if (success) {
            // Example: a missing card_cost extra gives 0.0, so 19.99 is reported; a card_cost of
            // 4.99 is reported as is.
            if(m_cardPrice == 0) {
            	// no price was passed in, fall back to the special offer price
            	m_cardPrice = 19.99;
            }            
            FiksuTrackingManager.uploadPurchaseEvent(LBNewPlayerOfferPopupAmazon.this, "", m_cardPrice, "USD");
			new NewPlayerOfferTask().execute();
		} else {
			isLoading = false;
			toast("We're sorry, we were unable to make your purchase at this time. Please try again later.");
		}		
	}
	
    private class NewPlayerOfferTask extends LBApiTask {
		// Initialize API
		public NewPlayerOfferTask() {
			super(LBNewPlayerOfferPopupAmazon.this, "user/newoffer");
			m_showProgressDialog = false;
		}
	
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			super.processSuccessOnMainThread(json);
			try {
				// Any other data_type, or none at all, leaves the popup open and re-enables the
				// buttons.
				if (json.has("data_type") && 
						(json.getString("data_type").equals("special_offer_purchase_success"))) {
					LBNewPlayerOfferPopupAmazon.this.finish();
				}
				else {
					isLoading = false;
				}
			}
			catch(JSONException e) {
				LLLog.e(TAG, e);
			}
		}
	
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			super.processErrorOnMainThread(errorJSON);
			// A failed server call re-enables accept and cancel, so the player can retry or leave.
			isLoading = false;
		}
    }	
}
