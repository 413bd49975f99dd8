/*
 * Shows the prize result of a scratch ticket and lets the player buy another play through in-app
 * billing. It draws the winning pay-table pattern from JSON kept in shared preferences. The
 * purchase runs as a chain: a server nonce is fetched, the billing flow is launched with it, the
 * result is verified on the server, the purchase is consumed, and only then is an extra play
 * requested and the scratch ticket screen reopened. m_nonce and isLoading are shared across these
 * asynchronous callbacks, and isLoading blocks further taps until a step ends or fails. The
 * daily_bonus_play_again extra picks which layout and which stored card are used.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.InviteFriendsActivity;
import com.obdenia.luckybingo.market.IabHelper;
import com.obdenia.luckybingo.market.IabResult;
import com.obdenia.luckybingo.market.Inventory;
import com.obdenia.luckybingo.market.Purchase;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBScratchTicketPrizePopup extends LuckyActivity {
	private static final String  TAG = "LBScratchTicketPrizePopup";
	/**
	 * Event tag sent with every analytics call from this popup; it is distinct from TAG, which
	 * labels log lines and remote log entries.
	 */
	private static final String KONTAGENT_TAG = "DailyBonusPrizePopup";
	/**
	 * Request codes for child activities. onActivityResult switches on the first three, so each
	 * value must stay distinct from the others and from PURCHASE_ACTIVITY.
	 */
	private static final int PAY_TABLE_ACTIVITY_ID = 87924;
	private static final int FACEBOOK_INCENTIVE_ACTIVITY = 87925;
	private static final int INVITE_FACEBOOK_FRIENDS_ACTIVITY = 87926;
	// (arbitrary) request code for the purchase flow
	private static final int PURCHASE_ACTIVITY = 87927;
	private SharedPreferences userInfo;
	/**
	 * Set once from the launching intent in onCreate; getRootViewId, the layout choice and the
	 * pay-table intent all read it.
	 */
	private boolean dailyBonusPlayAgain;
	/**
	 * Click guard: every click handler returns early while it is true. It is cleared when a child
	 * activity returns, when a server step fails, or when RemoveNonce completes.
	 */
	private boolean isLoading;
	private IabHelper m_helper;
	/**
	 * Server nonce for the purchase in progress. GetNonce sets it and VerifyPurchase sets it
	 * again; RemoveNonce reads it when built and is started only while it is non-null.
	 */
	private String m_nonce = null;
	/**
	 * Set when billing setup fails; playAgainClickHandler then refuses to start a purchase.
	 */
	private boolean m_errorOccured = false;

	// Static String for Products
	private static final String PENNY_SKU = "lucky_charm_penny_man";
	/**
	 * The inventory listener treats purchases of these four SKUs as already owned and does not
	 * send them for verification.
	 */
	private static final String RABBITS_FOOT_SKU = "lucky_charm_foot_man";
	private static final String CLOVER_SKU = "lucky_charm_clover_man";
	private static final String HORSE_SHOE_SKU = "lucky_charm_horseshoe_man";
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs only after setup succeeds; a failed query is not retried here.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LLLog.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			List<Purchase> purchases = inventory.getAllPurchases();
			for(Purchase purchase : purchases){
				LLLog.d(TAG, "purchase sku = " + purchase.getSku());
				// Any owned SKU other than the four charm SKUs goes through VerifyPurchase, which
				// on success consumes it and then requests the extra play.
				if(!purchase.getSku().equals(CLOVER_SKU) && !purchase.getSku().equals(PENNY_SKU)
						&& !purchase.getSku().equals(RABBITS_FOOT_SKU) && !purchase.getSku().equals(HORSE_SHOE_SKU)){
					LLLog.d(TAG, "need to process this purchase -- " + purchase.toString());
					String signature = purchase.getSignature();
					new VerifyPurchase(purchase, signature).execute();
				}
				else{
					LLLog.d(TAG, "we already own = " + purchase.getSku() + "! No reason to verify");
				}
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase, String dataSignature) {
			LLLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + " dataSignature: " + dataSignature);

			// A failed flow releases the reserved nonce on the server; if no nonce is held there
			// is nothing to release.
			if(result.isFailure() && m_nonce != null){
				new RemoveNonce().execute();
			}
			else if(result.isSuccess()){
				double cardPrice;
				
				try{
					// The price reported with the purchase event comes from the configured price
					// string. Any parse error, for example a null or non-numeric value, falls back
					// to 0.99.
					cardPrice = Double.parseDouble(UserInfo.getSharedInstance().getDailyBonusPurchasePrice());
				}
				catch(Exception e){
					LLLog.e(TAG, e);
					cardPrice = .99;
				}
				
				FiksuTrackingManager.uploadPurchaseEvent(LBScratchTicketPrizePopup.this, "", cardPrice, "USD");
				// The signature from the purchase result is sent to the server along with the
				// purchase JSON.
				new VerifyPurchase(purchase, dataSignature).execute();
			}

		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LLLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Only a successful consume asks the server for the extra play. In either case the
			// nonce is released below if one is held.
			if (result.isSuccess()) {
				new DailyBonusPlayAgain().execute();
			} else {
				toast("We had a problem connecting to the Google Play Store. Please try again later");
			}
			
			if(m_nonce != null){
				new RemoveNonce().execute();
			}
		}
	};
	
	/**
	 * Reads the mode flag before building the screen, because both the layout and getRootViewId
	 * depend on it. Then starts billing setup asynchronously; inventory is queried only if setup
	 * succeeds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LLLog.d(TAG, "onCreate");
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		dailyBonusPlayAgain = getIntent().getBooleanExtra("daily_bonus_play_again", false);
		isLoading = false;
		
		if(dailyBonusPlayAgain){
			updateExtraDailyBonusScreen();
		}
		else{
			updateScratchTicketScreen();
		}

		String base64EncodedPublicKey = Consts.getBase64PublicKey();

		// Create the helper, passing it our context and the public key to verify signatures with
		m_helper = new IabHelper(this, base64EncodedPublicKey);

		// Debug logging stays off in production.
		m_helper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Records the failure so that play-again taps show a toast instead of starting
					// a purchase, and sends the result text to the remote log.
					m_errorOccured = true;
					new RemoteLogError(result.toString()).execute();
				}
				else{
					// Picks up purchases left unconsumed from earlier sessions; see
					// mGotInventoryListener.
					m_helper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
		
		KontagentHelper.popup(KONTAGENT_TAG, "shown");
	}

	@Override
	protected void onResume(){
		LLLog.d(TAG, "onResume");
		super.onResume();
		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
	}	
	
	@Override
	protected void onDestroy(){
		LLLog.d(TAG, "onDestroy");
		userInfo = null;
		super.onDestroy();
	}
	
	@Override
	protected int getRootViewId() {
		// Returns the root view id of whichever layout onCreate chose through dailyBonusPlayAgain.
		return dailyBonusPlayAgain ? R.id.scratch_ticket_special_prize_popup_root_view : R.id.scratch_ticket_prize_popup_root_view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Billing results go to the helper first, and only requests it does not claim reach the
	 * switch. Every child activity here clears isLoading on return. The two Facebook ones also
	 * refresh the button, since the session may have changed while they were open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
		// Pass on the activity result to the helper for handling
		if (!m_helper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (results not related to in-app billing)

			super.onActivityResult(requestCode, resultCode, data);
			
			switch(requestCode){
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
			}
		}
		else {
			LLLog.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	
	/**
	 * Shows the invite button when the Facebook session is valid and the connect button otherwise,
	 * and swaps the caption to match. The hidden button is INVISIBLE, so it keeps its layout
	 * space.
	 */
	private void updateFacebookButton(){
		if(FacebookHelper.getSharedFacebook().isSessionValid()){
			((TextView)findViewById(R.id.scratch_ticket_fb_text)).setText(R.string.scratch_card_friends_invite_text);
			findViewById(R.id.scratch_ticket_connect_with_facebook_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.scratch_ticket_invite_facebook_friends_button).setVisibility(View.VISIBLE);
		}
		else{
			((TextView)findViewById(R.id.scratch_ticket_fb_text)).setText(R.string.scratch_card_friends_connect_text);
			findViewById(R.id.scratch_ticket_connect_with_facebook_button).setVisibility(View.VISIBLE);
			findViewById(R.id.scratch_ticket_invite_facebook_friends_button).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A purchase starts by reserving a nonce on the server; GetNonce launches the billing flow
	 * once the nonce arrives.
	 */
	private void makeAndroidMarketPurchase(String product_id) {
		LLLog.d(TAG, "Product_ID: " + product_id);
		new GetNonce(product_id).execute();
	}
	
	private void updateScratchTicketScreen(){
		LLLog.d(TAG, "updateScratchTicketScreen");
		
		View rootView = findViewById(R.id.scratch_ticket_prize_popup_root_view);
		
		if(rootView != null) {
			// Drawables of any previous layout are released before setContentView replaces it. On
			// the first call from onCreate there is no root yet, so this step is skipped.
			unbindDrawables(rootView);
			System.gc();
		}
		
		try {
			// A missing key yields "{}", which has no card_cells and so closes the popup below.
			// The JSON is parsed before setContentView, so a parse exception is thrown before the
			// layout is set.
			JSONObject scratchTicket = new JSONObject(userInfo.getString("scratch_ticket_info", "{}"));
			setContentView(R.layout.scratch_ticket_prize_popup_view);

			if(scratchTicket != null && scratchTicket.has("card_cells")){
				JSONArray payTable = scratchTicket.getJSONArray("pay_table");
				JSONObject friendsInfo = scratchTicket.getJSONObject("friends_info");
				// Friend bonus line: the per-friend bonus times the friend count. For example, 100
				// and num_users 3 show 100, x 3 and 300.
				int bonusForFriends = friendsInfo.getInt("bonus_for_friends");
				int numUsers = friendsInfo.getInt("num_users");
				
				((TextView) findViewById(R.id.scratch_ticket_pay_table_item_prize_per_friends)).setText(Integer.toString(bonusForFriends));
				((TextView) findViewById(R.id.scratch_ticket_pay_table_item_prize_num_friends)).setText("x " + numUsers);
				((TextView) findViewById(R.id.scratch_ticket_pay_table_item_prize_friends_total)).setText(Integer.toString(bonusForFriends * numUsers));
				
				// The pay-table entry whose coins_prize equals the ticket's prize is the one
				// shown. For example, a ticket of 500 with a friend bonus of 300 shows a base of
				// 500 and a total of 800. Every matching entry is drawn, so equal prizes overwrite
				// the texts and add their daubs together.
				for(int i = 0; i < payTable.length(); ++i){
					if(payTable.getJSONObject(i).getInt("coins_prize") == scratchTicket.getInt("coins_prize")){
						((TextView) findViewById(R.id.scratch_ticket_pay_table_item_base_prize)).setText(Integer.toString(payTable.getJSONObject(i).getInt("coins_prize")));
						((TextView) findViewById(R.id.scratch_ticket_pay_table_item_total_prize)).setText(Integer.toString(payTable.getJSONObject(i).getInt("coins_prize") + (bonusForFriends * numUsers)));
						
						FrameLayout canvas = (FrameLayout) findViewById(R.id.scratch_ticket_pay_table_item_pattern);
						
						// Cells are keyed "1" to "25" in the entry, one per card square. A value
						// of 1 puts a red daub on the image view whose tag is the text_tag string
						// followed by the cell number.
						for(int j = 1; j < 26; ++j){
							if(payTable.getJSONObject(i).getInt(Integer.toString(j)) == 1){
								ImageView imageView = (ImageView) canvas.findViewWithTag(getString(R.string.text_tag) + j);
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.daub_red));
							}
						}
					}
				}
			}
			else {
				// Without card data there is nothing to show, so the popup closes.
				finish();
			}
		} 
		catch (JSONException e) {
			LLLog.e(TAG, e);
		}
		
		// Sets the Facebook button state whether or not the card was drawn.
		updateFacebookButton();
	}
	
	/**
	 * Same steps as updateScratchTicketScreen, but for the play-again card read from
	 * extra_scratch_ticket_info and with no friend bonus: the total shown is the entry's
	 * coins_prize alone. Here the Facebook button is set only when card data exists.
	 */
	private void updateExtraDailyBonusScreen(){
		LLLog.d(TAG, "updateExtraDailyBonusScreen");
		
		View rootView = findViewById(R.id.scratch_ticket_special_prize_popup_root_view);
		
		if(rootView != null) {
			unbindDrawables(rootView);
			System.gc();
		}
		
		try {
			JSONObject scratchTicket = new JSONObject(userInfo.getString("extra_scratch_ticket_info", "{}"));
			setContentView(R.layout.scratch_ticket_special_prize_popup_view);

			if(scratchTicket != null && scratchTicket.has("card_cells")){
				JSONArray payTable = scratchTicket.getJSONArray("pay_table");
				
				for(int i = 0; i < payTable.length(); ++i){
					if(payTable.getJSONObject(i).getInt("coins_prize") == scratchTicket.getInt("coins_prize")){
						((TextView) findViewById(R.id.scratch_ticket_pay_table_item_total_prize)).setText(Integer.toString(payTable.getJSONObject(i).getInt("coins_prize")));
						
						FrameLayout canvas = (FrameLayout) findViewById(R.id.scratch_ticket_pay_table_item_pattern);
						
						for(int j = 1; j < 26; ++j){
							if(payTable.getJSONObject(i).getInt(Integer.toString(j)) == 1){
								ImageView imageView = (ImageView) canvas.findViewWithTag(getString(R.string.text_tag) + j);
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.daub_red));
							}
						}
					}
				}
				
				updateFacebookButton();
			}
			else {
				finish();
			}
		} 
		catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}

	/**
	 * Opens the pay table and passes the mode flag on with it; isLoading is cleared in
	 * onActivityResult when it returns.
	 */
	public void payTableClickHandler(View view) {
		if (isLoading) return;
		
		isLoading = true;
		playButtonClickSound();
		KontagentHelper.button(KONTAGENT_TAG, "pay_table");

		Intent payTableIntent = new Intent(this, LBScratchTicketPayTablePopup.class);
		
		if(dailyBonusPlayAgain){
			payTableIntent.putExtra("daily_bonus_play_again", true);
		}
		
		startActivityForResult(payTableIntent, PAY_TABLE_ACTIVITY_ID);
	}
	
	public void acceptButtonClickHandler(View view) {
		if (isLoading) return;
		
		isLoading = true;
		playButtonClickSound();
		KontagentHelper.popup(KONTAGENT_TAG, "accept");
		// Returns RESULT_OK to the caller and closes.
		setResult(RESULT_OK);
		finish();
	}
	
	

	public void playAgainClickHandler(View view) {
		if (isLoading) return;
		
		// Refused when billing setup failed or the helper is already running an asynchronous
		// operation. isLoading is still false at this point, so the player can tap again later.
		if (m_errorOccured || m_helper.getAsyncInProgress()) {
			toast("We had a problem connecting to the Google Play Store. Please try again later");
			return;
		}
		
		isLoading = true;
		playButtonClickSound();
		KontagentHelper.button(KONTAGENT_TAG, "play_again");
		// The SKU to buy comes from the shared user info, not from the four charm constants.
		String product_id = UserInfo.getSharedInstance().getDailyBonusPurchaseSku();
		makeAndroidMarketPurchase(product_id);
	}

	public void facebookButtonClickHandler(View view) {
		if (isLoading) return;
		
		isLoading = true;
		playButtonClickSound();
		KontagentHelper.button(KONTAGENT_TAG, "facebook");

		// Both Facebook handlers pass the type extra "no_carot" as it stands. When they return,
		// onActivityResult clears isLoading and refreshes the button.
		Intent facebookBonusIntent = new Intent(this, FacebookIncentiveActivity.class);
		facebookBonusIntent.putExtra("type", "no_carot");
		startActivityForResult(facebookBonusIntent, FACEBOOK_INCENTIVE_ACTIVITY);
	}

	public void inviteFacebookFriendsButtonClickHandler(View view) {
		if (isLoading) return;
		
		isLoading = true;
		playButtonClickSound();
		KontagentHelper.button(KONTAGENT_TAG, "invite_facebook_friends");

		Intent inviteFriendsIntent = new Intent(this, InviteFriendsActivity.class);
		inviteFriendsIntent.putExtra("type", "no_carot");
		startActivityForResult(inviteFriendsIntent, INVITE_FACEBOOK_FRIENDS_ACTIVITY);
	}
	
	/**
	 * Asks the server for the extra play once a consume succeeds.
	 */
	private class DailyBonusPlayAgain extends LBApiTask {

		public DailyBonusPlayAgain() {
			super(LBScratchTicketPrizePopup.this, "game/extrabonus/play");
			m_showProgressDialog = false;
			LLLog.d(TAG, "DailyBonusPlayAgain constructor");
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			LLLog.d(TAG, "DailyBonusPlayAgain:processSuccessfulJSON");	
			
			try {
				// Acts only on a reply typed extra_daily_bonus_card_data. It saves the card JSON
				// and the play-again flag, opens the scratch ticket screen in play-again mode with
				// CLEAR_TOP, and finishes this popup. Any other reply just clears isLoading.
				if(json.has("data_type") && json.getString("data_type").equals("extra_daily_bonus_card_data")){
					UserInfo.getSharedInstance().getSharedPrefsEditor().putString("extra_scratch_ticket_info", json.getJSONObject("data").toString());
					UserInfo.getSharedInstance().getSharedPrefsEditor().putBoolean("daily_bonus_play_again", true);
					UserInfo.getSharedInstance().commitEditor();
					Intent scratchTicketIntent = new Intent(LBScratchTicketPrizePopup.this, LBScratchTicketPopup.class);
					scratchTicketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					scratchTicketIntent.putExtra("daily_bonus_play_again", true);
					startActivity(scratchTicketIntent);
					finish();
				}
				else{
					isLoading = false;
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}		
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON){
			super.processErrorOnMainThread(errorJSON);
			
			isLoading = false;
		}
	}
	
	/**
	 * Sends a message to the remote log endpoint; here it reports billing setup failures.
	 */
	private class RemoteLogError extends LBApiTask {
		public RemoteLogError(String message) {
			super(LBScratchTicketPrizePopup.this, "write", Consts.getRemoteLogUrl(), Consts.getUtilsAccessKey());
			m_apiRequest.setParameter("log_tag", TAG);
			m_apiRequest.setParameter("log_msg", message);
			m_showProgressDialog = false;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Shows the spinner while the request runs; both completion paths hide it again unless
			// the activity has been destroyed.
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (m_destroyed) return;
			
			super.processSuccessOnMainThread(json);
			
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.GONE);
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON){
			if (m_destroyed) return;
			
			super.processErrorOnMainThread(errorJSON);
			
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Sends the purchase's original JSON and its signature to the transaction server. On success
	 * the server's nonce replaces m_nonce and the purchase is consumed, which leads to
	 * m_consumeFinishedListener.
	 */
	private class VerifyPurchase extends LBApiTask{
		Purchase m_purchase;
		
		public VerifyPurchase(Purchase purchase, String signature) {
			super(LBScratchTicketPrizePopup.this, "a_market/verify", Consts.getTransactionURL(), Consts.getUmAccessKey());
			m_purchase = purchase;
			m_apiRequest.setParameter("signedData", m_purchase.getOriginalJson());
			m_apiRequest.setParameter("signature", signature);
			m_showProgressDialog = false;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			// The spinner is touched only while the activity is still alive.
			if (!m_destroyed) {
				findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (m_destroyed) return;
			
			super.processSuccessOnMainThread(json);

			try {
				// The reply must carry data.nonce. Without it the purchase is not consumed and
				// only isLoading is cleared.
				m_nonce = json.getJSONObject("data").getString("nonce");
				m_helper.consumeAsync(m_purchase, m_consumeFinishedListener);
			} catch (JSONException e) {
				isLoading = false;
				LLLog.e(TAG, e);
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON){
			if (m_destroyed) return;
			
			super.processErrorOnMainThread(errorJSON);
			
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.GONE);
			isLoading = false;
		}
	}
	
	/**
	 * Releases m_nonce on the server. The value is captured when the task is built, so m_nonce
	 * must be set before construction. Completion on either path clears isLoading and ends the
	 * purchase chain.
	 */
	private class RemoveNonce extends LBApiTask{
		public RemoveNonce() {
			super(LBScratchTicketPrizePopup.this, "a_market/removenum", Consts.getTransactionURL(), Consts.getUmAccessKey());
			m_apiRequest.setParameter("nonce", m_nonce);
			m_showProgressDialog = false;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (m_destroyed) return;
			
			super.processSuccessOnMainThread(json);
			
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.GONE);
			
			isLoading = false;
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON){
			if (m_destroyed) return;
			
			super.processErrorOnMainThread(errorJSON);
			
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.GONE);
			isLoading = false;
		}
	}
	
	/**
	 * First step of a purchase: reserves a nonce for the given SKU.
	 */
	private class GetNonce extends LBApiTask{
		String m_sku;
		
		public GetNonce(String sku){
			super(LBScratchTicketPrizePopup.this, "a_market/getnum", Consts.getTransactionURL(), Consts.getUmAccessKey());
			m_sku = sku;
			m_showProgressDialog = false;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (m_destroyed) return;
			
			super.processSuccessOnMainThread(json);
			
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.GONE);
			
			try {
				// The nonce is stored and passed to launchPurchaseFlow as its extra data.
				// PURCHASE_ACTIVITY is the request code, so handleActivityResult in
				// onActivityResult can route the result to mPurchaseFinishedListener.
				m_nonce = json.getJSONObject("data").getString("nonce");
				m_helper.launchPurchaseFlow(LBScratchTicketPrizePopup.this, m_sku, PURCHASE_ACTIVITY,
						mPurchaseFinishedListener, m_nonce);
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON){
			if (m_destroyed) return;
			
			super.processErrorOnMainThread(errorJSON);
			
			findViewById(R.id.scratch_ticket_game_spinner).setVisibility(View.GONE);
			isLoading = false;
		}
	}
}
