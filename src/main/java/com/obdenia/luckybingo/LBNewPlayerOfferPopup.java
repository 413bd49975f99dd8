package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.market.IabHelper;
import com.obdenia.luckybingo.market.IabResult;
import com.obdenia.luckybingo.market.Inventory;
import com.obdenia.luckybingo.market.Purchase;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LBNewPlayerOfferPopup extends LuckyActivity {
	private static final String TAG = "LBNewPlayerOfferPopup";
	private static final String PENNY_SKU = "lucky_charm_penny_man";
	private static final String CLOVER_SKU = "lucky_charm_clover_man";
	private static final String RABBITS_FOOT_SKU = "lucky_charm_foot_man";
	private static final String HORSE_SHOE_SKU = "lucky_charm_horseshoe_man";
	private static final int PURCHASE_ACTIVITY = 87989;
	private static double m_cardPrice = 0.0;
	private boolean isLoading;
	private IabHelper m_helper;
	private String m_nonce = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isLoading = false;
		updateMainScreen();
		
        //create our helper, passing in the public key
        String base64EncodedPublicKey = Consts.getBase64PublicKey();
        m_helper = new IabHelper(this, base64EncodedPublicKey);
        m_helper.enableDebugLogging(false);
        
        //finish the helper's startup and handle both success 
        //and failure cases in the listener
        m_helper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
        	public void onIabSetupFinished(IabResult result) {
        		if (!result.isSuccess()) {
        			//report the setup failure to the player and to our remote log
        			toast("We had a problem connecting to the Google Play Store. Please try again later");
        			new RemoteLogError(result.toString()).execute();
        		}
        		else {
        			//setup finished successfully, check the inventory for
        			//purchases that still need to be verified
        			m_helper.queryInventoryAsync(mGotInventoryListener);
        		}
        	}
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
	}

	@Override
	protected int getRootViewId() {
		return R.id.new_player_offer_popup_root_view;
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	LLLog.d(TAG, "onActivityResult(" + requestCode + 
    			"," + resultCode + "," + data);
    	
    	//let the market helper handle returned activities first; anything it
    	//does not handle goes to the default implementation
    	if (!m_helper.handleActivityResult(requestCode, resultCode, data))
    		super.onActivityResult(requestCode, resultCode, data);
    	else LLLog.d(TAG, "onActivityResult handled by IABUtil.");
    }
	
	private void updateMainScreen() {
		setContentView(R.layout.new_player_offer_popup);
		
		// retrieve string values from intent extras and insert them
		final String bodyText = getIntent().getExtras().getString("message");
		
		// pull the onscreen ui element and see what we need to insert
		((TextView) findViewById(R.id.new_player_offer_popup_body_text)).setText(bodyText);
		
		// fiksu related info here
		m_cardPrice = getIntent().getExtras().getDouble("card_cost", 0);
	}
	
	public void acceptButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			
			// pull the product id here from the intent extra
			final String specialOfferSku = getIntent().getExtras().getString("product_id");
			
			makeAndroidMarketPurchase(specialOfferSku);
		}
	}
	
	public void cancelButtonClickHandler(View v) {
		try {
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
	
    //requests a nonce from our server, the purchase flow is started once it arrives
    private void makeAndroidMarketPurchase(String product_id) {
    	LLLog.d(TAG, "Product_ID: " + product_id);
    	new GetNonce(product_id).execute();
    }
	
    //when we receive the complete list of purchases this function is called to determine
    //what actions we need to take. Anything that isn't a lucky charm gets verified with our server.
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LLLog.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
            	toast("We had a problem connecting to the Google Play Store. Please try again later");
            }
            else {
            	// if everything is good, we need to process the items over there, flip through here
            	// to double check, should have them processed before hand, but can't be too sure.
            	List<Purchase> purchases = inventory.getAllPurchases();
            	for(Purchase purchase : purchases) {
            		LLLog.d(TAG, "purchase sku = " + purchase.getSku());
            		if(!purchase.getSku().equals(CLOVER_SKU) && !purchase.getSku().equals(PENNY_SKU) 
            				&& !purchase.getSku().equals(RABBITS_FOOT_SKU)  && !purchase.getSku().equals(HORSE_SHOE_SKU)) {
            			LLLog.d(TAG, "need to process this purchase -- " + purchase.toString());
            			String signature = purchase.getSignature();
            			new VerifyPurchase(purchase, signature).execute();
            		}
            		else {
            			// this is a lucky_charm item, ignore it
            			LLLog.d(TAG, "we already own = " + purchase.getSku() + "! No reason to verify");
            		}
            	}
            }
        }
    };
   
    //the call has returned from the user buying something or doing something that would
    //make us need to use a listener. Checks the status of the data we have. 
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase, String dataSignature) {
            LLLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + " dataSignature: " + dataSignature);

            if(result.isFailure() && m_nonce != null) {
            	new RemoveNonce().execute();
            }
            else if(result.isSuccess()) {
	            FiksuTrackingManager.uploadPurchaseEvent(LBNewPlayerOfferPopup.this, "", m_cardPrice, "USD");
	        	new VerifyPurchase(purchase, dataSignature).execute();
            }
        }
     };
     
     IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				LLLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
	             
				// if we were successful do all the server stuff
				if (result.isSuccess()) new NewPlayerOfferTask().execute();
				//something went wrong
				else toast("We had a problem connecting to the Google Play Store. Please try again later");
				
				if(m_nonce != null)
					new RemoveNonce().execute();
			}
   
     };

    //this call connects to our server and gives us some information about what has been done
    //on the google play end of the world. 
    private class VerifyPurchase extends LBApiTask {
    	Purchase m_purchase;
    	public VerifyPurchase(Purchase purchase, String signature) {
    		super(LBNewPlayerOfferPopup.this, "a_market/verify", Consts.getTransactionURL(), Consts.getUmAccessKey());
    		m_purchase = purchase;
    		m_apiRequest.setParameter("signedData", m_purchase.getOriginalJson());
    		m_apiRequest.setParameter("signature", signature);
    		m_showProgressDialog = false;
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.VISIBLE);
    	}
    	@Override
    	protected void processSuccessOnMainThread(JSONObject json) {
    		if(!m_destroyed) {
    			super.processSuccessOnMainThread(json);
    			try {
    				LLLog.d(TAG, "json result = " + json.toString(4));
    				m_nonce = json.getJSONObject("data").getString("nonce");
    				m_helper.consumeAsync(m_purchase, m_consumeFinishedListener);
    			}
    			catch(JSONException e) {
    				isLoading = false;
    				LLLog.e(TAG, e);
    			}
    		}
    	}
    	@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON) {
    		if(!m_destroyed) {
    			super.processErrorOnMainThread(errorJSON);
    			findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
    			isLoading = false;
    		}
    	}
    }
	
    private class NewPlayerOfferTask extends LBApiTask {
		// Initialize API
		public NewPlayerOfferTask() {
			super(LBNewPlayerOfferPopup.this, "user/newoffer");
			m_showProgressDialog = false;
		}
	
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if(!m_destroyed) {
				super.processSuccessOnMainThread(json);
				findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
				try {
					if (json.has("data_type") && 
							(json.getString("data_type").equals("special_offer_purchase_success"))) {
						LBNewPlayerOfferPopup.this.finish();
					}
					else {
						isLoading = false;
					}
				}
				catch(JSONException e) {
					LLLog.e(TAG, e);
				}
			}
		}
	
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if(!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
				isLoading = false;
			}
		}
    }
    
    //reports a failed store setup to our remote log, then closes the popup
    private class RemoteLogError extends LBApiTask {
    	public RemoteLogError(String message) {
    		super(LBNewPlayerOfferPopup.this, "write", Consts.getRemoteLogUrl(), Consts.getUtilsAccessKey());
    		m_apiRequest.setParameter("log_tag", TAG);
    		m_apiRequest.setParameter("log_msg", message);
    		m_showProgressDialog = false;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.VISIBLE);
    	}
    	@Override
    	protected void processSuccessOnMainThread(JSONObject json) {
    		if(!m_destroyed) {
    			super.processSuccessOnMainThread(json);
    			findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
    			LBNewPlayerOfferPopup.this.finish();
    		}
    	}
    	@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON) {
    		if(!m_destroyed) {
    			super.processErrorOnMainThread(errorJSON);
    			findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
    			LBNewPlayerOfferPopup.this.finish();
    		}
    	}
    }	
    
    private class GetNonce extends LBApiTask {
    	String m_sku;
    	public GetNonce(String sku) {
    		super(LBNewPlayerOfferPopup.this, "a_market/getnum", Consts.getTransactionURL(), Consts.getUmAccessKey());
    		m_sku = sku;
    		m_showProgressDialog = false;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.VISIBLE);
    	}
    	@Override
    	protected void processSuccessOnMainThread(JSONObject json) {
    		if(!m_destroyed) {
    			super.processSuccessOnMainThread(json);
    			findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
    			
    			//parse the nonce we are given and launch the purchase flow, use the nonce so that our server
    			//can use it for validation later
    			try {
    				m_nonce = json.getJSONObject("data").getString("nonce");
    	    		//launch the google play purchase process, sign the purchase with the nonce so that we can send
    	    		//it to our server for later processing
    	    		m_helper.launchPurchaseFlow(LBNewPlayerOfferPopup.this, m_sku, PURCHASE_ACTIVITY, 
    	    				mPurchaseFinishedListener, m_nonce);
    			}
    			catch(JSONException e) {
    				LLLog.e(TAG, e);
    			}
        	}
    	}
    	@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON) {
    		if(!m_destroyed) {
    			super.processErrorOnMainThread(errorJSON);
    			findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
    			isLoading = false;
    		}
    	}
    }
    
    private class RemoveNonce extends LBApiTask {
    	public RemoveNonce() {
    		super(LBNewPlayerOfferPopup.this, "a_market/removenum", Consts.getTransactionURL(), Consts.getUmAccessKey());
    		m_apiRequest.setParameter("nonce", m_nonce);
    		m_showProgressDialog = false;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.VISIBLE);
    	}
    	@Override
    	protected void processSuccessOnMainThread(JSONObject json) {
    		if(!m_destroyed) {
    			super.processSuccessOnMainThread(json);
    			findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
    			isLoading = false;
    		}
    	}
    	@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON) {
    		if(!m_destroyed) {
    			super.processErrorOnMainThread(errorJSON);
    			findViewById(R.id.new_player_offer_popup_spinner).setVisibility(View.GONE);
    			isLoading = false;
    		}
    	}
    }	
}
