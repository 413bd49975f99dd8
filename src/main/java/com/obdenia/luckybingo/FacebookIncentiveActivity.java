/*
 * Shows a popup that offers a coin bonus for connecting with Facebook, plus shortcuts to buying
 * coins, gifts, inviting contacts and offer walls, each of which closes the popup and opens
 * another screen. The connect flow runs from buttonClick to the login activity, then
 * onActivityResult starts UserFacebookTask when the session is valid. The server's reply decides
 * whether a message dialog appears before finishActivity sets the result and closes the popup,
 * possibly after a background logout task. The shared state is isLoading, m_userTaskSucceeded,
 * connectOption and m_destroyed, and the tasks' callbacks read and change it on the main thread.
 */
package com.obdenia.luckybingo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aarki.AarkiOfferActivity;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.FacebookLoginActivity;
import com.obdenia.account.InviteContactsActivity;
import com.obdenia.luckybingo.gift.GiftInboxActivity;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.luckybingo.gift.SendGiftActivity;
import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.luckybingo.market.LBAmazonAccountPopup;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.network.ApiTask;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookIncentiveActivity  extends LuckyActivity{
	
	private static final String TAG = "FacebookIncentiveActivity";
	
	private static final int FACEBOOK_CONNECT_ACTIVITY_REQUEST_CODE = 101;		// arbitrary value to be used when creating an activity to connect with facebook
	/**
	 * Request codes for the other screens this popup opens; onActivityResult only acts on the
	 * Facebook code, and any other code just clears isLoading.
	 */
	private static final int PAYMENT_ACTIVITY_ID = 87940;
	private static final int GIFT_INBOX_ACTIVITY_ID = 87937;
	private static final int STARTUP_SEND_GIFT_ACTIVITY_ID = 87934;
	
	private static final String CLOSE_ACTIVITY = "closeActivity";
	private static final String LOGOUT = "logout";
	/**
	 * Starts as CLOSE_ACTIVITY; the dialog's logout link switches it to LOGOUT, which makes
	 * finishActivity and a successful logout report RESULT_OK instead of RESULT_CANCELED.
	 */
	private String connectOption = CLOSE_ACTIVITY;
	/**
	 * Set only when the server reports the email account changed to a Facebook account; once true,
	 * finishActivity skips forgetting the session and always returns RESULT_CANCELED, and dialogs
	 * hide the logout link.
	 */
	private boolean m_userTaskSucceeded;
	
	/**
	 * Blocks repeated taps in buttonClick; finishActivity sets it, and onActivityResult clears it
	 * when no server task is started.
	 */
	private boolean isLoading;
	/**
	 * Read by both tasks' main-thread callbacks so a reply arriving after the activity is gone
	 * does not set a result or finish it again.
	 */
	private boolean m_destroyed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Any non-null "type" extra picks the layout without the carot and skips the carot
		// positioning and gift bubble below.
		String type = intent.getStringExtra("type");
		if (type != null) {
			setContentView(R.layout.facebook_incentive_popup_no_carot_view);
		}
		else{
			setContentView(R.layout.facebook_incentive_popup_view);
		}
    	
    	// Bonus comes from the Dashboard key, with 250 when the key is missing, and is formatted
    	// into both the message and the title.
    	int fb_connect_bonus = Dashboard.getSharedInstance().getInt("LB_fb_connect_bonus",250);
    	
        isLoading = false;
        TextView facebookTextView = (TextView) findViewById(R.id.facebook_incentive_message);
        String facebookMessage = getString(R.string.facebook_incentive_message, fb_connect_bonus);
        facebookTextView.setText(facebookMessage);
        
        TextView facebookTitleTextView = (TextView) findViewById(R.id.facebook_incentive_title);
        String connectWithFacebookMessage = getString(R.string.facebook_incentive_title, fb_connect_bonus);
        facebookTitleTextView.setText(connectWithFacebookMessage);
        
		if (type == null) {
			Display display = getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();
			
			// Screens 600 pixels wide or more lose the carot view entirely, since it is removed
			// from its parent layout.
			if (displayWidth >= 600) {
				//need to remove the caret b/c we don't have room
				ImageView carotImageView = (ImageView) findViewById(R.id.faceboook_connect_carot);
				RelativeLayout parentLayout = (RelativeLayout) carotImageView.getParent();
				parentLayout.removeView(carotImageView);
			} else {
				//need to move the the carot b/c we have room
				double left_margin_dp = 25 + (displayWidth * .375);
				ImageView carotImageView = (ImageView) findViewById(R.id.faceboook_connect_carot);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) carotImageView.getLayoutParams();
				double scale = getResources().getDisplayMetrics().density;
				// Example: a width of 480 gives 25 + 180 = 205 dp, and at density 1.5 that is
				// 307.5, truncated to 307 pixels.
				params.leftMargin = (int) (left_margin_dp * scale);
				carotImageView.setLayoutParams(params);
			}
			
			//show the connect button in its pressed state
			View connectWithFacebookButtonInvisible = findViewById(R.id.connect_with_facebook_button_invisible);
			connectWithFacebookButtonInvisible.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_facebook_connect_down));
			// Only the full layout has the gift counter, so this runs only when no "type" extra
			// was given.
			updateGiftBubble();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the background song every time the popup returns to the foreground.
		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
	}
	
	@Override
	protected void onDestroy() {
		m_destroyed = true;
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//make it so touching outside the popup closes it.
		finish();
		return super.onTouchEvent(event);
	}
	
	/**
	 * Places the gift counter at 50 + width × 0.125 dp, so a width of 480 gives 110 dp, or 165
	 * pixels at density 1.5. It then shows the uncollected gift count, or uses GONE when there are
	 * none so the counter takes no space.
	 */
	private void updateGiftBubble(){
		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		double left_margin_dp = 50 + (displayWidth * .125);
		TextView tapjoyTextView = (TextView) findViewById(R.id.gift_inbox_counter);
    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tapjoyTextView.getLayoutParams();
    	double scale = getResources().getDisplayMetrics().density;
    	params.leftMargin = (int) (left_margin_dp * scale);
    	tapjoyTextView.setLayoutParams(params);
		int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
    	if (numGifts > 0) {
			((TextView) findViewById(R.id.gift_inbox_counter)).setText(Integer.toString(numGifts));
		} else {
			findViewById(R.id.gift_inbox_counter).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Closes the popup first, then opens the Google Play or the Amazon account popup depending on
	 * the build, passing "carot" as its type.
	 */
	public void buyCoinsClickHandler(View v){
		finish();
		playButtonClickSound();
        KontagentHelper.button(TAG, "buy_coins");
		Intent intent;
		if (Consts.isGooglePlayApp()){
			intent = new Intent(this, LBAccountPopup.class);
		}else{
			intent = new Intent(this, LBAmazonAccountPopup.class);
		}
		intent.putExtra("type", "carot");
		startActivityForResult(intent, PAYMENT_ACTIVITY_ID);
	}
	
	/**
	 * Opens the gift inbox when gifts wait, otherwise the send screen if GiftInfo allows sending,
	 * otherwise a toast; the popup is finished in all three cases.
	 */
	public void freeGiftsClickHandler(View v){
		finish();
		playButtonClickSound();
        KontagentHelper.button(TAG, "free_gifts");
		int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
		Intent intent = null;
		if (numGifts > 0) {
			intent = new Intent(this, GiftInboxActivity.class);
			startActivityForResult(intent, GIFT_INBOX_ACTIVITY_ID);
		} else if (GiftInfo.getSharedInstance().canSend()) {
		    intent = new Intent(this, SendGiftActivity.class);
		    startActivityForResult(intent, STARTUP_SEND_GIFT_ACTIVITY_ID);
		} else {
			toast(getString(R.string.cant_gift));
		}
	}
	
	public void inviteContactsButtonClickHandler(View v){
		finish();
		playButtonClickSound();
        KontagentHelper.button(TAG, "invite_contacts");
		Intent intent = new Intent(this, InviteContactsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Unlike the other shortcuts, this goes through finishActivity, so the session cleanup and
	 * result code rules apply.
	 */
	public void facebookButtonClickHandler(View v){
		playButtonClickSound();
        KontagentHelper.button(TAG, "facebook");
        finishActivity();
	}
	
	/**
	 * A Dashboard "aarki" value of 1 shows Aarki offers; otherwise Tapjoy offers appear only when
	 * "tapjoy_publisher" is nonzero, and with neither the popup simply closes.
	 */
	public void freeCoinsClickHandler(View v){
		finish();
		if (Dashboard.getSharedInstance().getInt("aarki", 0) == 1){
			showAarki();
		}else{
			boolean tapjoyIsActive = Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) == 0 ? false : true;;
	        if (tapjoyIsActive){
	        	showTapjoy();
	        }
		}
		playButtonClickSound();
		KontagentHelper.button(TAG, "free_coins");
	}
	
	private void showAarki(){
		AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
	}
	
	private void showTapjoy(){
		try {
			// The current user id is passed as a string before the offers open; any exception is
			// logged and dropped.
			TapjoyConnect.getTapjoyConnectInstance().setUserID(""+UserInfo.getSharedInstance().getUserId());
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		} catch (Exception e) {
			LLLog.e(TAG, e);
		}
	}
        
    /**
     * Handles both the cancel and the connect button by comparing the clicked view with each.
     * isLoading is set before that check, so after the first click later clicks do nothing until
     * onActivityResult clears it.
     */
    public void buttonClick(View v) {
   		if (!isLoading){
   			isLoading = true;
			if (v == findViewById(R.id.confirm_popup_cancel_button)) {
				playButtonClickSound();
                KontagentHelper.button(TAG, "cancel");
				finishActivity();
			} else if (v == findViewById(R.id.connect_with_facebook_btn)) {
				playButtonClickSound();
                KontagentHelper.button(TAG, "connect_with_facebook");
				// Any stored session is forgotten before the login activity is launched.
				FacebookHelper.forgetSession();
		    	Intent intent = new Intent(getBaseContext(), FacebookLoginActivity.class);
		    	startActivityForResult(intent, FACEBOOK_CONNECT_ACTIVITY_REQUEST_CODE);
			}
   		}
    }
  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only a return from the Facebook login with a valid session starts the server task; any
    	// other result clears isLoading so the buttons respond again.
    	if (requestCode == FACEBOOK_CONNECT_ACTIVITY_REQUEST_CODE && FacebookHelper.getSharedFacebook().isSessionValid()) {
    		new UserFacebookTask().execute();
    	} else {
    		isLoading = false;
    	}
    }
    
    /**
     * Before success, the session is forgotten; a session that is still valid is logged out by a
     * background task that finishes later, and otherwise connectOption picks the result right
     * away. After success the result is always RESULT_CANCELED.
     */
    private void finishActivity() {
    	isLoading = true;
		if (!m_userTaskSucceeded) {
			FacebookHelper.forgetSession();
    		if (FacebookHelper.getSharedFacebook().isSessionValid()) {
    			(new GetLogoutFacebookTask(this)).execute();
    		}
    		else {
    			if (connectOption.equals(LOGOUT)) {
            		setResult(RESULT_OK);
            	} else {
            		setResult(RESULT_CANCELED);
            	}
    			finish();
    		}
    	}
    	else {
        	setResult(RESULT_CANCELED);
        	finish();
    	}
    }
    
    private class GetLogoutFacebookTask extends ApiTask {
		
        public GetLogoutFacebookTask(Context context) {
        	super(context, null); 
        	// No progress dialog is shown during logout.
        	m_showProgressDialog = false;
        }
        
        @Override
        protected JSONObject doInBackground(Void... arg0) {
        	JSONObject result = null;
        	try {
        		String resultString = FacebookHelper.getSharedFacebook().logout(FacebookIncentiveActivity.this);
        		LLLog.d(TAG, "returned resultString from facebook: " + resultString);
        		// A "true" reply, in any case, is wrapped as a data_type value; any other non-null
        		// reply is parsed as JSON. A null reply or any exception leaves the result null,
        		// which goes down the error path.
        		if ("true".equalsIgnoreCase(resultString)) {
        			result = new JSONObject();
        			result.put("data_type", resultString);
        		}
        		else if (resultString != null) {
        			result = new JSONObject(resultString);
        		}
        		
			} catch (MalformedURLException e) {
				LLLog.e(TAG, e);
			} catch (IOException e) {
				LLLog.e(TAG, e);
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
			
        	return result;
        }
        @Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				// An error_code key, or no result at all, counts as an error; anything else counts
				// as success.
				if (result.has("error_code")) {
					processErrorOnMainThread(result);
				}
				else {
					processSuccessOnMainThread(result);
				}
			}
			else {
				processErrorOnMainThread(null);
			}
			
		}
    	@Override
        protected void processSuccessOnMainThread(JSONObject json) {
    		if (!m_destroyed) {
    			super.processSuccessOnMainThread(json);
    			
            	if (connectOption.equals(LOGOUT)) {
            		setResult(RESULT_OK);
            	} else {
            		setResult(RESULT_CANCELED);
            	}
            	finish();
    		}
		}
		@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON) {
    		if (!m_destroyed) {
	    		setResult(RESULT_CANCELED);
	        	finish();
    		}
		}
    }
    
    /**
     * Sends the Facebook access token and its expiry to "user/facebook/incentivized", with
     * m_toastMessageAutomatically off so replies are handled here.
     */
    private class UserFacebookTask extends LBApiTask {

		public UserFacebookTask() {
			super(FacebookIncentiveActivity.this, "user/facebook/incentivized");
			m_apiRequest.setParameter("facebook_token", FacebookHelper.getSharedFacebook().getAccessToken());
			m_apiRequest.setParameter("facebook_token_expiration", FacebookHelper.getSharedFacebook().getAccessExpires());
			m_toastMessageAutomatically = false;
		}

		private static final String EMAIL_ACCOUNT_CHANGED_TO_FACEBOOK_ACCOUNT = "email_account_changed_to_facebook_account";
		private static final String FACEBOOK_EMAIL_ALREADY_KNOWN = "facebook_email_already_known";
		private static final String FACEBOOK_ACCOUNT_ALREADY_KNOWN = "facebook_account_already_known";

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				
				String dataType = json.optString("data_type", null);
				// When the account or email is already known, a dialog shows the message only if
				// no earlier reply succeeded, and closing it calls finishActivity. If an earlier
				// reply did succeed, nothing more happens here.
				if (FACEBOOK_ACCOUNT_ALREADY_KNOWN.equals(dataType) || FACEBOOK_EMAIL_ALREADY_KNOWN.equals(dataType)) {
					if (!m_userTaskSucceeded) {
						String message = json.optString("message");
		                if (message != null) {
		                	showDialog(message);
		                }
					}
				}
				else if (EMAIL_ACCOUNT_CHANGED_TO_FACEBOOK_ACCOUNT.equals(dataType)) {
					// Marked before showDialog so the dialog hides its logout link and
					// finishActivity takes the success branch.
					m_userTaskSucceeded = true;
					String message = json.optString("message");
	                if (message != null) {
	                	showDialog(message);
	                }
	                finishActivity();
				}
				else {
					// Any other data_type finishes the popup directly.
					finishActivity();
				}
			}
		}
		private void showDialog(String message) {
			final Dialog errorDialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar);
	        errorDialog.setContentView(R.layout.error_dialog);
	        
	        ImageView cancelButton = (ImageView) errorDialog.findViewById(R.id.error_dialog_cancel);
	        TextView logoutButton = (TextView) errorDialog.findViewById(R.id.error_dialog_logout);
	        // After success the user can only close the dialog, not log out.
	        if (m_userTaskSucceeded) {
	        	logoutButton.setVisibility(View.GONE);
	        }
	        
	        logoutButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			// The dismiss listener below then runs finishActivity, so LOGOUT is in place
	    			// by the time the result is chosen.
	    			connectOption = LOGOUT;
	                errorDialog.dismiss();

	    		}
	    	});
	    	cancelButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			connectOption = CLOSE_ACTIVITY;
	                errorDialog.dismiss();

	    		}
	    	});
	        
	    	// Back-press cancelling and any dismissal both lead to finishActivity.
	    	errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finishActivity();
				}
			});
	    	errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finishActivity();
				}
			});
	        
	        errorDialog.show();
	        // The server message replaces the dialog's text only when present.
	        if (message != null) {
	        	TextView textView = (TextView) errorDialog.findViewById(R.id.text);
	        	textView.setText(message);
	        }
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled request ends the same way as a failed one, through finishActivity.
			finishActivity();
		}
		
		@Override
    	protected void processErrorOnMainThread(JSONObject errorJSON) {
			super.processErrorOnMainThread(errorJSON);
			// Errors are passed to the base handler first, then the popup is closed through
			// finishActivity.
			finishActivity();
		}
    }
}
