/*
 * Builds the result popup for an instant (scratch) bingo game from JSON kept in default shared
 * preferences: the played card under instant_bingo_card and the pay table under
 * instant_bingo_info. A card without cells closes the popup at once. A zero prize turns the layout
 * into a no-win view. Otherwise each matching pay table entry sets the coin amount and daubs its
 * pattern on a small 5x5 card. A sound plays once the layout is filled, and accept returns
 * RESULT_OK.
 */
package com.obdenia.luckybingo;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBInstantGameScreenPrizePopup extends LuckyActivity {
	private static final String TAG = "LBInstantGameScreenPrizePopup";
	
	private boolean isLoading;
	/**
	 * Created in onCreate and released in onDestroy; the release frees the player's native
	 * resources.
	 */
	private MediaPlayer failSound;
	private SharedPreferences userInfo;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LLLog.d(TAG,"onCreate");
        
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		// sound played when the prize popup is shown
		failSound = MediaPlayer.create(getApplicationContext(), R.raw.no_bingo_sound);
		
		isLoading = false;
        
        updateScratchTicketScreen();
        
		KontagentHelper.popup(TAG, "shown");
    }
    @Override
    protected void onDestroy() {
		userInfo = null;
		if(failSound != null) {
			failSound.release();
			failSound = null;
		}
		super.onDestroy();
    }
	@Override
	protected int getRootViewId() {
		return R.id.instant_game_screen_prize_popup_root_view;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	
	private void updateScratchTicketScreen() {
        try {
        	// The "{}" defaults let missing preferences parse to empty objects, which then fall
        	// into the finish branch below.
        	JSONObject jsonInstantBingo = new JSONObject(userInfo.getString("instant_bingo_card", "{}"));
			JSONObject jsonInstantPayTable = new JSONObject(userInfo.getString("instant_bingo_info", "{}"));
			// The layout is set before any view lookup and before the finish check, so even a
			// popup that closes at once has its content view in place.
			setContentView(R.layout.instant_game_screen_prize_popup_view);
			
			if(!jsonInstantBingo.has("card_cells"))
				this.finish();
			else {
				// A missing prize key throws JSONException, which is caught below; the popup then
				// stays with its unfilled layout and no sound.
				if(jsonInstantBingo.getInt("prize") == 0) {
					// no winnings
					double screenDensityScalingFactor = getResources().getDisplayMetrics().density;
					TextView tv = (TextView)this.findViewById(R.id.instant_game_won_header_msg);
					ImageView iv = (ImageView)this.findViewById(R.id.instant_popup_header_img);
					
					tv.setText(getString(R.string.instant_bingo_you_lost_msg));
					// set the padding left/top/right/bottom
					tv.setPadding((int)Math.round(5*screenDensityScalingFactor), (int)Math.round(5*screenDensityScalingFactor),
						(int)Math.round(5*screenDensityScalingFactor), (int)Math.round(30*screenDensityScalingFactor));
					
					LinearLayout ll = (LinearLayout)findViewById(R.id.instant_popup_container);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ll.getLayoutParams();
					// set the top margin to 15dp
					lp.setMargins(0, (int)Math.round(15*screenDensityScalingFactor), 0, 0);
					
					iv.setImageDrawable(getResources().getDrawable(R.drawable.header_instant_no_win));
					
					((TextView)this.findViewById(R.id.instant_popup_accept_button)).setText(getString(R.string.accept_button_label));
					
					// hide the winnings views when nothing was won
					this.findViewById(R.id.scratch_ticket_item_prize).setVisibility(View.GONE);
					this.findViewById(R.id.instant_winnings_header).setVisibility(View.GONE);
					this.findViewById(R.id.instant_winnings_container).setVisibility(View.GONE);
				}
				else {
					// got winnings
					JSONArray jsonPayTable = jsonInstantPayTable.getJSONArray("pay_table");
					// Every entry is checked, with no break; if several entries share the card's
					// pattern id, each is applied and the last one's texts remain.
					for(int i=0;i<jsonPayTable.length();i++) {
						// finds which pay table entry was won
						if(jsonPayTable.getJSONObject(i).getInt("scratch_pattern_id") == jsonInstantBingo.getInt("scratch_pattern_id")) {
							// The win is the card's multiplier times the entry's base coins, e.g.
							// multiplier 3 and coins_prize 50 give 150.
							int amountWon = jsonInstantBingo.getInt("prize_multiplier") * jsonPayTable.getJSONObject(i).getInt("coins_prize");
							String msg = getString(R.string.instant_bingo_you_won_msg, amountWon);
							((TextView)this.findViewById(R.id.pay_table_item_prize)).setText(Integer.toString(amountWon));
							((TextView)this.findViewById(R.id.instant_game_won_header_msg)).setText(Html.fromHtml(msg));
							
							FrameLayout smallBingoCard = (FrameLayout)this.findViewById(R.id.scratch_ticket_item_prize);
						    // Keys "1" to "25" are the cells of the 5x5 pattern, where 1 marks a
						    // cell in the winning pattern. The views are found by the text_tag
						    // string followed by the cell number.
						    for(int j=1;j<26;j++) {
						    	// daubs small card for each cell of the winning pattern
								if(jsonPayTable.getJSONObject(i).getInt(Integer.toString(j)) == 1) {
				                    ImageView iv = (ImageView)smallBingoCard.findViewWithTag(getString(R.string.text_tag)+j);
				                    iv.setImageDrawable(getResources().getDrawable(R.drawable.daub_red));
								}
						    }
						}
					}
				}
				// Both branches play the same sound once the layout is filled.
				playSound(failSound);
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}
	
	public void acceptButtonClickHandler(View v) {
		if(!isLoading) {
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.popup(TAG, "accept");
			
			this.setResult(RESULT_OK);
			this.finish();
		}
	}
}
