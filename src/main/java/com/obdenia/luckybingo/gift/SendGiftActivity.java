/*
 * Shows a popup that offers to send a free coin gift to the recipient held in the shared GiftInfo,
 * with shortcuts to buying coins, free-coin offers and contact or Facebook invites. If GiftInfo
 * already has a recipient name and a positive amount, onCreate fills the popup at once. Otherwise
 * GiftListTask loads gift data from "user/gifts" and either fills the same views or closes the
 * popup. Accepting runs SendGiftTask against "user/gifts/send", which stores the returned gift
 * data and closes the activity on both success and error. Each other click handler also closes the
 * popup, and some then open another screen.
 */
package com.obdenia.luckybingo.gift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aarki.AarkiOfferActivity;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.InviteContactsActivity;
import com.obdenia.account.InviteFriendsActivity;
import com.obdenia.luckybingo.FacebookIncentiveActivity;
import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.luckybingo.market.LBAmazonAccountPopup;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.tapjoy.TapjoyConnect;

import org.json.JSONException;
import org.json.JSONObject;

public class SendGiftActivity extends LuckyActivity {

	private static final String TAG = "SendGiftPopup";
	
	/**
	 * Request codes passed with startActivityForResult, so the screens launched from this popup
	 * can be told apart in any result.
	 */
	private static final int FACEBOOK_INCENTIVE_ACTIVITY = 87938;
	private static final int INVITE_FACEBOOK_FRIENDS_ACTIVITY = 87939;
	private static final int PAYMENT_ACTIVITY_ID = 87940;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LLLog.d(TAG, "onCreate");
		
		setContentView(R.layout.send_gift_popup_view);
		
		// Kept hidden until a recipient and amount are known, so the popup does not appear with
		// empty fields; the else branch below or GiftListTask makes it visible.
		findViewById(R.id.send_gift_popup_root_view).setVisibility(View.GONE);
		
		String userName = GiftInfo.getSharedInstance().getRecipientUserName();
		int giftingAmount = GiftInfo.getSharedInstance().getGiftingAmount();
		
