/*
 * Shows a popup where the player buys four lucky charms through in-app billing, then returns the
 * charms owned to the calling activity. On create, billing setup starts. If setup succeeds, an
 * inventory query sets the ownership flags, reads prices from a cost table cached in shared
 * preferences, and redraws the screen. A buy click records the price and asks the server for a
 * nonce, and only then launches the purchase flow with it. A finished purchase goes to the server
 * for verification; a good reply sets the flag, redraws the screen and releases the nonce. The
 * flags are shared state read by updateScreen and copied into the result intent on touch, back and
 * accept.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.market.IabHelper;
import com.obdenia.luckybingo.market.IabResult;
import com.obdenia.luckybingo.market.Inventory;
import com.obdenia.luckybingo.market.Purchase;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLuckyCharmsPopup extends LuckyActivity {
	
	private static final String TAG = "LBLuckyCharmsPopup";
	
	/**
	 * Ownership flags, filled by the inventory query and set again after a verified purchase; all
	 * five are returned to the caller as boolean extras.
	 */
	private boolean m_ownsClover = false;
	private boolean m_ownsPenny = false; 
	private boolean m_ownsRabbitFoot = false; 
	private boolean m_ownsHorseShoe = false;
	/**
	 * The troll is never bought directly: updateScreen sets this flag once the other four charms
	 * are owned.
	 */
	private boolean m_ownsTroll = false;
	
	/**
	 * Display prices such as "$2.99". The buy handlers drop the first character to get a number
	 * for purchase tracking.
	 */
	private String m_cloverPrice = "";
	private String m_pennyPrice = "";
	private String m_rabbitPrice = "";
	private String m_horsePrice = "";
	
	/**
	 * Product ids used both to look up owned purchases in the inventory and to pick which flag a
	 * verified purchase sets.
	 */
	private final static String CLOVER_SKU = "lucky_charm_clover_man";
	private final static String PENNY_SKU = "lucky_charm_penny_man";
	private final static String RABBITS_FOOT_SKU = "lucky_charm_foot_man";
	private final static String HORSE_SHOE_SKU = "lucky_charm_horseshoe_man";
	
	//---- Used for Fiksu tracking ----
	private double m_itemPrice = 0;
	//---------------------------------
	
	
	private final static int PURCHASE_ACTIVITY = 87989;
	
	// The helper object
    private IabHelper m_helper;

    // Nonce from server
    private String m_nonce = null;
    
    // true if we're having trouble setting up iab
    private boolean m_errorOccured = false;
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs only after setup succeeds. On failure it shows only a toast, so the flags stay
        // false and the price strings stay empty.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	LLLog.d(TAG, "Query inventory finished.");
            
	        if (result.isFailure()) {
	        	toast("We had a problem connecting to the Google Play Store. Please try again later");
	        } else {
	        	// Which charms do we own?
	        	Purchase cloverPurchase = inventory.getPurchase(CLOVER_SKU);
	        	// A charm counts as owned when the inventory holds any purchase for its SKU.
	        	m_ownsClover = (cloverPurchase != null);
	        	
	        	Purchase pennyPurchase = inventory.getPurchase(PENNY_SKU);
	        	m_ownsPenny = (pennyPurchase != null);
	        	
	        	Purchase rabbitPurchase = inventory.getPurchase(RABBITS_FOOT_SKU);
	        	m_ownsRabbitFoot = (rabbitPurchase != null);
	        	
	        	Purchase horsePurchase = inventory.getPurchase(HORSE_SHOE_SKU);
	        	m_ownsHorseShoe = (horsePurchase != null);
	        	
	            LLLog.d(TAG, "Query inventory m_ownsClover: " + m_ownsClover + ", penny: " + m_ownsPenny + ", rabbit: " + m_ownsRabbitFoot + ", horseshoe: " + m_ownsHorseShoe);
	            
	            try {
	            	// A missing preference yields "[]", whose getJSONObject(0) throws, so the
	            	// default prices below are used.
	            	JSONArray costTable = new JSONArray(UserInfo.getSharedInstance().getSharedPrefs().getString("lucky_charm_cost_table", "[]")); 
	            	
	            	// Prices are read in fixed order: clover, penny, rabbit, horseshoe
	            	m_cloverPrice = costTable.getJSONObject(0).getString("price");
	            	m_pennyPrice = costTable.getJSONObject(1).getString("price");
	            	m_rabbitPrice = costTable.getJSONObject(2).getString("price");
	            	m_horsePrice = costTable.getJSONObject(3).getString("price");
	            }
	            catch (JSONException e) {
	            	// Fall back to default prices
	            	m_cloverPrice = "$2.99";
	            	// Defaults replace all four prices together. For example, a table with three
	            	// entries fails at index 3, and the three prices already read are overwritten
	            	// too.
	            	m_pennyPrice = "$6.99";
	            	m_rabbitPrice = "$14.99";
	            	m_horsePrice = "$24.99";
	            	LLLog.e(TAG, e);
	            }
	            
	            // The query finishes asynchronously, so the activity may already be destroyed; the
	            // views are then left alone.
	            if (!m_destroyed) {
	            	updateScreen();
	            }
	            
	        }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure while a nonce is held asks the server to drop it; a failure with no nonce does
        // nothing. A success reports the price to the tracking manager and sends the signed
        // purchase for server verification, which is what finally sets the ownership flag.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase, String dataSignature) {
            LLLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + " dataSignature: " + dataSignature);

            if (result.isFailure() && m_nonce != null) {
                // remove the nonce
                new RemoveNonce().execute();
            }
            else if (result.isSuccess()) {
            	LLLog.d(TAG, "successful purchase about to upload fiksu. Fiksu price = " + m_itemPrice);
            	// m_itemPrice is the value set by the buy handler that started this flow, reported
            	// in USD with an empty item name.
            	FiksuTrackingManager.uploadPurchaseEvent(LBLuckyCharmsPopup.this, "", m_itemPrice, "USD");
            	new VerifyPurchase(purchase, dataSignature).execute();
            }
            
        }
    };
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lucky_charms_popup_view);
		
		String base64EncodedPublicKey = Consts.getBase64PublicKey();
		
	    // The helper is built here with the key from Consts; setup must finish before inventory
	    // queries or purchases.
	    m_helper = new IabHelper(this, base64EncodedPublicKey);
	    
	    m_helper.enableDebugLogging(false);

	    // Start the setup process
	    // If this process fails, purchases are refused later in the buy handlers.
	    m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    		public void onIabSetupFinished(IabResult result) {

    			// A failed setup sets m_errorOccured, so each buy handler shows a toast instead of
    			// starting a purchase. The result text is also sent to the remote log.
    			if (!result.isSuccess()) {
    				m_errorOccured = true;
    				new RemoteLogError(result.toString()).execute();
    			} else {
	    			// IAB is fully set up. Now, let's get an inventory of stuff we own.
			       m_helper.queryInventoryAsync(mGotInventoryListener);
    			}
    		}
    	});
	    
	    //---- Kontagent ----
	    KontagentHelper.popup(TAG, "shown");
	    //-------------------
	    
	}
	
	/**
	 * Each touch that reaches the activity stores the current flags as the result without
	 * finishing. When the popup ends, the caller gets whichever result was set last.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// Report owned charms to the calling activity
		Intent resultIntent = new Intent();
		resultIntent.putExtra("clover",m_ownsClover);
		resultIntent.putExtra("penny",m_ownsPenny);
		resultIntent.putExtra("rabbit_foot",m_ownsRabbitFoot);
		resultIntent.putExtra("horse_shoe",m_ownsHorseShoe);
		resultIntent.putExtra("troll",m_ownsTroll);
		setResult(RESULT_OK, resultIntent);
		
		return super.onTouchEvent(event);
	}
	
	@Override
	protected int getRootViewId() {
		return R.id.lucky_charms_popup_root_view;
	}
	
	/**
	 * Sets the same five extras as the accept button before the default back handling finishes the
	 * activity.
	 */
	public void onBackPressed() {
		
		//---- Kontagent ----
	    KontagentHelper.popup(TAG, "back");
	    //-------------------
		
		// Report owned charms to the calling activity
		Intent resultIntent = new Intent();
		resultIntent.putExtra("clover",m_ownsClover);
		resultIntent.putExtra("penny",m_ownsPenny);
		resultIntent.putExtra("rabbit_foot",m_ownsRabbitFoot);
		resultIntent.putExtra("horse_shoe",m_ownsHorseShoe);
		resultIntent.putExtra("troll",m_ownsTroll);
		setResult(RESULT_OK, resultIntent);
		super.onBackPressed();
	}

    // React to and forward Activity results to the IAB helper.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LLLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper consumes the result of its own purchase request; any other result goes to the
        // default handler.
        if (!m_helper.handleActivityResult(requestCode, resultCode, data)) {
        // not handled, so handle it ourselves (here's where you'd
        // perform any handling of activity results not related to in-app
        // billing...
        super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            LLLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
	
	/**
	 * First step of a purchase. Fetches a nonce from the transaction server for one SKU, then
	 * starts the purchase flow, passing the nonce as the flow's extra data.
	 */
	private class GetNonce extends LBApiTask {
		String m_sku;
		
		public GetNonce(String sku) {
			super(LBLuckyCharmsPopup.this, "a_market/getnum", Consts.getTransactionURL(), Consts.getUmAccessKey());
			m_sku = sku;
			// Each task uses the layout's shared spinner instead of a progress dialog: it shows
			// the spinner in onPreExecute and hides it on both success and error.
			m_showProgressDialog = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			// The reply comes after a network call, so views are touched only while the activity
			// is alive.
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);
				
				try {
					// Kept in the shared field so the purchase callback can ask the server to
					// remove it if the purchase fails.
					m_nonce = json.getJSONObject("data").getString("nonce");
					// now launch the purchase
					m_helper.launchPurchaseFlow(LBLuckyCharmsPopup.this, m_sku, PURCHASE_ACTIVITY, mPurchaseFinishedListener, m_nonce);
				}
				catch (JSONException e) {
					// A reply without data.nonce leaves the purchase unlaunched, with only a log
					// entry.
					LLLog.e(TAG, e);
				}
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);				
			}
		}
		
	}
	
	/**
	 * Asks the server to drop the stored nonce; it runs after a failed purchase and after a
	 * verified one.
	 */
	private class RemoveNonce extends LBApiTask {
		
		public RemoveNonce() {
			super(LBLuckyCharmsPopup.this, "a_market/removenum", Consts.getTransactionURL(), Consts.getUmAccessKey());
			
			// The nonce is read when the task is built, so m_nonce must already hold the value to
			// release.
			m_apiRequest.setParameter("nonce", m_nonce);
			m_showProgressDialog = false;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Sends the purchase's original JSON and its signature to the server; only a successful reply
	 * marks the charm as owned.
	 */
	private class VerifyPurchase extends LBApiTask {
		Purchase m_purchase;
		String m_sku;
		
		public VerifyPurchase(Purchase p, String signature) {
			super(LBLuckyCharmsPopup.this, "a_market/verify", Consts.getTransactionURL(), Consts.getUmAccessKey());
			
			m_purchase = p;
			// The SKU comes from the purchase itself, so the flag set later matches what was
			// actually bought.
			m_sku = m_purchase.getSku();

			LLLog.d(TAG, "VerifyPurchase constructor m_purchase = " + m_purchase.toString());
			LLLog.d(TAG, "VerifyPurchase constructor m_sku = " + m_sku.toString());
			
            m_apiRequest.setParameter("signedData", m_purchase.getOriginalJson());
            m_apiRequest.setParameter("signature", signature);
			m_showProgressDialog = false;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			LLLog.d(TAG, "VerifyPurchase processSuccessOnMainThread");
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);
				
				try {
					// The nonce in this reply replaces m_nonce, and RemoveNonce below then
					// releases that value.
					m_nonce = json.getJSONObject("data").getString("nonce");
					
					// An unknown SKU sets no flag, but the screen is still redrawn and the nonce
					// still released.
					if (m_sku.equals(CLOVER_SKU)) {
						m_ownsClover = true;
					} else if (m_sku.equals(PENNY_SKU)) {
						m_ownsPenny = true;
					} else if (m_sku.equals(RABBITS_FOOT_SKU)) {
						m_ownsRabbitFoot = true;
					} else if (m_sku.equals(HORSE_SHOE_SKU)) {
						m_ownsHorseShoe = true;
					}
					
					LLLog.d(TAG, "user just bought clover: " + m_ownsClover + ", penny: " + m_ownsPenny + ", rabbit: " + m_ownsRabbitFoot + ", horseshoe: " + m_ownsHorseShoe);
					
					// The troll event is reported when this purchase completes the set of four.
					if (m_ownsClover && m_ownsPenny && m_ownsRabbitFoot && m_ownsHorseShoe) {
						KontagentHelper.nowOwnsTroll();
					}
					
					if (!m_destroyed) {
						updateScreen();
					}
					
					// release the nonce on the server
					new RemoveNonce().execute();
				}
				catch (JSONException e) {
					LLLog.e(TAG, e);
				}
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);
			}
		}
		
	}
	

	/**
	 * Runs only if setup succeeded. "$2.99" becomes 2.99 once its first character is dropped, and
	 * that value is reported if the purchase succeeds.
	 */
	public void buyCloverClickHandler(View v) {
		if (!m_errorOccured) {
			m_itemPrice = Double.parseDouble(m_cloverPrice.substring(1));
			new GetNonce(CLOVER_SKU).execute();
			
			//---- Kontagent ----
		    KontagentHelper.buyButton(CLOVER_SKU);
		    //-------------------
		} else {
			toast("We had a problem connecting to the Google Play Store. Please try again later");
		}
	}
	
	/**
	 * Same flow as the clover handler, for the penny SKU and its price.
	 */
	public void buyPennyClickHandler(View v) {
		if (!m_errorOccured) {
			m_itemPrice = Double.parseDouble(m_pennyPrice.substring(1));
			new GetNonce(PENNY_SKU).execute();
			
			//---- Kontagent ----
		    KontagentHelper.buyButton(PENNY_SKU);
		    //-------------------
		} else {
			toast("We had a problem connecting to the Google Play Store. Please try again later");
		}

	}

	/**
	 * Same flow as the clover handler, for the rabbit's foot SKU and its price.
	 */
	public void buyRabbitClickHandler(View v) {
		if (!m_errorOccured) {
			m_itemPrice = Double.parseDouble(m_rabbitPrice.substring(1));
			new GetNonce(RABBITS_FOOT_SKU).execute();
			
			//---- Kontagent ----
		    KontagentHelper.buyButton(RABBITS_FOOT_SKU);
		    //-------------------
		} else {
			toast("We had a problem connecting to the Google Play Store. Please try again later");
		}

	}

	/**
	 * Same flow as the clover handler, for the horseshoe SKU and its price.
	 */
	public void buyHorseShoeClickHandler(View v) {
		if (!m_errorOccured) {
			m_itemPrice = Double.parseDouble(m_horsePrice.substring(1));
			new GetNonce(HORSE_SHOE_SKU).execute();
			
			//---- Kontagent ----
		    KontagentHelper.buyButton(HORSE_SHOE_SKU);
		    //-------------------
		} else {
			toast("We had a problem connecting to the Google Play Store. Please try again later");
		}
	}
	
	/**
	 * Plays the click sound, returns the five flags as the result and closes the popup.
	 */
	public void acceptButtonClickHandler(View v) {
		
		playButtonClickSound();
		
		//---- Kontagent ----
	    KontagentHelper.popup(TAG, "accept");
	    //-------------------
		
		// Report owned charms to the calling activity
		Intent resultIntent = new Intent();
		resultIntent.putExtra("clover",m_ownsClover);
		resultIntent.putExtra("penny",m_ownsPenny);
		resultIntent.putExtra("rabbit_foot",m_ownsRabbitFoot);
		resultIntent.putExtra("horse_shoe",m_ownsHorseShoe);
		resultIntent.putExtra("troll",m_ownsTroll);
		setResult(RESULT_OK, resultIntent);
		finish();
		
	}
	
	/**
	 * Redraws the charm tiles from the flags. Each owned charm adds 20 to the meter, greys its
	 * tile, hides its buy button and shows its collected text. An unowned charm shows its price on
	 * the button instead.
	 */
	private void updateScreen() {
		int luckyMeterValue = 0;
		if (m_ownsClover) {
			luckyMeterValue += 20;
			((RelativeLayout)findViewById(R.id.lucky_charm_clover_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_clover_buy_btn).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_clover_collected_text).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.lucky_charm_clover_buy_btn)).setText(m_cloverPrice);
		}
		
		if (m_ownsPenny) {
			luckyMeterValue += 20;
			((RelativeLayout)findViewById(R.id.lucky_charm_penny_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_penny_buy_btn).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_penny_collected_text).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.lucky_charm_penny_buy_btn)).setText(m_pennyPrice);
		}
		
		if (m_ownsRabbitFoot) {
			luckyMeterValue += 20;
			((RelativeLayout)findViewById(R.id.lucky_charm_rabbit_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_rabbit_buy_btn).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_rabbit_collected_text).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.lucky_charm_rabbit_buy_btn)).setText(m_rabbitPrice);
		}
		
		if (m_ownsHorseShoe) {
			luckyMeterValue += 20;
			((RelativeLayout)findViewById(R.id.lucky_charm_horse_shoe_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_horse_shoe_buy_btn).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_horse_shoe_collected_text).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.lucky_charm_horse_shoe_buy_btn)).setText(m_horsePrice);
		}
		
		// Only 80 can pass this test, since four charms at 20 each is the most the steps above can
		// add. The troll then adds 20 more, so the meter is set to 100, and m_ownsTroll becomes
		// true.
		if (luckyMeterValue>=80) {
			luckyMeterValue += 20;
			((RelativeLayout)findViewById(R.id.lucky_charm_troll_container)).setBackgroundResource(R.drawable.grey_charm_background);
			findViewById(R.id.lucky_charm_troll_lock_icon).setVisibility(View.GONE);
			findViewById(R.id.lucky_charm_troll_collected_text).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.lucky_charm_troll_collected_text)).setText(getString(R.string.lucky_charms_collected_text));
			((TextView)findViewById(R.id.lucky_charm_troll_collected_text)).setTextColor(getResources().getColor(R.color.lucky_charms_collected_color));
			((TextView)findViewById(R.id.lucky_charms_lucky_meter_text)).setText(getString(R.string.lucky_charms_luck_meter_full));
			m_ownsTroll = true;
		}
		
		((ProgressBar)findViewById(R.id.lucky_charms_lucky_meter)).setProgress(luckyMeterValue);
	}
	
	/**
	 * Sends a message tagged with this class name to the remote log service; used when billing
	 * setup fails.
	 */
	private class RemoteLogError extends LBApiTask {

		public RemoteLogError(String msg) {
			super(LBLuckyCharmsPopup.this, "write", Consts.getRemoteLogUrl(), Consts.getUtilsAccessKey());
			
			m_apiRequest.setParameter("log_tag", "LBLuckyCharmsPopup");
			m_apiRequest.setParameter("log_msg", msg);
			m_showProgressDialog = false;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This task checks m_destroyed before showing the spinner as well, not only when the
			// reply arrives.
			if (!m_destroyed) {
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			// Hides the spinner once the log request ends, whether it succeeded or failed.
			if (!m_destroyed) {
				super.processSuccessOnMainThread(json);
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				findViewById(R.id.lucky_charm_popup_spinner).setVisibility(View.GONE);
			}
		}
		
	}
	
	
}
