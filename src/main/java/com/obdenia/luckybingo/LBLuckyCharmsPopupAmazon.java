/*
 * Shows four purchasable lucky charms and a fifth charm that unlocks once all four are owned,
 * selling them through Amazon in-app purchasing. Prices come from a JSON cost table in shared
 * preferences, and ownership comes from boolean preferences keyed by each SKU. A buy handler
 * starts a purchase request, records its request id against the SKU and sets a loading flag. The
 * AmazonEvent callbacks then show a spinner, re-read ownership, report the purchase, redraw the
 * screen and clear the flag. Leaving by back or accept returns all five ownership flags in the
 * result intent.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.market.AmazonEvent;
import com.obdenia.luckybingo.market.AmazonPurchaseObserver;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LBLuckyCharmsPopupAmazon extends LuckyActivity implements AmazonEvent{

	private static final String TAG = "LBLuckyCharmsPopupAmazon";
	
	/**
	 * These SKUs are both the purchase ids sent to PurchasingManager and the preference keys read
	 * in checkOwnership.
	 */
	private static final String CLOVER_SKU = "lucky_charm_clover_man";
	private static final String PENNY_SKU = "lucky_charm_penny_man";
	private static final String RABBITS_FOOT_SKU = "lucky_charm_foot_man";
	private static final String HORSE_SHOE_SKU="lucky_charm_horseshoe_man";
	
	private boolean m_ownsClover = false;
	private boolean m_ownsPenny = false;
	private boolean m_ownsRabbitFoot = false;
	private boolean m_ownsHorseShoe = false;
	/**
	 * Never stored; updateScreen derives it and sets it to true only when the other four are
	 * owned.
	 */
	private boolean m_ownsTroll = false;

	/**
	 * Display strings with a one-character currency prefix; the buy handlers drop that first
	 * character to get a number.
	 */
	private String m_cloverPrice="";
	private String m_pennyPrice="";
	private String m_rabbitPrice="";
	private String m_horsePrice="";
	/**
	 * Price of the most recently started purchase, sent to tracking when a purchase succeeds.
	 */
	private double m_itemPrice=0;
	
    /**
     * Static, but replaced with a new empty map on every onCreate.
     */
    public static Map<String, String> requestIds;
    private String currentUser;
    /**
     * Blocks a second purchase or an accept while a purchase is pending; only onPostExecuteEvent
     * clears it.
     */
    private boolean isLoading;
    
    /** The purchase observer. */
    AmazonPurchaseObserver amazon_purchaseObserver;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lucky_charms_popup_view);
        
        requestIds = new HashMap<String, String>();
        isLoading = false;
        
        // Expects at least four objects, in the order clover, penny, rabbit foot, horse shoe. The
        // default "[]" makes getJSONObject(0) throw, so all fallback prices apply. A two-entry
        // table sets two prices, then throws at index 2, and the catch overwrites all four.
        try{
			JSONArray costTable = new JSONArray(UserInfo.getSharedInstance().getSharedPrefs().getString("lucky_charm_cost_table", "[]"));
			this.m_cloverPrice = costTable.getJSONObject(0).getString("price");
			this.m_pennyPrice = costTable.getJSONObject(1).getString("price");
			this.m_rabbitPrice= costTable.getJSONObject(2).getString("price");
			this.m_horsePrice = costTable.getJSONObject(3).getString("price");
		}catch(JSONException e){
			m_cloverPrice="$2.99";
			m_pennyPrice="$6.99";
			m_rabbitPrice="$14.99";	
			m_horsePrice="$24.99";	
			LLLog.e(TAG, e);
		}
        // Must run before updateScreen, which reads the ownership flags.
        checkOwnership();
        updateScreen();
        
        KontagentHelper.popup(TAG, "shown");
    }
    
    @Override
	protected void onStart(){
		super.onStart();
		
        // Create the purchase observer.
        amazon_purchaseObserver = new AmazonPurchaseObserver(this);

        // Register the purchase observer with the PurchasingManager.
        PurchasingManager.registerObserver(amazon_purchaseObserver);
        PurchasingManager.initiateGetUserIdRequest();
	}
    
    @Override
	protected void onDestroy(){
		if(amazon_purchaseObserver!=null)
			amazon_purchaseObserver=null;
		super.onDestroy();
	}
    
    @Override
	protected int getRootViewId(){
		return R.id.lucky_charms_popup_root_view;
	}
    
    @Override
    public void onBackPressed(){
    	KontagentHelper.popup(TAG, "back");
    	
    	// Uses the same five extras as acceptButtonClickHandler, so the caller gets the same
    	// result either way.
    	Intent resultIntent = new Intent();
        resultIntent.putExtra("clover", m_ownsClover);
        resultIntent.putExtra("penny", m_ownsPenny);
        resultIntent.putExtra("rabbit_foot", m_ownsRabbitFoot);
        resultIntent.putExtra("horse_shoe", m_ownsHorseShoe);
        resultIntent.putExtra("troll", m_ownsTroll);
        setResult(Activity.RESULT_OK, resultIntent);
        
        super.onBackPressed();
        
    }
	

    

    public void buyCloverClickHandler(View v) {
    	if(!isLoading){
			isLoading = true;
			
			// Records which SKU this request id belongs to.
			String requestId = PurchasingManager.initiatePurchaseRequest(CLOVER_SKU);
			storeRequestId(requestId, CLOVER_SKU);
			// Drops the first character before parsing, e.g. "$2.99" gives 2.99. A price without
			// exactly one leading non-numeric character throws NumberFormatException here, after
			// the request has been sent and isLoading set.
			this.m_itemPrice = Double.parseDouble( this.m_cloverPrice.substring(1) );
			
	        KontagentHelper.buyButton(CLOVER_SKU);
    	}
    }
    
    /**
     * Same sequence as buyCloverClickHandler, for the penny.
     */
    public void buyPennyClickHandler(View v) {
    	if(!isLoading){
			isLoading = true;
			
			String requestId = PurchasingManager.initiatePurchaseRequest(PENNY_SKU);
			storeRequestId(requestId, PENNY_SKU);
			this.m_itemPrice = Double.parseDouble( m_pennyPrice.substring(1) );
			
	        KontagentHelper.buyButton(PENNY_SKU);
    	}
    }
    
    /**
     * Same sequence as buyCloverClickHandler, for the rabbit foot.
     */
    public void buyRabbitClickHandler(View v){
    	if(!isLoading){
			isLoading = true;
			
			String requestId = PurchasingManager.initiatePurchaseRequest(RABBITS_FOOT_SKU);
			storeRequestId(requestId, RABBITS_FOOT_SKU);
			this.m_itemPrice = Double.parseDouble( m_rabbitPrice.substring(1) );
			
	        KontagentHelper.buyButton(RABBITS_FOOT_SKU);
    	}
    }

    /**
     * Same sequence as buyCloverClickHandler, for the horse shoe.
     */
    public void buyHorseShoeClickHandler(View v){
    	if(!isLoading){
			isLoading = true;
			
			String requestId = PurchasingManager.initiatePurchaseRequest(HORSE_SHOE_SKU);
			storeRequestId(requestId, HORSE_SHOE_SKU);
			this.m_itemPrice = Double.parseDouble( m_horsePrice.substring(1) );
			
	        KontagentHelper.buyButton(HORSE_SHOE_SKU);
    	}
    }
    
    public void acceptButtonClickHandler(View v){
    	// isLoading is set and never cleared here, because finish() follows.
    	if(!isLoading){
    		isLoading = true;
    		
    		playButtonClickSound();
    		KontagentHelper.popup(TAG, "accept");
    		
    		Intent resultIntent = new Intent();
            resultIntent.putExtra("clover", m_ownsClover);
            resultIntent.putExtra("penny", m_ownsPenny);
            resultIntent.putExtra("rabbit_foot", m_ownsRabbitFoot);
            resultIntent.putExtra("horse_shoe", m_ownsHorseShoe);
            resultIntent.putExtra("troll", m_ownsTroll);
            setResult(Activity.RESULT_OK, resultIntent);
            
    		finish();
    	}
    }
    
    
    /**
     * Adds 20 luck for each owned charm, greys its container, hides its buy button and shows its
     * collected text. An unowned charm's buy button shows its price instead. For example, two
     * owned charms give 40.
     */
    private void updateScreen(){
    	int luck=0;
    	
    	if(m_ownsClover){
			luck+=20;
			((RelativeLayout)this.findViewById(R.id.lucky_charm_clover_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_clover_buy_btn).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_clover_collected_text).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.lucky_charm_clover_buy_btn)).setText( this.m_cloverPrice );
		}
		
		if(m_ownsPenny){
			luck+=20;
			((RelativeLayout)this.findViewById(R.id.lucky_charm_penny_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_penny_buy_btn).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_penny_collected_text).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.lucky_charm_penny_buy_btn)).setText( this.m_pennyPrice );
		}
		
		if(m_ownsRabbitFoot){
			luck+=20;
			((RelativeLayout)this.findViewById(R.id.lucky_charm_rabbit_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_rabbit_buy_btn).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_rabbit_collected_text).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.lucky_charm_rabbit_buy_btn)).setText( this.m_rabbitPrice );
		}
		
		if(m_ownsHorseShoe){
			luck+=20;
			((RelativeLayout)this.findViewById(R.id.lucky_charm_horse_shoe_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_horse_shoe_buy_btn).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_horse_shoe_collected_text).setVisibility(View.VISIBLE);
		}else{
			((TextView)findViewById(R.id.lucky_charm_horse_shoe_buy_btn)).setText( this.m_horsePrice );
		}
		
		// Reachable only with all four charms owned (4 × 20 = 80); the extra 20 brings the meter
		// to 100.
		if(luck>=80){
			luck+=20;
			
			((RelativeLayout)this.findViewById(R.id.lucky_charm_troll_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_troll_lock_icon).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_troll_collected_text).setVisibility(View.VISIBLE);
			((TextView)this.findViewById(R.id.lucky_charm_troll_collected_text)).setText(getString(R.string.lucky_charms_collected_text));
			((TextView)this.findViewById(R.id.lucky_charm_troll_collected_text)).setTextColor(this.getResources().getColor(R.color.lucky_charms_collected_color));
			((TextView)this.findViewById(R.id.lucky_charms_lucky_meter_text)).setText(getString(R.string.lucky_charms_luck_meter_full));
			// Once true, it stays true for this activity, since nothing resets it.
			m_ownsTroll=true;
		}

		((ProgressBar)findViewById(R.id.lucky_charms_lucky_meter)).setProgress(luck);

    }


	@Override
	public void onProgressUpdateEvent() {
    	// Shows the spinner while a purchase is in progress.
    	this.findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.VISIBLE);
	}


	@Override
	public void onPostExecuteEvent(boolean bSuccess) {
		findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);
		if(bSuccess){
			// Ownership is re-read from shared preferences rather than taken from the callback
			// argument.
			checkOwnership();
			
			// Reported after every successful event in which all four are owned, including one
			// where they were already owned before.
			if(m_ownsClover && m_ownsPenny && m_ownsRabbitFoot && m_ownsHorseShoe)
				KontagentHelper.nowOwnsTroll();
			
			// Uses m_itemPrice from the last buy handler, with an empty first string argument and
			// USD as the currency.
			FiksuTrackingManager.uploadPurchaseEvent(this, "", m_itemPrice, "USD");
			
			updateScreen();
		}else{
			toast("We're sorry, we are having trouble connecting with the Amazon App Store. Please try again later.");
		}
		// Cleared in both branches, so buying works again after a failure.
		isLoading=false;
	}
	
	String getCurrentUser() {
        return currentUser;
    }

    void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }
    
    /**
     * Store the request id with the SKU being purchased.
     * 
     * @param requestId
     * @param sku
     */
    public void storeRequestId(String requestId, String sku) {
        // A repeated request id overwrites its earlier SKU.
        requestIds.put(requestId, sku);
    }
    
    /**
     * A missing preference counts as not owned.
     */
    private void checkOwnership(){
    	m_ownsClover = UserInfo.getSharedInstance().getSharedPrefs().getBoolean(CLOVER_SKU, false);
		m_ownsPenny = UserInfo.getSharedInstance().getSharedPrefs().getBoolean(PENNY_SKU, false);
		m_ownsRabbitFoot = UserInfo.getSharedInstance().getSharedPrefs().getBoolean(RABBITS_FOOT_SKU, false);
		m_ownsHorseShoe= UserInfo.getSharedInstance().getSharedPrefs().getBoolean(HORSE_SHOE_SKU, false);
    }
    
}
