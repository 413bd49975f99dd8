/*
 * Shows a popup with the coins won and a message taken from the launching intent, animating it in
 * on open. Accept logs the tap, plays the click sound and returns RESULT_OK.
 */
package com.obdenia.luckybingo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LuckyActivity;

public class LBLiveGamePopup extends LuckyActivity {

  private static final String TAG = "LBLiveGamePopup";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Uses the popup animation as the enter transition for this activity; 0 means no exit
    // animation for the previous one.
    overridePendingTransition(R.anim.animate_bingo_popup, 0);
    
    setContentView(R.layout.live_game_popup_view);
    ((TextView)findViewById(R.id.live_game_popup_winnings_coins)).setText(Integer.toString(getIntent().getExtras().getInt(IntentExtras.COINS_WON)));
    ((TextView)findViewById(R.id.live_game_popup_view_body_text)).setText(getIntent().getExtras().getString(IntentExtras.MESSAGE));

    KontagentHelper.popup(TAG, "shown");
  }
  
  @Override
  protected int getRootViewId() {
    // The root view id that the LuckyActivity base class asks for.
    return R.id.live_game_popup_root_view;
  }
  
  public void acceptButtonClickHandler(View v) {
    KontagentHelper.popup(TAG, "accept");
    playButtonClickSound();
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Keys the caller must set; a missing COINS_WON reads as 0.
   */
  public class IntentExtras {
    public static final String COINS_WON = "coins_won";
    public static final String MESSAGE = "message";
  }
}
