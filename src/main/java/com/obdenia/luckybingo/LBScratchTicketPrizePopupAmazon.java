/*
 * Shows the prize popup after a scratch ticket is played and lets the player buy another extra
 * daily bonus ticket through Amazon in-app purchasing. The prize row and the pattern are filled
 * from ticket JSON kept in the default shared preferences, and the "daily_bonus_play_again" intent
 * extra chooses between the normal layout and the extra-ticket layout. onStart registers an
 * AmazonPurchaseObserver built with this activity, and purchase results arrive through the
 * AmazonEvent callbacks. After a successful purchase the price is reported to Fiksu, and the inner
 * DailyBonusPlayAgain task fetches the new ticket, stores it and reopens the ticket screen. The
 * isLoading flag is shared by every click handler and callback, so a second tap is ignored until a
 * child activity returns or a purchase or server call fails.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.InviteFriendsActivity;
import com.obdenia.luckybingo.market.AmazonEvent;
import com.obdenia.luckybingo.market.AmazonPurchaseObserver;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBScratchTicketPrizePopupAmazon
extends LuckyActivity
implements AmazonEvent
{
    private static final String TAG = "LBAmazonScratchTicketPrizePopup";
    private static final String KONTAGENT_TAG = "AmazonDailyBonusPrizePopup";
    /**
     * Request codes for startActivityForResult; onActivityResult matches on these values, so they
     * must stay distinct.
     */
    private static final int PAY_TABLE_ACTIVITY_ID = 87924;
    private static final int FACEBOOK_INCENTIVE_ACTIVITY = 87925;
    private static final int INVITE_FACEBOOK_FRIENDS_ACTIVITY = 87926;
    
    private SharedPreferences userInfo;
    /**
     * Read once in onCreate; it picks the layout, the root view id and the preference key the
     * ticket JSON is read from.
     */
    private boolean dailyBonusPlayAgain;
    /**
     * Set by each click handler before it acts and cleared when that action returns or fails;
     * while true, every button tap is ignored.
     */
    private boolean isLoading;
    AmazonPurchaseObserver amazon_purchaseObserver;
    /**
     * Maps each Amazon purchase request id to the SKU it was issued for, and is filled by
     * storeRequestId.
     */
    public Map<String,String> requestIds;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LLLog.d(TAG, "onCreate");
        
        userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // A missing extra gives false, which selects the normal scratch ticket screen.
        dailyBonusPlayAgain = getIntent().getBooleanExtra("daily_bonus_play_again", false);

        requestIds = new HashMap<String,String>();
        
        isLoading = false;
        
        if (dailyBonusPlayAgain) {
            updateExtraDailyBonusScreen();
        }
        else {
            updateScratchTicketScreen();
        }
        
        KontagentHelper.popup(KONTAGENT_TAG, "shown");
    }
    
    @Override
    protected void onStart()
    {
        LLLog.d(TAG, "onStart");
        super.onStart();

        //Instantiate and register an observer to receive PurchasingManager events
        amazon_purchaseObserver = new AmazonPurchaseObserver(this);
        PurchasingManager.registerObserver(amazon_purchaseObserver);
        PurchasingManager.initiateGetUserIdRequest();            
    }

    @Override
    protected void onResume()
    {
        LLLog.d(TAG, "onResume");
        super.onResume();
        
        MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
    }
    
    @Override
    protected void onDestroy()
    {
        LLLog.d(TAG, "onDestroy");
        userInfo = null;
        
        if(amazon_purchaseObserver != null) {
            amazon_purchaseObserver = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    protected int getRootViewId() {
        // Must name the root of whichever layout onCreate chose, because the two layouts use
        // different root ids.
        return dailyBonusPlayAgain ? R.id.scratch_ticket_special_prize_popup_root_view : R.id.scratch_ticket_prize_popup_root_view;
    }
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
        // All three request codes unlock the buttons; the two Facebook screens also refresh the
        // button, because the session state may have changed while they were open.
        switch (requestCode) {
            case PAY_TABLE_ACTIVITY_ID:
                isLoading = false;
                break;
            case FACEBOOK_INCENTIVE_ACTIVITY:
                isLoading = false;
                updateFacebookButton();
                break;
            case INVITE_FACEBOOK_FRIENDS_ACTIVITY:
                isLoading = false;
                updateFacebookButton();
                break;
            default:
                break;
        }
    }
    
    /**
     * Shows exactly one of the two Facebook buttons: invite when a valid session exists, connect
     * otherwise, with matching caption text.
     */
    private void updateFacebookButton() {
        if (FacebookHelper.getSharedFacebook().isSessionValid()) {
            ((TextView) findViewById(R.id.scratch_ticket_fb_text)).setText(R.string.scratch_card_friends_invite_text);
            
            findViewById(R.id.scratch_ticket_connect_with_facebook_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.scratch_ticket_invite_facebook_friends_button).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) findViewById(R.id.scratch_ticket_fb_text)).setText(R.string.scratch_card_friends_connect_text);
            
            findViewById(R.id.scratch_ticket_connect_with_facebook_button).setVisibility(View.VISIBLE);
            findViewById(R.id.scratch_ticket_invite_facebook_friends_button).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * The thresholds apply to the display width in pixels; for example 600 gives 20, 500 gives 16
     * and 320 gives 12.
     */
    public int getTextSize() {
        float width = this.getWindowManager().getDefaultDisplay().getWidth();
        int size = 12;
        
        if (width >= 540) {
            size = 20;
        }
        else if (width >= 480) {
            size = 16;
        }

        return size;
    }
    
    private void updateScratchTicketScreen()
    {   
        LLLog.d(TAG, "updateScratchTicketScreen");

        // The root is null before any layout is set; on later calls, drawables of the old views
        // are released before the layout is replaced.
        View root = findViewById(R.id.scratch_ticket_prize_popup_root_view);
        if (root != null) {
            unbindDrawables(root);              
            System.gc();
        }
        
        try {
            // With no stored value, "{}" parses to an empty object that lacks "card_cells", so the
            // popup finishes.
            String ticketInfoString = userInfo.getString("scratch_ticket_info", "{}");        
            JSONObject scratchTicketInfo = new JSONObject(ticketInfoString);

            // The layout is set before the checks so the findViewById calls below find the new
            // views.
            setContentView(R.layout.scratch_ticket_prize_popup_view);
            
            if (scratchTicketInfo == null || !scratchTicketInfo.has("card_cells")) {
                finish();
            }
            else {
                // A missing key makes these getters throw JSONException, which the catch below
                // only logs, leaving the row partly filled.
                JSONArray payTable = scratchTicketInfo.getJSONArray("pay_table");
                
                JSONObject friendsInfo = scratchTicketInfo.getJSONObject("friends_info");
                int bonusPerFriend = friendsInfo.getInt("bonus_for_friends");
                int numFriendsOnLucky = friendsInfo.getInt("num_users");
                
                ((TextView) findViewById(R.id.scratch_ticket_pay_table_item_prize_per_friends)).setText(Integer.toString(bonusPerFriend));
                ((TextView) findViewById(R.id.scratch_ticket_pay_table_item_prize_num_friends)).setText("x " + numFriendsOnLucky);
                ((TextView) findViewById(R.id.scratch_ticket_pay_table_item_prize_friends_total)).setText("= " + (bonusPerFriend * numFriendsOnLucky));
                
                for (int i = 0; i < payTable.length(); i++) {
                    // Only rows whose coins_prize equals the ticket's prize are drawn; if several
                    // match, each rewrites the same views and the last one wins.
                    if (payTable.getJSONObject(i).getInt("coins_prize") == scratchTicketInfo.getInt("coins_prize")) {
                        ((TextView) findViewById(R.id.scratch_ticket_pay_table_item_base_prize)).setText(Integer.toString(payTable.getJSONObject(i).getInt("coins_prize")));
                        ((TextView) findViewById(R.id.scratch_ticket_pay_table_item_total_prize)).setText(Integer.toString(payTable.getJSONObject(i).getInt("coins_prize") + (bonusPerFriend * numFriendsOnLucky)));
                        FrameLayout patternViewGroup = ((FrameLayout)findViewById(R.id.scratch_ticket_pay_table_item_pattern));
                        
                        // Keys "1" through "25" each hold a cell flag; a value of 1 paints the
                        // ImageView tagged with the text_tag string plus that number red.
                        for (int j = 1; j < 26; j++) {
                            if (payTable.getJSONObject(i).getInt(Integer.toString(j)) == 1) {
                                ImageView iv = (ImageView) patternViewGroup.findViewWithTag(getString(R.string.text_tag) + j);
                                iv.setImageDrawable(getResources().getDrawable(R.drawable.daub_red));
                            }
                        }
                    }
                }                
            }
        }
        catch (JSONException e) {
            LLLog.e(TAG, e);
        }
        
        // Runs even after finish or a JSON error, so the Facebook views must exist in this layout.
        updateFacebookButton();
    }
    
    private void updateExtraDailyBonusScreen()
    {
        LLLog.d(TAG, "updateExtraDailyBonusScreen");

        View root = findViewById(R.id.scratch_ticket_special_prize_popup_root_view);
        if (root != null) {
            unbindDrawables(root);              
            System.gc();
        }
        
        try {
            // Written by DailyBonusPlayAgain after a successful purchase; it is the same key
            // onPostExecuteEvent reads the price from.
            String ticketInfoString = userInfo.getString("extra_scratch_ticket_info", "{}");        
            JSONObject scratchTicketInfo = new JSONObject(ticketInfoString);

            setContentView(R.layout.scratch_ticket_special_prize_popup_view);
            
            if (scratchTicketInfo == null || !scratchTicketInfo.has("card_cells")) {
                finish();
            }
            else {
                JSONArray payTable = scratchTicketInfo.getJSONArray("pay_table");
                
                for (int i = 0; i < payTable.length(); i++) {
                    if (payTable.getJSONObject(i).getInt("coins_prize") == scratchTicketInfo.getInt("coins_prize")) {
                        ((TextView) findViewById(R.id.scratch_ticket_pay_table_item_total_prize)).setText(Integer.toString(payTable.getJSONObject(i).getInt("coins_prize")));
                        
                        FrameLayout patternViewGroup = ((FrameLayout)findViewById(R.id.scratch_ticket_pay_table_item_pattern));
                        
                        for (int j = 1; j < 26; j++) {
                            if (payTable.getJSONObject(i).getInt(Integer.toString(j)) == 1) {
                                ImageView iv = (ImageView) patternViewGroup.findViewWithTag(getString(R.string.text_tag) + j);
                                iv.setImageDrawable(getResources().getDrawable(R.drawable.daub_red));
                            }
                        }
                    }
                }
                // Unlike the normal screen, the button is refreshed only when the ticket data was
                // read without error.
                updateFacebookButton();
            }
        }
        catch (JSONException e) {
            LLLog.e(TAG, e);
        }
    }
    
    // Store the requestId/itemSku pair
    private void storeRequestId(final String requestId, final String itemSku) {
    	requestIds.put(requestId, itemSku);
    }
    
    /**
     * The extra flag is passed on so the pay table popup gets the same mode; onActivityResult
     * clears isLoading.
     */
    public void payTableClickHandler(View v)
    {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.button(KONTAGENT_TAG, "pay_table");
            Intent i = new Intent(this, LBScratchTicketPayTablePopup.class);
            if (dailyBonusPlayAgain) {
                i.putExtra("daily_bonus_play_again", true);
            }
            startActivityForResult(i,  PAY_TABLE_ACTIVITY_ID);
        }
    }
    
    /**
     * isLoading is left true because the activity is finishing.
     */
    public void acceptButtonClickHandler(View v)
    {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();

            setResult(Activity.RESULT_OK);
            finish();
        }
    }
    
    /**
     * isLoading stays true until onPostExecuteEvent reports the purchase outcome.
     */
    public void playAgainClickHandler(View v)
    {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.button(KONTAGENT_TAG, "play_again");

            //Set-up and initiate the purchase request
            String sku = UserInfo.getSharedInstance().getDailyBonusPurchaseSku();
        	// The request id returned here is the key stored against the SKU in requestIds.
        	String requestId = PurchasingManager.initiatePurchaseRequest(sku);
        	storeRequestId(requestId, sku);
        }
    }
    
    public void facebookButtonClickHandler(View v)
    {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.button(KONTAGENT_TAG, "facebook");
            Intent intent = new Intent(this, FacebookIncentiveActivity.class);
            // Both Facebook screens receive the same "type" extra; their return unlocks the
            // buttons and updates the Facebook button.
            intent.putExtra("type", "no_carot");
            startActivityForResult(intent, FACEBOOK_INCENTIVE_ACTIVITY);
        }
    }
    
    public void inviteFacebookFriendsButtonClickHandler(View v)
    {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.button(KONTAGENT_TAG, "invite_facebook_friends");
            Intent intent = new Intent(this, InviteFriendsActivity.class);
            intent.putExtra("type", "no_carot");
            startActivityForResult(intent, INVITE_FACEBOOK_FRIENDS_ACTIVITY );
        }
    }

    @Override
    public void onProgressUpdateEvent() {
        LLLog.d(TAG, "onProgressUpdateEvent");
    }

    /**
     * On success the price comes from the first entry of purchase_info; a missing field gives
     * 0.99, and any exception, such as a missing array, keeps the initial 0.99. The price is
     * reported in USD before the server call. On failure the buttons are unlocked and the player
     * sees a toast.
     */
    @Override
    public void onPostExecuteEvent(boolean status) {
        LLLog.d(TAG, "onPostExecuteEvent");

        if (status) {
            double price = 0.99;

            try {
                String ticketInfoString = userInfo.getString("extra_scratch_ticket_info", "{}");            
                JSONObject ticketInfoAmazon = new JSONObject(ticketInfoString);
                
                price = ticketInfoAmazon.getJSONArray("purchase_info").getJSONObject(0).optDouble("price_int_do_not_use", 0.99);
            }
            catch (Exception e) {
                LLLog.e(TAG, e);
            }
            
            // The product id argument is passed as an empty string.
            FiksuTrackingManager.uploadPurchaseEvent(this, "", price, "USD");

            new DailyBonusPlayAgain().execute();
        }
        else {
            isLoading = false;
            toast("We're sorry, we were unable to make your purchase at this time. Please try again later.");
        }
    }

    /**
     * Calls the "game/extrabonus/play" endpoint through LBApiTask with no progress dialog, and
     * runs its result handlers on the main thread.
     */
    private class DailyBonusPlayAgain extends LBApiTask {
        
        public DailyBonusPlayAgain() {
            super(LBScratchTicketPrizePopupAmazon.this, "game/extrabonus/play");
            m_showProgressDialog = false;
            
            LLLog.d(TAG, "DailyBonusPlayAgain constructor");
        }
        
        @Override protected void processSuccessOnMainThread(JSONObject json)
        {
            LLLog.d(TAG, "DailyBonusPlayAgain:processSuccessfulJSON");            
            
            try {
                // Success requires data_type "extra_daily_bonus_card_data". The card data is
                // stored under the key the extra screen reads, and the editor is committed before
                // the ticket screen starts so that it sees the new data.
                if (json.has("data_type") && json.getString("data_type").equals("extra_daily_bonus_card_data")) {
                    SharedPreferences.Editor editor = UserInfo.getSharedInstance().getSharedPrefsEditor();
                    editor.putString("extra_scratch_ticket_info", json.getJSONObject("data").toString());
                    editor.putBoolean("daily_bonus_play_again", true);
                    UserInfo.getSharedInstance().commitEditor();
    
                    Intent i = new Intent(LBScratchTicketPrizePopupAmazon.this, LBScratchTicketPopup.class);
                    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                    // LBScratchTicketPopup, and this popup also finishes itself.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("daily_bonus_play_again", true);
                    LBScratchTicketPrizePopupAmazon.this.startActivity(i);
                    LBScratchTicketPrizePopupAmazon.this.finish();
                }
                else {
                    // Any other data type unlocks the buttons so the player can try again; a
                    // JSONException here is only logged.
                    isLoading = false;
                }
            }
            catch (JSONException e) {
                LLLog.e(TAG, e);
            }
        }
    
        @Override protected void  processErrorOnMainThread(JSONObject errorJSON)
        {
            // Base error handling runs first, then the buttons are unlocked.
            super.processErrorOnMainThread(errorJSON);
            isLoading = false;
        }
    }
}
