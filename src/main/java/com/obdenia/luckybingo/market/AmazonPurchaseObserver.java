/*
 * Receives Amazon in-app purchasing callbacks and turns them into stored account updates for the
 * current user. When the SDK becomes available, it requests the Amazon user ID, which
 * GetUserIdAsyncTask saves. PurchaseAsyncTask handles each purchase response off the main thread.
 * A successful purchase is verified with the game backend, and the account info it returns is
 * written to shared preferences. The outcome goes back on the main thread to the AmazonEvent given
 * at construction. Verification sends whatever user ID has been saved by then.
 */
package com.obdenia.luckybingo.market;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.obdenia.luckybingo.LBLuckyCharmsPopupAmazon;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.luckybingo.utils.ObdeNiaBackendHandler;
import com.obdenia.util.LLLog;
import com.obdenia.util.UserInfo;

import org.json.JSONObject;

public class AmazonPurchaseObserver extends BasePurchasingObserver {

	private static final String TAG = "LBAmazon-IAP";
	private String m_amazonUserId;
	
	/**
	 * Lucky-charm products; a verified purchase of one of these sets a boolean preference keyed by
	 * its SKU.
	 */
	private static final String PENNY_SKU = "lucky_charm_penny_man";
	private static final String CLOVER_SKU = "lucky_charm_clover_man";
	private static final String RABBITS_FOOT_SKU = "lucky_charm_foot_man";
	private static final String HORSE_SHOE_SKU = "lucky_charm_horseshoe_man";
	
	/**
	 * Static, so every observer reports to the context of the most recently constructed one; the
	 * constructor's cast throws ClassCastException if that context does not implement AmazonEvent.
	 */
	private static AmazonEvent m_amazonEvent;
	
	public AmazonPurchaseObserver(Context context) {
		super(context);
		m_amazonEvent = (AmazonEvent)context;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		LLLog.d(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		LLLog.d(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		LLLog.d(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		LLLog.d(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		LLLog.d(TAG, "onPurchaseResponse recieved");

		LLLog.d(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		
		new PurchaseAsyncTask().execute(purchaseResponse);
	}
	
	
	/**
	 * Only a SUCCESSFUL status stores the ID; FAILED and any other status leave the previously
	 * saved value in place.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) {

			Boolean success = true;
			GetUserIdResponse getUserIdResponse = params[0];
			switch (getUserIdResponse.getUserIdRequestStatus()) {
			
			case SUCCESSFUL:
				m_amazonUserId = getUserIdResponse.getUserId();
				break;
				
			case FAILED:
			default:
				LLLog.d(TAG,"onGetUserIdResponse: Unable to get user ID.");
				success = false;
				break;
			}

			return success;
		}
	}
	
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		/**
		 * Runs on the main thread after publishProgress, letting the listener show progress before
		 * the blocking backend call.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			m_amazonEvent.onProgressUpdateEvent();
		}

		@Override
		protected Boolean doInBackground(PurchaseResponse... params) {
			
			Boolean success = true;
			PurchaseResponse purchaseResponse = params[0];

			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				publishProgress();

				Receipt receipt = purchaseResponse.getReceipt();
				ObdeNiaBackendHandler llBackend = new ObdeNiaBackendHandler();
				
				String purchaseToken = receipt.getPurchaseToken();
				String productId = receipt.getSku();
				// A random non-negative int sent along with the verify request.
				int salt = (int)(Math.random() * Integer.MAX_VALUE);
				
				try {
					String result = llBackend.sendToBackend(null, Consts.getTransactionURL(), Consts.getUmAccessKey(), new JSONObject()
							.put("ll_user_id", UserInfo.getSharedInstance().getSharedPrefs().getInt("ll_user_id", 0))
							.put("session_id", UserInfo.getSharedInstance().getSharedPrefs().getString("session_id", null))
							.put("amazon_user_id", m_amazonUserId)
							.put("purchase_token",purchaseToken)
							.put("product_id", productId)
							.put("salt", salt)
							.toString(), "amazon_market/verify");
					
					LLLog.d(TAG, "backend result: " + result);
					
					if (null != result) {
						JSONObject json = new JSONObject(result);
						
						// Only a "purchases" reply updates the account; any other data_type
						// reports failure.
						if (json.has("data_type") && json.getString("data_type").equals("purchases")) {
							int coins_delta = 0;
							JSONObject oldJsonAccount = new JSONObject(UserInfo.getSharedInstance().getSharedPrefs().getString("account_info", "{}"));
							JSONObject newJsonAccount = json.getJSONObject("account_info");
							// coins_delta records only the direction of change. Old 100 coins and
							// new 150 store 1, and 150 to 100 stores -1. Equal counts, or no saved
							// account_info (the "{}" default), store 0.
							if (null != oldJsonAccount && oldJsonAccount.length() > 0) {
								if (oldJsonAccount.getInt("coins") < newJsonAccount.getInt("coins")) {
									coins_delta = 1;
								} else if (oldJsonAccount.getInt("coins") > newJsonAccount.getInt("coins")) {
									coins_delta = -1;
								}
							}
							UserInfo.getSharedInstance().getSharedPrefsEditor().putInt("coins_delta", coins_delta);
							UserInfo.getSharedInstance().getSharedPrefsEditor().putString("account_info", newJsonAccount.toString());
							
							if (productId.equals(CLOVER_SKU) || productId.equals(PENNY_SKU) || productId.equals(RABBITS_FOOT_SKU) || productId.equals(HORSE_SHOE_SKU) ) {
								UserInfo.getSharedInstance().getSharedPrefsEditor().putBoolean(productId, true);
							}
							
							// A single commit writes the delta, the account info and any charm
							// flag together.
							UserInfo.getSharedInstance().commitEditor();
							
						} else {
							success = false;
						}
					}
				} catch (Exception e) {
					// Any exception from the backend call or from JSON parsing marks the purchase
					// failed.
					LLLog.e(TAG,e);
					success = false;
				}
				break;

			// The request ID is mapped back to the charm key that LBLuckyCharmsPopupAmazon holds
			// for it, and that flag is set without contacting the backend; this counts as success.
			case ALREADY_ENTITLED:
				String requestId = purchaseResponse.getRequestId();
				UserInfo.getSharedInstance().getSharedPrefsEditor().putBoolean(LBLuckyCharmsPopupAmazon.requestIds.get(requestId), true);
				UserInfo.getSharedInstance().commitEditor();
				break;

			case INVALID_SKU:
				LLLog.d(TAG,"Invalid Sku for request " + purchaseResponse.getRequestId());
				success = false;
				break;

			case FAILED:
				LLLog.d(TAG,"Failed purchase for request" + purchaseResponse.getRequestId());
				success = false;
				break;
			default:
				success = false;
				break;
			}
			return success;
		}
		/**
		 * Delivered on the main thread, so the listener can update its UI with the final outcome.
		 */
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);

			m_amazonEvent.onPostExecuteEvent(isSuccess);
		}
	}
	

}