		// A missing name, or an amount of zero or less, means GiftInfo has nothing usable yet, so
		// gift data is fetched first.
		if (userName == null || userName.length() <= 0 || giftingAmount <= 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					
					new GiftListTask().execute();
				}
			});
		} else {
			TextView userNameTextView = (TextView)findViewById(R.id.send_gift_recipient);
			TextView coinCountTextView = (TextView)findViewById(R.id.send_gift_amount);
			
			userNameTextView.setText(Html.fromHtml(getString(R.string.send_free_gift, userName)));
			coinCountTextView.setText(getResources().getQuantityString(R.plurals.coin_count, giftingAmount, giftingAmount));
			findViewById(R.id.send_gift_popup_root_view).setVisibility(View.VISIBLE);
			
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			
			ImageView iv = (ImageView) findViewById(R.id.send_gift_carot);
			// Screens 600 pixels wide or more remove the pointer image entirely; narrower screens
			// place it an eighth of the width plus 20 dp from the left.
			if (width >= 600) {
				((RelativeLayout) iv.getParent()).removeView(iv);
			} else {
				// Width is converted to dp, offset, then converted back to pixels: 480 px at
				// density 1.5 gives 480*0.125/1.5+20 = 60 dp, so leftMargin is 90 px.
				double margin = width * .125 / getResources().getDisplayMetrics().density + 20;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
				
				params.leftMargin = (int) (margin * getResources().getDisplayMetrics().density);
				iv.setLayoutParams(params);
			}
			findViewById(R.id.gifts_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gift_down));
			
			updateGiftBubble();
			updateFacebookConnectButton();
		}
		
		KontagentHelper.popup(TAG, "shown");
	}
	
	/**
	 * Activity.onTouchEvent only receives touches that no view consumed, so tapping outside the
	 * popup's controls closes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return super.onTouchEvent(event);
	}
	
	/**
	 * Positions the uncollected-gift counter like the pointer, but 50 dp past an eighth of the
	 * width (480 px at density 1.5 gives 90 dp, or 135 px). It shows the count only when the count
	 * is positive; zero hides the counter.
	 */
	private void updateGiftBubble() {
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		
		double margin = width * .125 / getResources().getDisplayMetrics().density + 50;
				
		TextView iv = (TextView) findViewById(R.id.gift_inbox_counter);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
		
		params.leftMargin = (int) (margin * getResources().getDisplayMetrics().density);
		iv.setLayoutParams(params);
		
		int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
		if (numGifts > 0) {
			((TextView)findViewById(R.id.gift_inbox_counter)).setText(Integer.toString(numGifts));
		} else {
			findViewById(R.id.gift_inbox_counter).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Exactly one of the two overlay buttons stays visible: the invite button when the Facebook
	 * session is valid, the connect button otherwise.
	 */
	private void updateFacebookConnectButton() {
		if (FacebookHelper.getSharedFacebook().isSessionValid()) {
			findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.GONE);
			findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.VISIBLE);
			findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Closes the popup, then opens the purchase popup for the store this build targets,
	 * LBAccountPopup or LBAmazonAccountPopup, tagged with type "carot".
	 */
	public void buyCoinsClickHandler(View v) {
		finish();
		
		playButtonClickSound();
		
		KontagentHelper.button(TAG, "buy_coins");
		
		Intent intent = null;
		if (Consts.isGooglePlayApp()) {
			intent = new Intent(this, LBAccountPopup.class);
		} else {
			intent = new Intent(this, LBAmazonAccountPopup.class);
		}
		
		intent.putExtra("type", "carot");
		startActivityForResult(intent, PAYMENT_ACTIVITY_ID);
	}
	
	public void freeGiftsClickHandler(View v) {
		playButtonClickSound();
		
		KontagentHelper.button(TAG, "free_gifts");
		
		finish();
	}
	
	public void inviteContactsButtonClickHandler(View v) {
		finish();

		playButtonClickSound();
		KontagentHelper.button(TAG, "invite_contacts");

		Intent intent = new Intent(this, InviteContactsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * With a valid Facebook session the user goes straight to friend invites; without one, to
	 * FacebookIncentiveActivity.
	 */
	public void facebookButtonClickHandler(View v) {
		finish();
		playButtonClickSound();
		
		KontagentHelper.button(TAG, "facebook");
		
		if (FacebookHelper.getSharedFacebook().isSessionValid()) {
			Intent intent = new Intent(this, InviteFriendsActivity.class);
			startActivityForResult(intent, INVITE_FACEBOOK_FRIENDS_ACTIVITY);
		} else {
			Intent intent = new Intent(this, FacebookIncentiveActivity.class);
			startActivityForResult(intent, FACEBOOK_INCENTIVE_ACTIVITY);
		}
	}

	/**
	 * The "aarki" dashboard flag takes priority over "tapjoy_publisher"; when neither flag is set,
	 * the popup just closes with no offer wall.
	 */
	public void freeCoinsClickHandler(View v) {
		finish();
		
		if (Dashboard.getSharedInstance().getInt("aarki", 0) == 1) {
			showAarki();
		} else if ((Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) == 0 ? false : true)) {
			showTapjoy();
		}
		
		playButtonClickSound();
		
		KontagentHelper.button(TAG, "free_coins");
	}
	
	private void showAarki() {
		AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
	}
	
	/**
	 * The offer wall is tied to the current user ID before it opens; any exception from these
	 * calls is logged and dropped.
	 */
	private void showTapjoy() {
		try {
			TapjoyConnect.getTapjoyConnectInstance().setUserID("" + UserInfo.getSharedInstance().getUserId());
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		} catch (Exception e) {
			LLLog.e(TAG, e);
			//ignore
		}
	}
	
	public void cancelButtonClickHandler(View v) {
		playButtonClickSound();
		KontagentHelper.popup(TAG, "cancel");
		finish();
	}
	
	/**
	 * Swaps the send button for the spinner before sending the gift; SendGiftTask closes the
	 * activity when the request ends.
	 */
	public void acceptButtonClickHandler(View v) {
		playButtonClickSound();
		KontagentHelper.popup(TAG, "accept");
		if (null != findViewById(R.id.send_gift_button)) {
			findViewById(R.id.send_gift_button).setEnabled(false);
		}
		
		findViewById(R.id.send_gift_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.send_gift_spinner).setVisibility(View.VISIBLE);
		new SendGiftTask().execute();
	}
	
	/**
	 * Loads gift data when onCreate had no recipient, then repeats onCreate's view setup on the
	 * main thread. m_destroyed keeps it from touching the views of a destroyed activity. A reply
	 * without "data" closes the popup.
	 */
	private class GiftListTask extends LBApiTask {
		
		public GiftListTask() {
			super(SendGiftActivity.this, "user/gifts");
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			super.processErrorOnMainThread(errorJSON);

		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			super.processSuccessOnMainThread(json);
			if (!m_destroyed) {
				try {
					JSONObject data = json.getJSONObject("data");
					// The reply replaces the shared GiftInfo state before the recipient is read
					// back from it.
					GiftInfo.getSharedInstance().setGiftInfo(data);
					
					String userName = GiftInfo.getSharedInstance().getRecipientUserName();
					int giftingAmount = GiftInfo.getSharedInstance().getGiftingAmount();
					// still nobody to gift, as onCreate tests: close instead of showing the popup
					if (userName == null || userName.length() <= 0 || giftingAmount <= 0) {
						finish();
						return;
					}
					TextView userNameTextView = (TextView)findViewById(R.id.send_gift_recipient);
					TextView coinCountTextView = (TextView)findViewById(R.id.send_gift_amount);
					
					userNameTextView.setText(Html.fromHtml(getString(R.string.send_free_gift, userName)));
					coinCountTextView.setText(getResources().getQuantityString(R.plurals.coin_count, giftingAmount, giftingAmount));
					findViewById(R.id.send_gift_popup_root_view).setVisibility(View.VISIBLE);
					
					Display display = getWindowManager().getDefaultDisplay();
					int width = display.getWidth();
					
					ImageView iv = (ImageView) findViewById(R.id.send_gift_carot);
					if (width >= 600) {
						((RelativeLayout) iv.getParent()).removeView(iv);
					} else {
						double margin = width * .125 / getResources().getDisplayMetrics().density + 20;
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
						
						params.leftMargin = (int) (margin * getResources().getDisplayMetrics().density);
						iv.setLayoutParams(params);
					}
					findViewById(R.id.gifts_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gift_down));
					
					updateGiftBubble();
					updateFacebookConnectButton();
				} catch (JSONException e) {
					LLLog.e(TAG, e);
					finish();
				}
			}
		}
	}
	
	/**
	 * The recipient ID is read from GiftInfo when the task is built, so it matches the popup's
	 * contents. The generic progress dialog is turned off because the layout spinner already shows
	 * progress.
	 */
	private class SendGiftTask extends LBApiTask {
		public SendGiftTask() {
			super(SendGiftActivity.this, "user/gifts/send");
			
			m_apiRequest.setParameter("recipient_ll_user_id", GiftInfo.getSharedInstance().getRecipientUserID());
			
			m_showProgressDialog = false;
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				
				try {
					JSONObject data = json.getJSONObject("data");
					String dataType = json.optString("data_type");
					// Only a "gift_data" reply counts as a sent gift. It increments the stored
					// sent-gift counter when the "sessionm" dashboard flag is 1, and it marks the
					// result OK for the caller.
					if (dataType.equals("gift_data")) {
						
						if (Dashboard.getSharedInstance().getInt("sessionm", 0) == 1) {
							
							int sentGiftsCounter = UserInfo.getSharedInstance().getNumberofSentGifts();
							
							sentGiftsCounter++;
							
							UserInfo.getSharedInstance().setNumberofSentGifts(sentGiftsCounter);
							
						}
						setResult(Activity.RESULT_OK);
					}
					
					// GiftInfo takes the returned data whatever its type; a reply without "data"
					// throws before this line and is only logged.
					GiftInfo.getSharedInstance().setGiftInfo(data);
				} catch (JSONException e) {
					LLLog.e(TAG, e);
					// ignore this
				}
			}
			
			// Runs even after the activity is destroyed or a parse error occurs, so the popup
			// closes once the send request finishes.
			finish();
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				
			}
			
			// Errors also close the popup; the base error handler runs only while the activity is
			// alive.
			finish();
		}
	}
}
