package com.obdenia.luckybingo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LuckyActivity;

/**
 * This class is for a Confirmation popup that is really flexible on what the text 
 * and buttons say. It requires strings to be passed in by the caller (message, button labels)
 * as well as a String indicating the type of popup it is, which decides whether
 * the winnings are shown.
 */
public class LBPsbPopup extends LuckyActivity 
{	
	/**
	 * These are the keys a caller puts in the launching Intent. TYPE and MESSAGE, together with
	 * the two labels, are read on every launch.
	 */
	public class IntentExtras
	{
		public static final String TYPE = "type";
		public static final String COINS_WON = "coins_won";
		public static final String MESSAGE = "message";
		public static final String OK_LABEL = "ok_label";
		public static final String CANCEL_LABEL = "cancel_label";
	}

	/**
	 * Only this TYPE value shows the coins won and the "you won" header.
	 */
	private static final String YOU_WON_POPUP = "you_won_popup";	
	private static final String TAG = "LBPsbPopup";
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.animate_bingo_popup,0);
		setContentView(R.layout.psb_popup_view);
		
		// determine which type of popup we have
		String type = getIntent().getExtras().getString(IntentExtras.TYPE);
		// TYPE must be present, because equals on a missing value throws. Any other type leaves
		// the winnings views as the layout defines them.
		if(type.equals(YOU_WON_POPUP)){
			((TextView)findViewById(R.id.psb_popup_winnings_coins)).setText(Integer.toString(getIntent().getExtras().getInt(IntentExtras.COINS_WON)));
			((ImageView)findViewById(R.id.psb_popup_header_image)).setImageDrawable(getResources().getDrawable(R.drawable.header_you_won));
			findViewById(R.id.psb_popup_view_winnings_text).setVisibility(View.VISIBLE);
			findViewById(R.id.psb_popup_winnings_container).setVisibility(View.VISIBLE);
		}
		
		// initialize the message
		((TextView)findViewById(R.id.psb_popup_view_body_text)).setText(getIntent().getExtras().getString(IntentExtras.MESSAGE));
		// initialize the cancel button label
		((TextView)findViewById(R.id.confirm_popup_cancel_button)).setText(getIntent().getExtras().getString(IntentExtras.CANCEL_LABEL));
		// initialize the ok button label
		((TextView)findViewById(R.id.confirm_popup_accept_button)).setText(getIntent().getExtras().getString(IntentExtras.OK_LABEL));
		// Analytics events are recorded under the same name for shown, cancel and accept.
		KontagentHelper.popup("LBPsbPopup", "shown");
	}
	
	public void cancelButtonClickHandler(View view)
	{
		playButtonClickSound();
		// The caller tells the two buttons apart by this result code in onActivityResult.
		setResult(Activity.RESULT_CANCELED);
		KontagentHelper.popup("LBPsbPopup", "cancel");
		finish();
	}
	
	public void acceptButtonClickHandler(View view)
	{
		playButtonClickSound();
		setResult(Activity.RESULT_OK);
		KontagentHelper.popup("LBPsbPopup", "accept");
		finish();
	}
}
