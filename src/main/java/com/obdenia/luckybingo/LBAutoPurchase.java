/*
 * Buys one in-app item through the Google Play billing helper and settles it with the game's
 * transaction server. When setup succeeds, an inventory query runs. That query first sends each
 * owned purchase outside the four charm SKUs to the server for verification, then asks the server
 * for a nonce if an SKU was resolved. The nonce is used when the store purchase flow starts. A
 * successful purchase is posted to VerifyPurchase, then consumed, and RemoveNonce closes the
 * activity. The listeners and tasks share m_sku, m_itemPrice, m_nonce and m_blockAds, and each
 * task shows the spinner while it runs.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.market.IabHelper;
import com.obdenia.luckybingo.market.IabResult;
import com.obdenia.luckybingo.market.Inventory;
import com.obdenia.luckybingo.market.Purchase;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;
import com.tapjoy.TapjoyConnect;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LBAutoPurchase extends LuckyActivity 
{
	private static final String TAG = "LBAutoPurchase";
	private static final String HORSE_SHOE_SKU = "lucky_charm_horseshoe_man";
	private static final String CLOVER_SKU = "lucky_charm_clover_man";
	private static final String PENNY_SKU = "lucky_charm_penny_man";
	private static final String RABBITS_FOOT_SKU = "lucky_charm_foot_man";
	/**
	 * Request code handed to launchPurchaseFlow; the store screen's answer comes back through
	 * onActivityResult with this code.
	 */
	private static final int PURCHASE_ACTIVITY = 87923;
	/**
	 * Price as a decimal string, taken from the Dashboard or the intent URI; it is parsed with
	 * Double.parseDouble when a successful purchase is reported to the tracker.
	 */
	private String m_itemPrice = "";
	
	/**
	 * Server nonce: GetNonce sets it before the purchase flow starts, VerifyPurchase replaces it,
	 * and RemoveNonce sends it back; null means no nonce was obtained.
	 */
	private String m_nonce = null;
	private String m_sku = null;
	/**
	 * True only when the SKU came from the intent URI; a successful consume then marks ads as no
	 * longer valid for the user.
	 */
	private boolean m_blockAds;
	
	/**
	 * Billing helper built with the public key from Consts; setup, inventory query, purchase flow
	 * and consume all go through this one instance.
	 */
	private IabHelper m_helper;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        m_blockAds = false;
        setContentView(R.layout.shadow_auto_purchase_view);        
        
        final String base64EncodedPublicKey = Consts.getBase64PublicKey();
        m_helper = new IabHelper(this, base64EncodedPublicKey);
        m_helper.enableDebugLogging(false);

        m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            public void onIabSetupFinished(IabResult result) 
            {
            	// On failure the error text is written to the remote log, and RemoteLogError
            	// closes the activity; only a successful setup goes on to the inventory query.
            	if (result.isSuccess() == false) 
                {
                	toast("We had a problem connecting to the Google Play Store. Please try again later");
                	new RemoteLogError(result.toString()).execute();
                } 
            	else
            	{
            		m_helper.queryInventoryAsync(mGotInventoryListener);
            	}
            }
        });
        
        // Coin packages take their SKU from the product_id extra or else the Dashboard's default
        // package. The price is the high-roller price when the SKU equals that room's SKU,
        // otherwise the default package cost, so a product_id that is not the high-roller SKU
        // still gets default_currency_package_id_cost.
        if(getIntent().hasExtra("coin_package")) //coins
    	{        	
        	if(getIntent().hasExtra("product_id"))
        	{
        		m_sku = getIntent().getStringExtra("product_id");
        	}
        	else
        	{
        		m_sku = Dashboard.getSharedInstance().getString("default_currency_package_id", null);
        	}
        	
        	if(m_sku.equals(Dashboard.getSharedInstance().getString("high_roller_room_sku")))
        	{
        		m_itemPrice = Dashboard.getSharedInstance().getString("high_roller_room_sku_price", "0");
        	}
        	else
        	{
        		m_itemPrice = Dashboard.getSharedInstance().getString("default_currency_package_id_cost", "0");
        	}
    	}
    	else //sku and price come from the intent data
    	{
    		// Both values are query parameters of the intent URI, e.g. a URI ending in
    		// ?sku=X&price=0.99 gives m_sku X and m_itemPrice "0.99".
    		Uri data = getIntent().getData();
    		m_sku = data.getQueryParameter("sku");
    		m_itemPrice = data.getQueryParameter("price");
    		
    		m_blockAds = true;
    		// An empty sku opens the offer wall for the current user instead of buying, and
    		// returns RESULT_CANCELED at once.
    		if (m_sku.equals("") )
	    	{
    			TapjoyConnect.getTapjoyConnectInstance().setUserID(Integer.toString(UserInfo.getSharedInstance().getUserId()));
    			TapjoyConnect.getTapjoyConnectInstance().showOffers();
    			this.setResult(RESULT_CANCELED);
    			finish();
    			return;
    		}
    	}
    } 
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            LLLog.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
            	toast("We had a problem connecting to the Google Play Store. Please try again later");
                return;
            }
            
            List<Purchase> purchases = inventory.getAllPurchases();
            for(Purchase purchase : purchases)
            {
            	LLLog.d(TAG, "purchase sku = " + purchase.getSku());
            	// Purchases of the four charm SKUs are left alone. Any other owned purchase is
            	// still unconsumed, so it goes through VerifyPurchase, which consumes it once the
            	// server accepts it.
            	if(purchase.getSku().equals(CLOVER_SKU) || purchase.getSku().equals(PENNY_SKU) || purchase.getSku().equals(RABBITS_FOOT_SKU) || purchase.getSku().equals(HORSE_SHOE_SKU))
            	{
            		LLLog.d(TAG, "we already own = " + purchase.getSku() + "! No reason to verify");
            	}
            	else //we need to process this purchase
            	{
            		LLLog.d(TAG, "need to process this purchase -- " + purchase.toString());            		
            		final String signature = purchase.getSignature();
					new VerifyPurchase(purchase, signature).execute();
            	}
            }

            // The new purchase starts only after the verify tasks for older purchases have been
            // started; with no SKU the activity just closes.
            if(m_sku != null && !m_sku.equals(""))
            {
            	makeAndroidMarketPurchase(m_sku);
            }
            else
            {
            	finish();
            }
        }
    };

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase, String dataSignature) 
	    {
	        LLLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + " dataSignature: " + dataSignature);
	        // A failed flow that holds a nonce cancels and frees the nonce on the server; a
	        // failure with no nonce matches neither branch and does nothing here.
	        if(result.isFailure() && m_nonce != null)
	        {
	        	setResult(RESULT_CANCELED);
	        	new RemoveNonce().execute();
	        }
	        else if(result.isSuccess())
	        {
	        	//upload purchase alert to fiksu
	        	FiksuTrackingManager.uploadPurchaseEvent(LBAutoPurchase.this, "", Double.parseDouble(m_itemPrice), "USD");
	        	
	        	// The purchase JSON and the store signature go to the server; consumption follows
	        	// only from its success reply.
	        	final String signature = dataSignature;
	        	new VerifyPurchase(purchase, signature).execute();	        	
	        }
	    }
	};
	
    IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        // The result code follows consume success, but the activity finishes only after
        // RemoveNonce replies. When no nonce is held, it finishes here instead and sets
        // RESULT_CANCELED even after a successful consume.
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
        	LLLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) 
            {
        		if(m_blockAds)
        		{
        			UserInfo.getSharedInstance().setAdsAreValid(false);	
        		}
        		
        		setResult(RESULT_OK);
            } 
            else 
            {
            	setResult(RESULT_CANCELED);
            }
            
            if(m_nonce != null)
            {
            	new RemoveNonce().execute();
            }
            else
            {
            	setResult(RESULT_CANCELED);
            	finish();
            }
        }
    };

    /**
     * Sends one message to the remote log endpoint and closes the activity whether the write
     * succeeds or fails.
     */
    private class RemoteLogError extends LBApiTask
    {
    	public RemoteLogError(String message)
    	{
			super(LBAutoPurchase.this, "write", Consts.getRemoteLogUrl(), Consts.getUtilsAccessKey());
			m_apiRequest.setParameter("log_tag", TAG);
			m_apiRequest.setParameter("log_msg", message);
			m_showProgressDialog = false;
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    		// Each task shows the spinner as it starts and hides it when a reply arrives.
    		findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.VISIBLE);
    	}	
    	
    	@Override
    	protected void processSuccessOnMainThread(JSONObject json)
    	{    		
    		// Replies arrive asynchronously, so UI work and finish are skipped once the activity
    		// is flagged destroyed.
    		if(LBAutoPurchase.this.m_destroyed == false)
        	{
    			super.processSuccessOnMainThread(json);
				findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.GONE);
				finish(); 			    		
        	}
    	}
    	
    	@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON)
    	{
    		if(LBAutoPurchase.this.m_destroyed == false)
        	{
    			super.processErrorOnMainThread(errorJSON);
        		findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.GONE);
        		finish();        		
        	}
    	}
    }
    /**
     * Posts a purchase for server verification; the reply's data.nonce replaces m_nonce before the
     * purchase is consumed.
     */
    private class VerifyPurchase extends LBApiTask
	{
    	Purchase m_purchase;
    	
		public VerifyPurchase(Purchase purchase, String signature)
		{
			super(LBAutoPurchase.this, "a_market/verify", Consts.getTransactionURL(), Consts.getUmAccessKey());
			
			m_purchase = purchase;
			
			m_apiRequest.setParameter("signedData", m_purchase.getOriginalJson());
			m_apiRequest.setParameter("signature", signature);
			m_showProgressDialog = false;					
		}
		
		@Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    		findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.VISIBLE);
    	}	
    	
    	@Override
    	protected void processSuccessOnMainThread(JSONObject json)
    	{    		
    		if(LBAutoPurchase.this.m_destroyed == false)
        	{
    			super.processSuccessOnMainThread(json);
    			
    			try
    			{
    				// A reply without data.nonce is only logged, and no consume call is made.
    				m_nonce = json.getJSONObject("data").getString("nonce");				

    				m_helper.consumeAsync(m_purchase, m_consumeFinishedListener);
    			}
    			catch(JSONException e)
    			{
    				LLLog.e(TAG, e);
    			}	    			
				
        	}
    	}
    	
    	@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON)
    	{
    		if(LBAutoPurchase.this.m_destroyed == false)
        	{
    			super.processErrorOnMainThread(errorJSON);
        		// A rejected verification hides the spinner and leaves the activity open.
        		findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.GONE);	
        	}
    	}
	}

    /**
     * Tells the server to drop m_nonce, which is read when the task is built, and finishes on
     * either reply; it is the last step of both the cancelled and the consumed paths.
     */
    private class RemoveNonce extends LBApiTask
	{
		public RemoveNonce()
		{
			super(LBAutoPurchase.this, "a_market/removenum", Consts.getTransactionURL(), Consts.getUmAccessKey());
			m_apiRequest.setParameter("nonce", m_nonce);
			m_showProgressDialog = false;					
		}
		
		@Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    		findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.VISIBLE);
    	}	
    	
    	@Override
    	protected void processSuccessOnMainThread(JSONObject json)
    	{    		
    		if(LBAutoPurchase.this.m_destroyed == false)
        	{
    			super.processSuccessOnMainThread(json);
				findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.GONE);
				finish(); 			    		
        	}
    	}
    	
    	@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON)
    	{
    		if(LBAutoPurchase.this.m_destroyed == false)
        	{
    			super.processErrorOnMainThread(errorJSON);
        		findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.GONE);
        		finish();
        	}
    	}
	}
    
	private class GetNonce extends LBApiTask
	{
		/**
		 * Holds the SKU given to this task and hides the activity's m_sku inside it.
		 */
		String m_sku;
		
		public GetNonce(String sku)
		{
			super(LBAutoPurchase.this, "a_market/getnum", Consts.getTransactionURL(), Consts.getUmAccessKey());
			m_sku = sku;
			m_showProgressDialog = false;					
		}
		
		@Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    		findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.VISIBLE);
    	}	
    	
    	@Override
    	protected void processSuccessOnMainThread(JSONObject json)
    	{    		
    		if(LBAutoPurchase.this.m_destroyed == false)
        	{
    			super.processSuccessOnMainThread(json);
				findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.GONE);
				
				try
    			{
    				m_nonce = json.getJSONObject("data").getString("nonce");				

    				// m_nonce is stored before the flow starts, so a failed purchase can still
    				// release it through RemoveNonce.
    				m_helper.launchPurchaseFlow(LBAutoPurchase.this, m_sku, PURCHASE_ACTIVITY, mPurchaseFinishedListener, m_nonce); 	
    			}
    			catch(JSONException e)
    			{
    				LLLog.e(TAG, e);
    			}	    			
				
        	}
    	}
    	
    	@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON)
    	{
    		if(LBAutoPurchase.this.m_destroyed == false)
        	{
    			super.processErrorOnMainThread(errorJSON);
        		findViewById(R.id.shadow_purchase_game_spinner).setVisibility(View.GONE);		
        	}
    	}
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Keeps the background music playing whenever this screen returns to the front.
    	MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
    }
    
    
    @Override
    public void onBackPressed()
    {
    	// Back press reports RESULT_CANCELED to the caller explicitly.
    	this.setResult(RESULT_CANCELED);
    	super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        LLLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!m_helper.handleActivityResult(requestCode, resultCode, data)) 
        {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
        else 
        {
            LLLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
    /**
     * Every purchase first needs a server nonce, so this only starts GetNonce; the store flow
     * starts from GetNonce's reply.
     */
    private void makeAndroidMarketPurchase(String product_id)
	{
		LLLog.d(TAG, "product id: " + product_id);

		new GetNonce(product_id).execute();
	}
    
    /**
     * Shows the message in the app's own toast_view layout for a long duration.
     */
    @Override
	public void toast(String message)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));
		
		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);
		
		Toast toast = new Toast(getApplicationContext());		
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
