/*
 * Shows a popup that lists currency packs read from a JSON table in the default shared
 * preferences, and starts an Amazon Appstore purchase when a pack is tapped. onCreate builds the
 * screen through updatePaymentScreen. onStart registers an AmazonPurchaseObserver that is given
 * this activity as its AmazonEvent, and asks PurchasingManager for the user id. The AmazonEvent
 * callbacks show and hide a spinner, report a successful purchase to Fiksu, and clear the
 * isLoading flag that blocks repeated purchase and cancel taps. The remaining buttons close the
 * popup and open gift, invite, Facebook or offer-wall screens.
 */
package com.obdenia.luckybingo.market;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aarki.AarkiOfferActivity;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.InviteContactsActivity;
import com.obdenia.account.InviteFriendsActivity;
import com.obdenia.luckybingo.FacebookIncentiveActivity;
import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.gift.GiftInboxActivity;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.luckybingo.gift.SendGiftActivity;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LBAmazonAccountPopup extends LuckyActivity implements AmazonEvent{
	private static final String TAG = "LBAmazonAccountPopup";
	/**
	 * Request codes passed to startActivityForResult; of these, onActivityResult reacts only to
	 * FORCE_UPGRADE_POPUP_ID.
	 */
	private static final int FORCE_UPGRADE_POPUP_ID = 87926;
	private static final int GIFT_INBOX_ACTIVITY_ID = 87937;
	private static final int FACEBOOK_INCENTIVE_ACTIVITY = 87938;
	private static final int INVITE_FACEBOOK_FRIENDS_ACTIVITY = 87939;
	private static final int STARTUP_SEND_GIFT_ACTIVITY_ID = 87934;

	private SharedPreferences userInfo;
	/**
	 * onDestroy cancels each task in this list with interruption, then drops the list.
	 */
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	private ArrayList<View> animatedViewList;
	/**
	 * Maps each Amazon purchase request id to the product id (SKU) it was opened for, filled by
	 * storeRequestId.
	 */
	public Map<String, String> requestIds;
	/**
	 * Set by the cancel and purchase handlers so a second tap is ignored; only onPostExecuteEvent
	 * sets it back to false.
	 */
	private boolean isLoading;

	//Amazon
	AmazonPurchaseObserver amazon_purchaseObserver;
	private String currentUser;
	Animation valueIncreaseAnimation, valueDecreaseAnimation;
	/**
	 * Static, so the value outlives this activity; it keeps the last matched price if a later
	 * purchase finds no matching table row.
	 */
	private static double m_itemPrice = 0; //used for Fiksu uploadPurchaseEvent

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		handlerList = new ArrayList<AsyncTask<String, Integer, String>>();
		animatedViewList = new ArrayList<View>();

		requestIds = new HashMap<String, String>();
		isLoading = false;

		// May call finish() when the intent type is unknown or the currency table is empty.
		updatePaymentScreen();
		KontagentHelper.popup(TAG, "shown");
	}

	@Override protected void onStart()
	{
		super.onStart();
		// A fresh observer is created and registered on every onStart, bound to this activity.
		amazon_purchaseObserver = new AmazonPurchaseObserver(this); 
		PurchasingManager.registerObserver(amazon_purchaseObserver);
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	protected void onDestroy() {
		LLLog.d(TAG, "onDestroy");
		// Fields are released in order: pending tasks are cancelled and animations cleared before
		// the references are nulled.
		userInfo = null;
		if(handlerList != null){
			for(int i=0; i<handlerList.size(); i++){
				if(handlerList.get(i) != null){
					handlerList.get(i).cancel(true);					
				}
			}
			handlerList.clear();
			handlerList = null;
		}
		if(animatedViewList != null){
			for(int i=0; i<animatedViewList.size(); i++){
				animatedViewList.get(i).clearAnimation();
			}
			animatedViewList.clear();
			animatedViewList = null;
		}

		if(amazon_purchaseObserver != null){
			amazon_purchaseObserver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void toast(String msg){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));
		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(msg);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LLLog.d(TAG, "onActivityResult: requestCode: "+requestCode + " resultCode: " + resultCode);

		// On RESULT_OK, opens the market link followed by the stored "upgrade_package", or this
		// app's own package name when none is stored; any other result closes the popup.
		if(requestCode == FORCE_UPGRADE_POPUP_ID){
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(Consts.getMarketLink()+userInfo.getString("upgrade_package", getPackageName()))));
			} else {
				finish();
			}
		}
	}

	/**
	 * Any touch that reaches the activity itself, meaning one not consumed by a child view, closes
	 * the popup.
	 */
	public boolean onTouchEvent(MotionEvent event){
		finish();
		return super.onTouchEvent(event);
	}



	public void updatePaymentScreen(){
		LLLog.d(TAG, "updatePaymentScreen");


		// On the first call from onCreate no layout is set yet, so this is null; on a rebuild the
		// old view tree's drawables are unbound before the new layout replaces it.
		View rootView = findViewById(R.id.payment_root_view);
		if(rootView != null){
			unbindDrawables(rootView);
			System.gc();
		}
		boolean currency_sale = false;
		try {
			// The sale image is used only when the "currency_sale" extra is present and true.
			if(getIntent().hasExtra("currency_sale") && getIntent().getExtras().getBoolean("currency_sale")){
				currency_sale = true;
			}
			else{
				currency_sale = false;
			}

			// "carot" selects the layout with a caret, gift counter and Facebook buttons,
			// "no_carot" a plain layout, and any other value closes the popup.
			String type = getIntent().getStringExtra("type");
			if(type.equals("carot")){
				setContentView(R.layout.account_view);
				findViewById(R.id.buy_coins_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_buy_coins_down));

				final Display display = getWindowManager().getDefaultDisplay();
				final int screenWidth = display.getWidth();
				ImageView iv = (ImageView) findViewById(R.id.account_view_carot);
				// Screens 600 px wide or wider drop the caret. Narrower ones place it
				// proportionally. For example, 480 px at density 1.5 is 320 dp: 320 * 6/768 + 12 =
				// 14.5, so the margin is 21 px.
				if(screenWidth >= 600){
					((RelativeLayout)iv.getParent()).removeView(iv);
				}
				else{
					final double x = (double)screenWidth / getResources().getDisplayMetrics().density * (6.0/768.0) + 12.0;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
					params.leftMargin = (int)(x * getResources().getDisplayMetrics().density);
					iv.setLayoutParams(params);
				}

				updateGiftBubble();
				updateFacebookConnectButton();
			}
			else if(type.equals("no_carot")){
				setContentView(R.layout.account_view_no_carot);
			}
			else{
				finish();
				return;
			}

			// A missing preference defaults to "[]", which reaches the empty branch below and
			// closes the popup.
			final JSONArray jsonCurrencyTable = new JSONArray(userInfo.getString("currency_cost_table", "[]"));
			if(jsonCurrencyTable != null && jsonCurrencyTable.length() > 0){
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final double screenDensityScalingFactor = getResources().getDisplayMetrics().density;

				final LinearLayout currencyTable = (LinearLayout)findViewById(R.id.account_view_currency_cost_linear_layout);
				// Each row needs "product_id", an integer "value", "item_description" and "price";
				// a missing key throws JSONException, which stops the loop and keeps the rows
				// already added.
				for(int i=0; i<jsonCurrencyTable.length(); i++){
					RelativeLayout currencyTableItem = (RelativeLayout)inflater.inflate(R.layout.account_item_view, currencyTable, false);
					GradientDrawable g = (GradientDrawable)currencyTableItem.getBackground().getCurrent();
					// The 0.75 dp stroke is rounded to whole pixels, e.g. density 2.0 gives 1.5,
					// which rounds to 2 px.
					g.setStroke((int) Math.round(0.75 * screenDensityScalingFactor), getResources().getColor(R.color.grey_crossbar));

					final String product_id = jsonCurrencyTable.getJSONObject(i).getString("product_id");
					// marketButtonClickHandler reads the product id back from the tag of the
					// clicked view.
					currencyTableItem.setTag(product_id);

					// Only product ids containing "coins" get an image here; other rows keep the
					// layout's default.
					if(product_id.contains("coins")){
						if (currency_sale) {
							// show currency sale version of image
							((ImageView)currencyTableItem.findViewById(R.id.account_item_image)).setImageDrawable(getResources().getDrawable(R.drawable.coins_with_sale));
						}
						else {
							// show regular version of image
							((ImageView)currencyTableItem.findViewById(R.id.account_item_image)).setImageDrawable(getResources().getDrawable(R.drawable.coins));
						}
					}

					((TextView)currencyTableItem.findViewById(R.id.account_item_name)).setText(Integer.toString(jsonCurrencyTable.getJSONObject(i).getInt("value")));
					((TextView)currencyTableItem.findViewById(R.id.account_item_description)).setText(jsonCurrencyTable.getJSONObject(i).getString("item_description"));
					((TextView)currencyTableItem.findViewById(R.id.account_item_cost)).setText(jsonCurrencyTable.getJSONObject(i).getString("price"));
					currencyTable.addView(currencyTableItem);
				}
			}
			else{
				LLLog.d(TAG, "account or currency table are empty");
				// Runs after setContentView, so the popup closes instead of showing an empty list.
				finish();
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}

	//Amazon
	String getCurrentUser() {
		return currentUser;
	}
	/**
	 * Package-private; nothing in this class calls it.
	 */
	void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	private void storeRequestId(String requestId, String sku)
	{
		requestIds.put(requestId, sku);
	}

	private void updateGiftBubble() {
		Display display = getWindowManager().getDefaultDisplay();
		// The margin is one eighth of the screen width in dp plus 50 dp, e.g. 480 px at density
		// 1.5 is 320 dp, so 40 + 50 = 90 dp, or 135 px.
		double percentage = 1.0/8.0;

		// scale margin with screen width
		final double x = (double)display.getWidth() / getResources().getDisplayMetrics().density * percentage + 50.0;
		TextView iv = (TextView)findViewById(R.id.gift_inbox_counter);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		params.leftMargin = (int)(x * getResources().getDisplayMetrics().density);
		iv.setLayoutParams(params);

		final int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
		// With zero uncollected gifts the counter is hidden rather than showing 0.
		if(numGifts > 0){
			((TextView)findViewById(R.id.gift_inbox_counter)).setText(Integer.toString(numGifts));
		}
		else{
			findViewById(R.id.gift_inbox_counter).setVisibility(View.GONE);
		}
	}

	private void updateFacebookConnectButton() {

		// A valid Facebook session shows the invite-friends button; otherwise the connect button
		// is shown instead.
		if(FacebookHelper.getSharedFacebook().isSessionValid()){
			findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.GONE);
			findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.VISIBLE);
			findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.GONE);
		}
	}

	public void cancelButtonClickHandler(View v){
		// Cancel sets isLoading and finishes, so later taps during closing are ignored.
		if(isLoading == false){
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.popup(TAG, "cancel");
			finish();
		}
	}

	public void marketButtonClickHandler(View v){
		if(isLoading == false){
			isLoading = true;
			final String product_id = (String) v.getTag();

			// The returned request id is stored with the SKU so that a later purchase response can
			// be matched to the product it was opened for.
			String requestId = PurchasingManager.initiatePurchaseRequest(product_id);
			// The RequestId that is returned can be used to correlate purchase responses
			// to purchase requests that are sent to Amazon Appstore.
			storeRequestId(requestId, product_id);

			try {
				final JSONArray jsonCurrencyTable = new JSONArray(userInfo.getString("currency_cost_table", "[]"));
				int len = jsonCurrencyTable.length();
				// Takes "price_int_do_not_use" from the first row whose product id matches; this
				// is the amount later sent to Fiksu.
				for(int i=0; i<len; i++){ 
					if( jsonCurrencyTable.getJSONObject(i).getString("product_id").equals(product_id)){
						// found item whose price we need
						m_itemPrice=jsonCurrencyTable.getJSONObject(i).getDouble("price_int_do_not_use");
						break;
					}
				}
			}
			catch(JSONException e) {
				LLLog.e(TAG, e);
			}
			KontagentHelper.buyButton(product_id);
			playButtonClickSound();
		}

	}

	public void buyCoinsClickHandler(View v)
	{
		playButtonClickSound();
		KontagentHelper.button(TAG, "buy_coins");
		finish();
	}

	public void freeGiftsClickHandler(View v)
	{
		// finish() only marks the popup to close; the code below still runs and opens the next
		// screen.
		finish();
		playButtonClickSound();
		KontagentHelper.button(TAG, "free_gifts");
		final int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
		// Uncollected gifts open the inbox first; otherwise the send-gift screen opens if sending
		// is allowed, and if neither applies a toast explains why.
		if(numGifts > 0){
			Intent intent = new Intent(this, GiftInboxActivity.class);
			startActivityForResult(intent, GIFT_INBOX_ACTIVITY_ID);
		}
		else if(GiftInfo.getSharedInstance().canSend()){
			Intent intent = new Intent(this, SendGiftActivity.class);
			startActivityForResult(intent, STARTUP_SEND_GIFT_ACTIVITY_ID);
		}
		else{
			toast(getString(R.string.cant_gift));
		}
	}

	public void inviteContactsButtonClickHandler(View v)
	{
		finish();
		playButtonClickSound();
		KontagentHelper.button(TAG, "invite_contacts");
		Intent intent = new Intent(this, InviteContactsActivity.class);
		startActivity(intent);
	}

	public void facebookButtonClickHandler(View v)
	{
		finish();
		playButtonClickSound();
		KontagentHelper.button(TAG, "facebook");

		if(FacebookHelper.getSharedFacebook().isSessionValid()){
			Intent intent = new Intent(this, InviteFriendsActivity.class);
			startActivityForResult(intent, INVITE_FACEBOOK_FRIENDS_ACTIVITY);
		}
		else{
			Intent intent = new Intent(this, FacebookIncentiveActivity.class);
			startActivityForResult(intent, FACEBOOK_INCENTIVE_ACTIVITY);
		}
	}

	public void freeCoinsClickHandler(View v)
	{
		finish();

		// Aarki is used when its flag equals 1, Tapjoy when its publisher flag is nonzero; with
		// neither set, the tap only closes the popup.
		if( Dashboard.getSharedInstance().getInt("aarki", 0) == 1 )
			showAarki();
		else if( Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) != 0 )
			showTapjoy();

		playButtonClickSound();
		KontagentHelper.button(TAG, "free_coins");
	}

	private void showAarki()
	{
		AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
	}

	private void showTapjoy()
	{
		try {
			// The numeric user id is turned into a string by concatenation before it is passed to
			// Tapjoy.
			TapjoyConnect.getTapjoyConnectInstance().setUserID("" + UserInfo.getSharedInstance().getUserId());
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		} catch(Exception e)
		{
			LLLog.e(TAG, e);
		}
	}

	public void onProgressUpdateEvent(){
		LLLog.d(TAG, "onProgressUpdateEvent");
		//Display spinner
		findViewById(R.id.account_popup_spinner).setVisibility(View.VISIBLE);
	}

	public void onPostExecuteEvent(boolean purchaseSucceeded){
		LLLog.d(TAG, "onPostExecuteEvent");
		//Hide spinner
		findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);

		// Only a successful purchase is reported, using the price saved by
		// marketButtonClickHandler, always in USD.
		if(purchaseSucceeded){
			// At this point, upload the purchase event to Fiksu
			FiksuTrackingManager.uploadPurchaseEvent(this,
					"",
					m_itemPrice,
					"USD");
		}
		else{
			toast("We're sorry, we were unable to make your purchase at this time. Please try again later.");
		}
		// Cleared on both success and failure so another pack can be bought.
		isLoading = false;
	}

}
