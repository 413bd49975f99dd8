/*
 * Shows a 25-cell scratch bingo ticket, read as JSON from shared preferences, and animates its
 * reveal before handing off to a prize screen. onCreate loads either the regular ticket or the
 * play-again ticket, chosen by an intent extra, and fills in the cell numbers. It also builds a
 * reveal thread but does not start it; the play button starts it. The thread waits two seconds and
 * daubs each marked cell with a sound. Three seconds later it highlights the winning pattern
 * cells, and after three more seconds it opens the prize activity for a result. That result either
 * closes this screen with RESULT_OK or turns the button into a continue button that reopens the
 * prize screen.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LBScratchTicketPopup extends LuckyActivity {
    private static final String TAG = "LBScratchTicketPopup";
    
    /**
     * Request code that lets onActivityResult recognise the prize screen's answer.
     */
    private static final int CONFIRM_PRIZE_ACTIVITY_ID = 87923;
    
    private static final String KONTAGENT_TAG = "DailyBonusPopup";
    
    private SharedPreferences userInfo;
    
    /**
     * Read from the intent. It picks which preference key holds the ticket JSON, swaps the header
     * text and image, and changes what the back button reports.
     */
    private boolean dailyBonusPlayAgain = false;
    
    /**
     * Built in updateScratchTicketScreen and started from scratchTicketClickHandler. A Thread can
     * only be started once, so cleanupRevealThread nulls this after the run to stop it being
     * started again.
     */
    private Thread revealPatternThread;
    
    private MediaPlayer daubSound;
    private MediaPlayer instantBingoRevealSound;
    private MediaPlayer instantWinSound;
    
    /**
     * Static, so it outlives an instance; onCreate resets it. When true, the play button reopens
     * the prize screen instead of replaying the reveal.
     */
    private static boolean userPressedBackButton = false;
    /**
     * Blocks repeat clicks. The click handler sets it and only onActivityResult clears it, so the
     * button stays inert until the prize screen returns.
     */
    private boolean isLoading;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LLLog.d(TAG, "onCreate");
        userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
        dailyBonusPlayAgain = getIntent().getBooleanExtra("daily_bonus_play_again", false);
        daubSound = MediaPlayer.create(getApplicationContext(), R.raw.daub);
        instantBingoRevealSound = MediaPlayer.create(getApplicationContext(), R.raw.scratch_card_reveal);
        instantWinSound = MediaPlayer.create(getApplicationContext(), R.raw.bingo_success);
        isLoading = false;
        // Reset here because a previous instance may have left the shared static flag set.
        userPressedBackButton = false;
        updateScratchTicketScreen();
        KontagentHelper.popup(KONTAGENT_TAG, "shown");
    }
    
    @Override
    protected void onDestroy() {
        LLLog.d(TAG, "onDestroy");
        userInfo = null;
        if(daubSound != null){
            daubSound.release();
            daubSound = null;
        }
        
        if(instantBingoRevealSound != null){
            instantBingoRevealSound.release();
            instantBingoRevealSound = null;
        }
        
        if(instantWinSound != null){
            instantWinSound.release();
            instantWinSound = null;
        }
        
        cleanupRevealThread();
        super.onDestroy();
    }
    
    @Override
    protected int getRootViewId() {
        return R.id.scratch_ticket_popup_root_view;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Also called from the reveal thread itself when its run ends, not only from onDestroy.
     */
    private void cleanupRevealThread(){
        if(revealPatternThread != null){
            revealPatternThread.interrupt();
            revealPatternThread = null;
        }
    }
    
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
        // Any other request code just clears the click guard.
        if(requestCode == CONFIRM_PRIZE_ACTIVITY_ID){
            isLoading = false;
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            } else {
                // A non-OK result keeps the screen open, restyles the button as a blue continue
                // button, and routes the next click to the prize screen.
                userPressedBackButton = true;
                findViewById(R.id.scratch_ticket_play_button).setBackgroundResource(R.drawable.btn_blue_9);
                ((TextView)findViewById(R.id.scratch_ticket_play_button)).setText(getString(R.string.scratch_card_continue_label));
            }
        } else {
            isLoading = false;
        }
    }
    
    /**
     * Parses the stored string, defaulting to "{}". That default gives an empty object without
     * card_cells, which updateScratchTicketScreen treats as no ticket and closes. Null is returned
     * only when the stored text fails to parse.
     */
    private JSONObject determineScratchTicketInfo(){
        JSONObject jsonScratchTicket = null;
        try {
            
            if(dailyBonusPlayAgain){
                jsonScratchTicket = new JSONObject(userInfo.getString("extra_scratch_ticket_info", "{}"));
                
            } else {
                jsonScratchTicket = new JSONObject(userInfo.getString("scratch_ticket_info", "{}"));
            }
            
        } catch(JSONException e){
            LLLog.e(TAG, e);
        }
        return jsonScratchTicket;
    }
    
    @Override
    public void toast(String message) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the app's own toast layout, so the message shows in the custom view rather than
        // the default toast style.
        View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));        
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(message);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    
    private void updateScratchTicketScreen() {
        
        View rootView = findViewById(R.id.scratch_ticket_popup_root_view);
        // Unbinds drawables only if a root view is already present, before setContentView replaces
        // the layout.
        if(rootView != null){
            unbindDrawables(rootView);
            System.gc();
        }
        
        try {
            JSONObject jsonScratchTicket = determineScratchTicketInfo();
            setContentView(R.layout.scratch_ticket_popup_view);
            // With no ticket or no card_cells the activity finishes, though the reveal thread
            // below is still built.
            if(jsonScratchTicket != null && jsonScratchTicket.has("card_cells")){
                RelativeLayout bingoCard = (RelativeLayout)findViewById(R.id.scratch_ticket_card);
                // Cells are keyed by the strings "1" to "25". Cell 13 is the centre free spot and
                // gets no number. For example, i = 7 reads key "7" and writes its value into the
                // view tagged daub_tag plus "7".
                for(int i = 1; i < 26; i++){
                    
                    // A missing cell key throws JSONException. It is logged below, and the
                    // remaining cells stay unfilled.
                    JSONObject jsonCell = jsonScratchTicket.getJSONObject("card_cells").getJSONObject("" + i);
                    if(i != 13){
                        TextView daubTextView = (TextView) bingoCard.findViewWithTag(getString(R.string.daub_tag)+i);
                        daubTextView.setText(Integer.toString(jsonCell.getInt("value")));
                    }
                }
                
                if(dailyBonusPlayAgain){
                    
                    TextView tv = (TextView)findViewById(R.id.scratch_ticket_header_text);
                    // The header view's tag marks the tablet layout, which gets 40sp text instead
                    // of 22sp.
                    if(tv.getTag().equals("tablet_version")){
                        tv.setTextSize(40F);
                    } else {
                        tv.setTextSize(22F);
                    }
                    ((TextView)findViewById(R.id.scratch_ticket_header_text)).setText(getString(R.string.scratch_card_play_again_header_text));
                    ((ImageView)findViewById(R.id.scratch_ticket_overlay_image)).setImageDrawable(getResources().getDrawable(R.drawable.header_daily_bonus_special));
                }
                
            } else {
                finish();
            }
        } catch (JSONException e) {
            LLLog.e(TAG, e);
        }
        
        revealPatternThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try{
                        // The two-second pause before daubing begins; an interrupt here is only
                        // logged and the reveal carries on.
                        Thread.sleep(2000);
                    } catch (InterruptedException e){
                        LLLog.e(TAG,e);
                    }
                    // Re-reads the ticket from preferences on this background thread. If it fails
                    // to parse, the null result makes the loop throw, and the outer catch ends the
                    // reveal.
                    final JSONObject jsonScratchTicket = determineScratchTicketInfo();
                    final RelativeLayout bingoCard = (RelativeLayout)findViewById(R.id.scratch_ticket_card);
                    
                    for(int i = 1; i < 26; i++){
                        if(i != 13){
                            JSONObject jsonCell = jsonScratchTicket.getJSONObject("card_cells").getJSONObject("" + i);
                            final TextView cellTextView = (TextView)bingoCard.findViewWithTag(getString(R.string.text_tag)+i);
                            final TextView daubTextView = (TextView)bingoCard.findViewWithTag(getString(R.string.daub_tag)+i);
                            // Only cells whose daubed flag is 1 are marked; every other value
                            // leaves the cell as is.
                            if(jsonCell.getInt("daubed") == 1){
                                try{
                                    // Loops without pausing until the previous daub sound stops,
                                    // so the daubs are paced one per sound.
                                    while(daubSound != null && daubSound.isPlaying()){
                                        //block while playing daub sound
                                    }
                                } catch (Exception e){
                                    LLLog.e(TAG, e);
                                }
                                // View changes are posted to the UI thread because this loop runs
                                // on the reveal thread.
                                runOnUiThread(new Runnable() {
                                    
                                    @Override
                                    public void run() 
                                    {
                                        if(cellTextView != null && daubTextView != null){
                                            daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_blue));
                                            daubTextView.setTextColor(getResources().getColor(R.color.white));
                                        }
                                    }
                                });
                                
                                // Starts this cell's daub sound, which the next daubed cell then
                                // waits on.
                                playSound(daubSound);
                            }
                        }
                    }


                    // Posted on the root view, so it runs on the UI thread about three seconds
                    // after the last daub was queued.
                    findViewById(R.id.scratch_ticket_popup_root_view).postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            try {
                                playSound(instantWinSound);
                                for(int i = 1; i < 26; i++){
                                    if(i != 13){
                                        JSONObject jsonCell = jsonScratchTicket.getJSONObject("card_cells").getJSONObject("" +i);
                                        final TextView cellTextView = (TextView)bingoCard.findViewWithTag(getString(R.string.text_tag)+i);
                                        final TextView daubTextView = (TextView)bingoCard.findViewWithTag(getString(R.string.daub_tag)+i);
                                        // A cell is drawn as part of the win only when pattern and
                                        // daubed are both 1. For example, pattern 1 with daubed 0
                                        // stays plain.
                                        if(jsonCell.getInt("pattern") == 1 && jsonCell.getInt("daubed") == 1){
                                            // This runnable is already on the UI thread, so
                                            // runOnUiThread runs the update at once.
                                            runOnUiThread(new Runnable() {
                                                
                                                @Override
                                                public void run() 
                                                {
                                                    if(cellTextView != null && daubTextView != null){
                                                        cellTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tan_bingo_square));
                                                        daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
                                                        daubTextView.setTextColor(getResources().getColor(R.color.white));
                                                    }
                                                }
                                            });
                                            
                                        }
                                    }
                                }
                                
                                // A further three seconds lets the highlighted pattern show before
                                // the prize screen opens.
                                findViewById(R.id.scratch_ticket_popup_root_view).postDelayed(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        Intent intent = null;
                                        // The store build decides which prize activity class is
                                        // launched.
                                        if(Consts.isGooglePlayApp()){
                                            intent = new Intent(LBScratchTicketPopup.this, LBScratchTicketPrizePopup.class);
                                        } else {
                                            intent = new Intent(LBScratchTicketPopup.this, LBScratchTicketPrizePopupAmazon.class);
                                        }
                                        // This path adds FLAG_ACTIVITY_CLEAR_TOP; the continue
                                        // path in scratchTicketClickHandler does not.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("daily_bonus_play_again", dailyBonusPlayAgain);
                                        startActivityForResult(intent, CONFIRM_PRIZE_ACTIVITY_ID);
                                    }
                                }, 3000);
                                
                                
                            } catch (JSONException e){
                                LLLog.e(TAG, e);
                            }
                            
                        }
                    }, 3000);
                    
                    
                } catch (Exception e) {
                    // Any failure in the daub pass, including a null or incomplete ticket, is
                    // logged, and the delayed steps are then never posted.
                    LLLog.e(TAG, e);
                }
                
                // Runs once the daubs are queued, before the delayed runnables fire, and clears
                // the field so the finished thread is not reused.
                cleanupRevealThread();
            }});
        
        // Marked daemon so it cannot keep the process alive. It is deliberately not started here.
        revealPatternThread.setDaemon(true);
    }
    
    
    
    @Override
    public void onBackPressed()
    {
        playButtonClickSound();
        // Only in play-again mode does back show the purchase toast and report RESULT_OK;
        // otherwise the caller gets the default result.
        if(dailyBonusPlayAgain){
            toast(getString(R.string.scratch_card_play_again_purchase_toast));
            setResult(RESULT_OK);
        }
        KontagentHelper.popup(KONTAGENT_TAG,"back");
        super.onBackPressed();
    }
    
    public void scratchTicketClickHandler(View v){
        if(!isLoading){
            isLoading = true;
            // The continue state set by onActivityResult goes straight back to the prize screen
            // without replaying the reveal.
            if(userPressedBackButton){
                playButtonClickSound();
                Intent intent = null;
                if(Consts.isGooglePlayApp()){
                    intent = new Intent(LBScratchTicketPopup.this, LBScratchTicketPrizePopup.class);
                } else {
                    intent = new Intent(LBScratchTicketPopup.this, LBScratchTicketPrizePopupAmazon.class);
                }
                intent.putExtra("daily_bonus_play_again", dailyBonusPlayAgain);
                startActivityForResult(intent, CONFIRM_PRIZE_ACTIVITY_ID);
            } else  {
                playSound(instantBingoRevealSound);
                KontagentHelper.popup(KONTAGENT_TAG,"accept");
                findViewById(R.id.scratch_ticket_overlay_image).setVisibility(View.INVISIBLE);
                findViewById(R.id.scratch_ticket_card).setVisibility(View.VISIBLE);
                // The greyed button, together with isLoading staying true, leaves further taps
                // ignored until the prize screen returns.
                findViewById(R.id.scratch_ticket_play_button).setBackgroundResource(R.drawable.btn_grey_disabled);
                // The field is null when the ticket was missing or a reveal has already run, so
                // the reveal cannot start twice.
                if(revealPatternThread != null){
                    revealPatternThread.start();
                }
                
            }
        }
    }
    
    /**
     * Accepts taps on daub cells and does nothing with them.
     */
    public void daubingClickHandler(View v){
        // do nothing
    }
    
    /**
     * Accepts taps on the centre free spot and does nothing with them.
     */
    public void freeSpotClickHandler(View v){
        // do nothing
    }
    
}
