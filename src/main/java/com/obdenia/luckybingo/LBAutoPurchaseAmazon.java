/*
 * Buys one item through the Amazon in-app purchasing API. onStart registers an
 * AmazonPurchaseObserver built with this activity and asks for the user id. It resolves the SKU
 * and price the same way as the Google Play screen, then sends a purchase request whose id is
 * stored against the SKU. Completion comes through the AmazonEvent callbacks, which toggle the
 * spinner, report the price to the tracker, set the result and close the activity.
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

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.market.AmazonEvent;
import com.obdenia.luckybingo.market.AmazonPurchaseObserver;
import com.obdenia.util.Dashboard;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.tapjoy.TapjoyConnect;

import java.util.HashMap;
import java.util.Map;

	public class LBAutoPurchaseAmazon extends LuckyActivity implements AmazonEvent
	{
		private static final String TAG = "LBAutoPurchaseAmazon";

		/**
		 * Maps each request id returned by initiatePurchaseRequest to the SKU it was made for.
		 */
		public Map<String, String> requestIds;
	    private String currentUser;

		AmazonPurchaseObserver amazon_purchaseObserver;
		/**
		 * Static, so every instance of this class shares the price and the ads flag, which hold
		 * the values set by the latest onStart.
		 */
		private static String m_itemPrice = "";
		private static boolean m_blockAds;

		
		@Override
	    public void onCreate(Bundle savedInstanceState) 
		{
	        super.onCreate(savedInstanceState);
	        LLLog.d(TAG, "onCreate");
	        requestIds = new HashMap<String, String>();
	        m_blockAds = false;
	        setContentView(R.layout.auto_purchase_amazon_view);
	        
	    } 
		
		@Override
		protected void onStart() 
		{
			super.onStart();
			amazon_purchaseObserver = new AmazonPurchaseObserver(this);
			// The observer is registered before the user id and purchase requests are sent.
			PurchasingManager.registerObserver(amazon_purchaseObserver);        // Initiate a Get User Id Request
	        PurchasingManager.initiateGetUserIdRequest();
	        
	        String sku;
	        if(getIntent().hasExtra("coin_package")) //coins
	    	{        	
	        	if(getIntent().hasExtra("product_id"))
	        	{
	        		sku = getIntent().getStringExtra("product_id");
	        	}
	        	else
	        	{
	        		sku = Dashboard.getSharedInstance().getString("default_currency_package_id", null);
	        	}
	        	
	        	// Same price rule as the Google Play screen: the high-roller price only when the
	        	// SKU matches that room's SKU, else the default package cost.
	        	if(sku.equals(Dashboard.getSharedInstance().getString("high_roller_room_sku")))
	        	{
	        		m_itemPrice = Dashboard.getSharedInstance().getString("high_roller_room_sku_price", "0");
	        	}
	        	else
	        	{
	        		m_itemPrice = Dashboard.getSharedInstance().getString("default_currency_package_id_cost", "0");
	        	}
	        	
	        	makeAmazonMarketPurchase(sku);        	
	    	}
	    	else //sku and price come from the intent data
	    	{
	    		Uri data = getIntent().getData();
	    		sku = data.getQueryParameter("sku");
	    		m_itemPrice = data.getQueryParameter("price");
	    		m_blockAds = true;
	    		
	    		// Only a non-empty sku is bought; an empty one opens the offer wall for this user
	    		// and returns RESULT_CANCELED.
	    		if (!sku.equals("") )
		    	{        	
	    			makeAmazonMarketPurchase(sku);
		    	}
	    		else
	    		{	    			
	    			TapjoyConnect.getTapjoyConnectInstance().setUserID(Integer.toString(UserInfo.getSharedInstance().getUserId()));
	    			TapjoyConnect.getTapjoyConnectInstance().showOffers();
	    			this.setResult(RESULT_CANCELED);
	    			finish();
	    			return;
	        		
	    		}
	    	}   
		}
		
		@Override
		protected void onDestroy()
		{
			// Clears the observer reference before the base class teardown runs.
			if (amazon_purchaseObserver != null) 
	        {
	        	amazon_purchaseObserver = null;
	        }
	        
			super.onDestroy();			
		}

	    String getCurrentUser()
	    {
	        return currentUser;
	    }
	    
	    void setCurrentUser(String currentUser)
	    {
	        this.currentUser = currentUser;
	    }
	    
	    private void storeRequestId(String requestId, String key)
	    {
	        requestIds.put(requestId, key);
	    }

		public void makeAmazonMarketPurchase(String product_id)
		{
	        String requestId = PurchasingManager.initiatePurchaseRequest(product_id);
	        storeRequestId(requestId, product_id);
		}
		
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
		
		@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
	        super.onActivityResult(requestCode, resultCode, data);	      
	    }

		@Override
		public void onProgressUpdateEvent() 
		{
			findViewById(R.id.account_popup_spinner).setVisibility(View.VISIBLE);			
		}

		@Override
		public void onPostExecuteEvent(boolean success) 
		{
			findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);
			
			if(success)
			{
				FiksuTrackingManager.uploadPurchaseEvent(LBAutoPurchaseAmazon.this, "", Double.parseDouble(m_itemPrice), "USD");
				
				this.setResult(RESULT_OK);
				if(m_blockAds)
				{
					UserInfo.getSharedInstance().setAdsAreValid(false);	
					
				}
				else
				{
					toast("Thank you for your purchase!");
				}
			}
			else
			{
				this.setResult(RESULT_CANCELED);
				toast("We're sorry, we were unable to make your purchase at this time. Please try again later.");
			}
			
			finish();
		}
	}
