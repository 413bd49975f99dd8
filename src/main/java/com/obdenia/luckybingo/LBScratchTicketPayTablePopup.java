package com.obdenia.luckybingo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the pay table of the stored scratch ticket. Each row is a prize and a small card with the
 * winning cells daubed.
 */
public class LBScratchTicketPayTablePopup extends LuckyActivity {
	private static final String TAG = "LBScratchTicketPayTablePopup";

	private boolean isLoading;

	// fields we use to read the stored scratch ticket info
	private SharedPreferences userInfo;
	private boolean dailyBonusPlayAgain = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLLog.d(TAG,"onCreate");
		
        // user info 
        userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		
		// initialize the loading flag
		isLoading = false;
		
		// Determine if the scratch ticket paytable has been accessed through "play again" from the daily bonus screen
        dailyBonusPlayAgain = getIntent().getBooleanExtra("daily_bonus_play_again", false);
		
		// Set up the scratch ticket screen
		updateScratchTicketScreen();
	}

	@Override
	protected void onDestroy(){
		LLLog.d(TAG,"onDestroy");
        // Drops the preferences reference once the activity is gone.
        userInfo = null;
		super.onDestroy();
	}

	@Override
	protected int getRootViewId() {
		return R.id.scratch_ticket_pay_table_popup_root_view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// this method builds the pay table view from the stored scratch ticket info, or closes the popup if there is none.
	private void updateScratchTicketScreen() {
		
		// Get the information based on whether or not it is dailyBonus play again
        LLLog.d(TAG,"updateScratchTicketScreen");
        
        JSONObject jsonScratchTicket;
        
        try{
        	// set the scratch ticket
        	jsonScratchTicket = determineScratchTicketInfo();

        	// set the view
        	setContentView(R.layout.scratch_ticket_pay_table_popup_view);
        	
        	// A ticket with no card_cells, such as the "{}" default when nothing is stored, closes
        	// the popup at once. This happens after the layout is set.
        	if(!jsonScratchTicket.has("card_cells")){
        		finish();
        	}
        	else{
        		// initialize the scratch ticket view
        		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		// create the pay table
        		JSONArray jsonPayTable = jsonScratchTicket.getJSONArray("pay_table");
        		LinearLayout payTable = (LinearLayout)findViewById(R.id.scratch_ticket_pay_table_linear_layout);
           		// A JSONException from a missing pay_table or cell key stops the loop. Rows
           		// already added stay on screen.
           		int len = jsonPayTable.length();
        		for (int i = 0; i < len; i++) {
        			// Rows whose prize is 0 or less are not shown.
        			if(jsonPayTable.getJSONObject(i).getInt("coins_prize") > 0){
        				RelativeLayout payTableItem = (RelativeLayout) inflater.inflate(R.layout.pay_table_item_view, payTable, false);
        				((TextView)payTableItem.findViewById(R.id.pay_table_item_prize)).setText(Integer.toString(jsonPayTable.getJSONObject(i).getInt("coins_prize")));
        				FrameLayout smallBingoCard = ((FrameLayout)payTableItem.findViewById(R.id.pay_table_item_pattern));
        				// Keys "1" to "25" are the 25 cells of the small card. A value of 1 daubs
        				// the view tagged text_tag plus j, so j=13 gives the tag text_tag followed
        				// by "13".
        				for(int j = 1; j < 26; j++){
        					if(jsonPayTable.getJSONObject(i).getInt(Integer.toString(j)) == 1){
        						((ImageView)smallBingoCard.findViewWithTag(getString(R.string.text_tag) + j)).setImageDrawable(getResources().getDrawable(R.drawable.daub_red));
        					}
        				}
        				payTable.addView(payTableItem);
        			}
        		}
        	}
		}
        catch(JSONException e){
        	LLLog.e(TAG, e);
        }
        
	}
	
	// this method determines if we are coming from dailyBonus with a play again option
	private JSONObject determineScratchTicketInfo(){
		// Returns an empty object when the stored string is not valid JSON. A missing key parses "{}"
		// into an empty object too.
		JSONObject jsonObject = null;
		try {
			// The play again path reads the separate extra_scratch_ticket_info entry instead of
			// scratch_ticket_info.
			if(dailyBonusPlayAgain){
				jsonObject = new JSONObject(userInfo.getString("extra_scratch_ticket_info", "{}"));		
			}
			else{
				jsonObject = new JSONObject(userInfo.getString("scratch_ticket_info", "{}"));
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
			jsonObject = new JSONObject();
		}
		
		return jsonObject;
	}
	
	public void closeButtonClickHandler(View view) {
	    // make sure we are not loading before trying to load
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			finish();
		}
	}
}
