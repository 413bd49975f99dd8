/*
 * Shows a popup that lists coin packages read from a JSON cost table in shared preferences, and
 * runs each in-app purchase through a handshake with the game server. A purchase starts with
 * GetNonce, which fetches a nonce and launches the billing flow with it. A finished purchase goes
 * to VerifyPurchase, which stores the server's nonce and consumes the item, and the consume
 * callback then sends RemoveNonce. All three tasks share m_nonce. On start, billing setup queries
 * the inventory, re-verifies owned items that are not lucky charms, and can auto-buy a product
 * named in the launching intent. The other buttons close the popup and open gift, invite, Facebook
 * or offer-wall screens.
 */
package com.obdenia.luckybingo.market;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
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
import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.InviteContactsActivity;
import com.obdenia.account.InviteFriendsActivity;
import com.obdenia.luckybingo.FacebookIncentiveActivity;
import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.gift.GiftInboxActivity;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.luckybingo.gift.SendGiftActivity;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tasks below read the inherited m_destroyed flag, and toast is overridden here to show the
 * custom toast layout.
 */
public class LBAccountPopup extends LuckyActivity {
    private static final String TAG = "LBAccountPopup";

    /**
     * Request codes for startActivityForResult. Only PURCHASE_ACTIVITY is passed to the billing
     * helper, so onActivityResult hands that result to it.
     */
    private static final int STARTUP_SEND_GIFT_ACTIVITY_ID = 87934;
    private static final int GIFT_INBOX_ACTIVITY_ID = 87937;
    private static final int FACEBOOK_INCENTIVE_ACTIVITY = 87938;
    private static final int INVITE_FACEBOOK_FRIENDS_ACTIVITY = 87939;
    private static final int PURCHASE_ACTIVITY = 87989;
    /**
     * The four lucky charm SKUs are skipped when owned purchases are re-verified after the
     * inventory query.
     */
    private static final String PENNY_SKU = "lucky_charm_penny_man";
    private static final String RABBITS_FOOT_SKU = "lucky_charm_foot_man";
    private static final String HORSE_SHOE_SKU = "lucky_charm_horseshoe_man";
    private static final String CLOVER_SKU = "lucky_charm_clover_man";

    
    /**
     * Default shared preferences, the source of the "currency_cost_table" JSON. It must be set
     * before updatePaymentScreen runs, and it is set to null in onDestroy.
     */
    private SharedPreferences userInfo;
    /**
     * Every non-null task in this list is cancelled with interruption in onDestroy.
     */
    private ArrayList<AsyncTask<String, Integer, String>> handlerList;
    private ArrayList<View> animatedViewList;
    /**
     * Guards the cancel and market buttons. Only cancelButtonClickHandler sets it, and nothing
     * resets it, so after a cancel tap neither button acts again.
     */
    private boolean isLoading;
    /**
     * Server nonce for the current transaction. GetNonce and VerifyPurchase set it, each
     * RemoveNonce copies it into its request, and the billing callbacks check it for null before
     * removing it.
     */
    private String m_nonce = null;
    Animation valueDecreaseAnimation;
    Animation valueIncreaseAnimation;

    // IABUtil
    private static double m_itemPrice = 0;
    /**
     * Created in onCreate. All setup, inventory, purchase, consume and activity-result handling
     * goes through this helper.
     */
    private IabHelper m_helper;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The screen is built before billing setup starts. If updatePaymentScreen calls finish(),
        // onCreate still goes on to start the helper.
        super.onCreate(savedInstanceState);

        this.userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
             
        handlerList = new ArrayList<AsyncTask<String, Integer, String>>();
        animatedViewList = new ArrayList<View>();
        
        isLoading = false;
        
        updatePaymentScreen();

        // IABUtil: public key used to verify signatures
        String base64EncodedPublicKey = Consts.getBase64PublicKey();

        // IABUtil: Create the helper, passing it our context and the public key to verify signatures with
        m_helper = new IabHelper(this, base64EncodedPublicKey);

        // IABUtil: debug logging is off
        m_helper.enableDebugLogging(false);

        // IABUtil: Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // When setup fails, the user gets a toast and the error is sent to the remote log.
                // RemoteLogError closes the popup on either server response.
                if (!result.isSuccess()) {
                    // iab setup not successful
                    toast("We had a problem connecting to the Google Play Store. Please try again later");
                    new RemoteLogError(result.toString()).execute();
                } else {
                    // IABUtil: IAB is set up. Now get an inventory of owned items.
                    m_helper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
        
        // Analytics event recording that the popup was shown.
        KontagentHelper.popup("LBAccountPopup", "shown");
    }

 
    @Override
    protected void onResume() {
        LLLog.d(TAG, "onResume");
        super.onResume();
        // Resumes the shared background song, so it keeps playing over the popup.
        MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
    }
    
    @Override
    protected void onDestroy() {    
        LLLog.d(TAG, "onDestroy");
        // Tasks are cancelled and animations cleared before super.onDestroy. Task callbacks also
        // check m_destroyed, so a late response does not touch the views.
        userInfo = null;        
        if (handlerList != null) {
            for (int i = 0; i < handlerList.size(); i++) {
                if (handlerList.get(i) != null) {
                    handlerList.get(i).cancel(true);
                }
            }

            handlerList.clear();
            handlerList = null;
        }
        
        if (animatedViewList != null) {
            for (int i = 0; i < animatedViewList.size(); i++) {
                animatedViewList.get(i).clearAnimation();
            }

            animatedViewList.clear();
            animatedViewList = null;
        }
        
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inflates toast_view, sets the message text, and shows it as a long custom Toast. The billing
     * callbacks and the gift handler use it for user-facing errors.
     */
    @Override
    public void toast(String message) {
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));

        // set a message
        TextView text = (TextView) layout.findViewById(R.id.toast_text); 
        text.setText(message);

        // Toast...
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }    
    
    // BEGIN IABUtil
    
    // IABUtil Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs once after a successful setup. If the query fails, the user only gets a toast and
        // no auto-purchase is started.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LLLog.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                // IABUtil: handle failure
                toast("We had a problem connecting to the Google Play Store. Please try again later");
            } else {
                // verify every owned purchase that is not a lucky charm
                List<Purchase> purchases = inventory.getAllPurchases();
                
                for (Purchase p : purchases) {
                    LLLog.d(TAG, "purchase sku = " + p.getSku());
                    // Every owned SKU other than the four charms is sent to the server for
                    // verification. Under Play billing a bought item stays owned until it is
                    // consumed, so this resumes any verify and consume step that did not finish
                    // before.
                    if (!p.getSku().equals(LBAccountPopup.CLOVER_SKU) &&
                            !p.getSku().equals(LBAccountPopup.PENNY_SKU) &&
                            !p.getSku().equals(LBAccountPopup.RABBITS_FOOT_SKU) &&
                            !p.getSku().equals(LBAccountPopup.HORSE_SHOE_SKU)) {
                        LLLog.d(TAG, "need to process this purchase -- " + p.toString());
                        String signature = p.getSignature();
                        new VerifyPurchase(p, signature).execute();
                    } else {
                        LLLog.d(TAG, "we already own = " + p.getSku() + "! No reason to verify");
                    }
                }
                   
                // a specific product was requested -- start buying it right away
                if (getIntent().hasExtra("product_id")) {
                    // Launching with a "product_id" extra starts the purchase as soon as the
                    // inventory is known, with no tap needed.
                    String specificProductId = getIntent().getStringExtra("product_id");
                    makeAndroidMarketPurchase(specificProductId);
                }
            }
        }
    };

    // IABUtil Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed purchase releases the server nonce only if one was fetched, and a failure with
        // no nonce does nothing. A success reports the sale to Fiksu and then sends the purchase
        // and its signature for verification.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase, String dataSignature) {
            LLLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase 
                    + " dataSignature: " + dataSignature);

            if (result.isFailure() && m_nonce != null) {
                new RemoveNonce().execute();
            } else if (result.isSuccess()) {
                // Reports an empty item name, the static m_itemPrice, and the currency code "USD".
                FiksuTrackingManager.uploadPurchaseEvent(LBAccountPopup.this, "" ,m_itemPrice, "USD");
                
                new VerifyPurchase(purchase, dataSignature).execute();
            }
        }
    };
    
    // Callback for when a purchase is consumed
    IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // The nonce is removed whether or not consumption succeeded. A failed consume leaves
            // the item owned, so it is verified again on the next inventory query.
            LLLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
            	LLLog.d(TAG, "Consumption successful. Provisioning.");                       	
            } else {
                toast("We had a problem connecting to the Google Play Store. Please try again later");
            }

            if (m_nonce != null)
        		new RemoveNonce().execute();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper claims the result of the billing flow it launched and calls
        // mPurchaseFinishedListener. Any other request code falls through to the superclass.
        LLLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // IABUtil: Pass on the activity result to the helper for handling
        if (!m_helper.handleActivityResult(requestCode, resultCode, data)) {
            // IABUtil: not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            LLLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    // END IABUtil
    
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
	    //if user touches outside of activity, then close the activity.
        finish();
	    // Any touch that reaches the activity itself, and is not taken by a child view, closes the
	    // popup. The superclass result is still returned.
	    return super.onTouchEvent(motionEvent);
    }
    
    /**
     * Chooses a layout from the "type" extra, then adds one row per cost-table entry. On the first
     * call from onCreate no content view is set yet, so rootView is null and the unbind step is
     * skipped.
     */
    private void updatePaymentScreen() {
        LLLog.d(TAG, "updatePaymentScreen");
        
        View rootView = findViewById(R.id.payment_root_view);
        if (rootView != null) {
            unbindDrawables(rootView);
            System.gc();
        }
        
        // Only JSONException is caught. It is logged and the popup stays open with whatever rows
        // were already added.
        try {
            boolean currency_sale = false;
            // Sale art is shown only when the extra is present and true.
            if (getIntent().hasExtra("currency_sale") && getIntent().getExtras().getBoolean("currency_sale")) {
                currency_sale = true;
            }
			String type = getIntent().getStringExtra("type");

			// "carot" shows the full account view, "no_carot" shows the plain one, and any other
			// value closes the popup before any rows are built.
			if (type.equals("carot")) { // "Buy Coins" popup
			    setContentView(R.layout.account_view);
                // Shows the Buy Coins button in its pressed state, since this popup is the Buy
                // Coins screen.
                findViewById(R.id.buy_coins_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_buy_coins_down));
                
			      Display display = getWindowManager().getDefaultDisplay();
			      int width = display.getWidth();
			      
			      ImageView carotImage = ((ImageView) findViewById(R.id.account_view_carot));
			      // At 600 px or wider the carot image is taken out of its parent instead of being
			      // positioned.
			      if (width >= 600) {	    	  
			          RelativeLayout rl = (RelativeLayout) carotImage.getParent();
			          rl.removeView(carotImage);
			      } else {
			      	// left margin of the carot grows with the screen width
			      	double delta = .0078125 * width / getResources().getDisplayMetrics().density + 12;			      	
			      	// Worked example: a width of 480 px at density 1.5 is 320 dp, giving 320/128 + 12
			      	// = 14.5 dp. That is 21.75, truncated to 21 px.
			      	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) carotImage.getLayoutParams();
	                // Turns the dp offset back into pixels. The cast truncates rather than rounds.
	                params.leftMargin = (int)(delta * getResources().getDisplayMetrics().density);
	                carotImage.setLayoutParams(params);
			      }		
				
				// Show number of gifts available
				updateGiftBubble();
				
				// Show buttons based on facebook connect status
				updateFacebookConnectButton();				
			} else if (type.equals("no_carot")) { // "No Coins" popup
				setContentView(R.layout.account_view_no_carot);
			} else {
				// The return keeps the package list from being built for an unknown type.
				finish();
				return;
			}

			// Show coin packages
			JSONArray jsonCurrencyTable = new JSONArray(userInfo.getString("currency_cost_table", "[]"));

			// Each entry needs "product_id", "value" as an int, "item_description" and "price". A
			// missing key throws and stops the loop, leaving earlier rows in place. An empty
			// table, including the "[]" default, closes the popup.
			if (jsonCurrencyTable != null && jsonCurrencyTable.length() > 0) {
				LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		        double screenDensityScalingFactor = this.getResources().getDisplayMetrics().density;
		        
				RelativeLayout currencyTableItem;
				String product_id;
	
				LinearLayout currencyTable = (LinearLayout) findViewById(R.id.account_view_currency_cost_linear_layout);
	
				for (int i = 0; i < jsonCurrencyTable.length(); i++) {
					// Each row is inflated with the table as its layout parent but not attached
					// until addView. Its border is 0.75 dp rounded to whole pixels: density 2
					// gives 1.5, which rounds to 2 px, and density 1 gives 0.75, which rounds to 1
					// px.
					currencyTableItem = (RelativeLayout) li.inflate(R.layout.account_item_view, currencyTable, false);

					// set border of relative layout
				    ((GradientDrawable) currencyTableItem.getBackground().getCurrent()).setStroke((int) Math.round(0.75*screenDensityScalingFactor), getResources().getColor(R.color.grey_crossbar));

				    product_id = jsonCurrencyTable.getJSONObject(i).getString("product_id");
					// The SKU is stored as the row's tag. marketButtonClickHandler reads the
					// clicked view's tag as the product to buy.
					currencyTableItem.setTag(product_id);
	
					// Only product ids containing "coins" get coin art, with the sale version when
					// currency_sale is set. Other rows keep the layout's default image.
					if (product_id.contains("coins")) {
					    if (currency_sale) { 
					        ((ImageView) currencyTableItem.findViewById(R.id.account_item_image)).setImageDrawable(getResources().getDrawable(R.drawable.coins_with_sale));
					    }
					    else {
					        ((ImageView) currencyTableItem.findViewById(R.id.account_item_image)).setImageDrawable(getResources().getDrawable(R.drawable.coins));
					    }
					}
	
					((TextView) currencyTableItem.findViewById(R.id.account_item_name)).setText(Integer.toString(jsonCurrencyTable.getJSONObject(i).getInt("value")));
					((TextView) currencyTableItem.findViewById(R.id.account_item_description)).setText(jsonCurrencyTable.getJSONObject(i).getString("item_description"));
					((TextView) currencyTableItem.findViewById(R.id.account_item_cost)).setText(jsonCurrencyTable.getJSONObject(i).getString("price"));
	
					currencyTable.addView(currencyTableItem);
				}
			} else {
			    // With no packages to offer, the popup closes itself.
			    LLLog.d(TAG, "account or currency table are empty");
			    finish();
			}
			
		} catch (JSONException e) {
		    LLLog.e(TAG,e);
		}
    }

    /**
     * The billing flow is not launched here. GetNonce launches it after the server returns a
     * nonce.
     */
    private void makeAndroidMarketPurchase(String product_id) {
        LLLog.d(TAG, "Product_ID: " + product_id);

        // get a nonce from the server first; the purchase flow starts once it arrives
        new GetNonce(product_id).execute();
    }
    
    /**
     * Moves the gift counter to 50 dp plus one eighth of the screen width in dp, then fills in the
     * uncollected gift count.
     */
    private void updateGiftBubble() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        
        double delta = 50.0;
        // Worked example: a width of 480 px at density 1.5 gives 50 + 40 = 90 dp, which is
        // 135 px.
        delta += .125 * width / getResources().getDisplayMetrics().density;      
        
        TextView giftBubble = (TextView) findViewById(R.id.gift_inbox_counter);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) giftBubble.getLayoutParams();
        params.leftMargin = (int)(delta * getResources().getDisplayMetrics().density);
        giftBubble.setLayoutParams(params);
        
        int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
        
        // Zero or a negative count hides the bubble entirely.
        if (numGifts > 0) {
            ((TextView) findViewById(R.id.gift_inbox_counter)).setText(Integer.toString(numGifts));
        } else {
            findViewById(R.id.gift_inbox_counter).setVisibility(View.GONE);
        }    
    }
    
    private void updateFacebookConnectButton() {
        // With a valid Facebook session the invite-friends button is shown; otherwise the connect
        // button is shown.
        if (FacebookHelper.getSharedFacebook().isSessionValid()) {
            findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.GONE);
            findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.VISIBLE);        
        } else {
            findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.VISIBLE);
            findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.GONE);
        }
    }
    
    // Button Callback Handler
    public void cancelButtonClickHandler(View v) {
        // The first tap sets isLoading, so repeat taps are ignored while the popup closes.
        if (!isLoading) {
            isLoading = true;

            playButtonClickSound();

            KontagentHelper.popup("LBAccountPopup", "cancel");
            
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
        KontagentHelper.popup("LBAccountPopup", "back");
        super.onBackPressed();
    }

    // Button Callback Handler
    public void marketButtonClickHandler(View v) {
        // Ignored once isLoading is set. A view with no tag starts no purchase, but the click
        // sound and buyButton event still fire with a null id.
        if (!isLoading) {
            String product_id = (String) v.getTag();
            LLLog.d(TAG, "marketButtonClickHandler: " + product_id);

            if (product_id != null) {
                // The price lookup below runs on the main thread before GetNonce's response can be
                // handled there. So m_itemPrice is set before the purchase-finished callback reads
                // it.
                makeAndroidMarketPurchase(product_id);
                
                // Set item price
                try {
                    JSONArray jsonCurrencyTable = new JSONArray(userInfo.getString("currency_cost_table", "[]"));
                    
                    int len = jsonCurrencyTable.length();
                    
                    for (int i = 0; i < len; i++) {
                        if (jsonCurrencyTable.getJSONObject(i).getString("product_id").equals(product_id)) {
                            // Uses the numeric "price_int_do_not_use" field, not the display
                            // "price" string. If no entry matches, m_itemPrice keeps its earlier
                            // value.
                            m_itemPrice = jsonCurrencyTable.getJSONObject(i).getDouble("price_int_do_not_use");
                            break;
                        }
                    }
                }
                catch (JSONException e) {
                    LLLog.e(TAG, e);
                }
            }

            playButtonClickSound();
            
            KontagentHelper.buyButton(product_id);
        }
    }
    
    // Button Callback Handler
    public void buyCoinsClickHandler(View v) {
        playButtonClickSound();
        
        KontagentHelper.button("LBAccountPopup", "buy_coins");
        // Only closes the popup and shows no other screen.
        finish();
    }
   
    // Button Callback Handler
    public void freeGiftsClickHandler(View v) {
        // The popup is finished first, and then one screen is opened. The inbox opens when there
        // are uncollected gifts, the send screen when sending is allowed, and otherwise a toast
        // explains why no gift can be sent.
        finish();
        
        playButtonClickSound(); 
        
        KontagentHelper.button("LBAccountPopup", "free_gifts");
        
        int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
        
        if (numGifts > 0) {
            Intent intent = new Intent(this, GiftInboxActivity.class);
            startActivityForResult(intent, LBAccountPopup.GIFT_INBOX_ACTIVITY_ID);
        } else {
            if (GiftInfo.getSharedInstance().canSend()) {
                Intent intent = new Intent(this, SendGiftActivity.class);
                startActivityForResult(intent, LBAccountPopup.STARTUP_SEND_GIFT_ACTIVITY_ID);
            } else {
                toast(getString(R.string.cant_gift));
            }
        }        
    }
    
    // Button Callback Handler
    public void inviteContactsButtonClickHandler(View v) {
        finish();
        
        playButtonClickSound(); 
        
        KontagentHelper.button("LBAccountPopup", "invite_contacts");
        
        Intent intent = new Intent(this, InviteContactsActivity.class);
        // Opens the contacts invite screen without waiting for a result.
        startActivity(intent);
    }

    // Button Callback Handler
    public void facebookButtonClickHandler(View v) {
        finish();
        
        playButtonClickSound(); 
        
        KontagentHelper.button("LBAccountPopup", "facebook");
        
        // A valid session goes straight to inviting friends; otherwise the Facebook incentive
        // screen is shown first.
        if (FacebookHelper.getSharedFacebook().isSessionValid()) {
            Intent intent = new Intent(this, InviteFriendsActivity.class);
            startActivityForResult(intent, LBAccountPopup.INVITE_FACEBOOK_FRIENDS_ACTIVITY);
        } else {
            Intent intent = new Intent(this, FacebookIncentiveActivity.class);
            startActivityForResult(intent, LBAccountPopup.FACEBOOK_INCENTIVE_ACTIVITY);
        }
    }

    // Button Callback Handler
    public void freeCoinsClickHandler(View v) {
        finish();
        
        // The Dashboard "aarki" flag equal to 1 takes priority. Otherwise any non-zero
        // "tapjoy_publisher" value opens Tapjoy, and if neither is set only the popup closes.
        if (Dashboard.getSharedInstance().getInt("aarki", 0) == 1) {
            showAarki();
        } else if (Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) != 0) {
            showTapjoy();
        }     
        
        playButtonClickSound(); 
        
        KontagentHelper.button("LBAccountPopup", "free_coins");
    }
    
    private void showAarki() {
        AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
    }    
    
    private void showTapjoy() {
        try {
            // Use TapjoyConnect to offer Tapjoy offers to the user 
            TapjoyConnect.getTapjoyConnectInstance().setUserID(""+UserInfo.getSharedInstance().getUserId());
            TapjoyConnect.getTapjoyConnectInstance().showOffers();
        } catch (Exception e) {
            LLLog.e(TAG, e);
        }
    }
   
    // remote log of an IAB setup error. used in onCreate
    private class RemoteLogError extends LBApiTask {
        
        /**
         * Posts the tag and message to the remote log URL with no progress dialog, and uses the
         * popup's spinner instead.
         */
        public RemoteLogError(String message) {
            super(LBAccountPopup.this, "write", Consts.getRemoteLogUrl(), Consts.getUtilsAccessKey());
            m_apiRequest.setParameter("log_tag", LBAccountPopup.TAG);
            m_apiRequest.setParameter("log_msg", message);
            m_showProgressDialog = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.account_popup_spinner).setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void processSuccessOnMainThread(JSONObject json) {
            // Both outcomes hide the spinner and close the popup, because billing could not be set
            // up. The m_destroyed check skips view access once the activity is gone.
            if (!LBAccountPopup.this.m_destroyed) {
                super.processSuccessOnMainThread(json);        

                findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);   
                // user can no longer make purchases
                finish();
            }
        }

        @Override
        protected void processErrorOnMainThread(JSONObject errorJSON) {
            if (!LBAccountPopup.this.m_destroyed) {
                super.processErrorOnMainThread(errorJSON);
                
                findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);   
                // user can no longer make purchases
                finish();
            }
        }
    }
    
    
    // NEW TRANSACTION -- verify purchase
    private class VerifyPurchase extends LBApiTask {
        /**
         * Sends the purchase's original JSON and its signature to the server's verify call. A
         * success response must carry data.nonce, and then the purchase is consumed.
         */
        Purchase m_purchase;
        
        public VerifyPurchase(Purchase p, String signature) {
            super(LBAccountPopup.this, "a_market/verify", Consts.getTransactionURL(), Consts.getUmAccessKey());
            m_purchase = p;
            m_apiRequest.setParameter("signedData", m_purchase.getOriginalJson());
            m_apiRequest.setParameter("signature", signature);
            m_showProgressDialog = false;
             
        }
          
      @Override
      protected void onPreExecute() {
          super.onPreExecute();
          findViewById(R.id.account_popup_spinner).setVisibility(View.VISIBLE);
      }
      
      @Override
      protected void processSuccessOnMainThread(JSONObject json) {
          if (!LBAccountPopup.this.m_destroyed) {
              super.processSuccessOnMainThread(json);        

              findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);
              
              // keep the nonce, then consume the purchase
              try {
            	  // finish transaction
            	  m_nonce = json.getJSONObject("data").getString("nonce");
            	  // Consuming makes the SKU buyable again and triggers m_consumeFinishedListener,
            	  // which removes the nonce. If data.nonce is missing, the exception is logged,
            	  // nothing is consumed, and the item is verified again on the next inventory
            	  // query.
            	  m_helper.consumeAsync(m_purchase, m_consumeFinishedListener);
              } 
              catch (JSONException e) {
            	  LLLog.e(TAG, e);
              }
          }
      }

      @Override
      protected void processErrorOnMainThread(JSONObject errorJSON) {
          // On a verify error the spinner is hidden and nothing else happens. The purchase stays
          // owned and the nonce is not removed.
          if (!LBAccountPopup.this.m_destroyed) {
              super.processErrorOnMainThread(errorJSON);
              
              findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);   
          }
      }  
    }    
    
    
    // NEW TRANSACTION -- remove the nonce
    private class RemoveNonce extends LBApiTask {
      
      /**
       * m_nonce is copied into the request here, so a nonce set later does not change what this
       * task sends.
       */
      public RemoveNonce() {
        super(LBAccountPopup.this, "a_market/removenum", Consts.getTransactionURL(), Consts.getUmAccessKey());        
        m_apiRequest.setParameter("nonce", m_nonce);
        m_showProgressDialog = false;
      }
          
      @Override
      protected void onPreExecute() {
          super.onPreExecute();
          findViewById(R.id.account_popup_spinner).setVisibility(View.VISIBLE);
      }
      
      @Override
      protected void processSuccessOnMainThread(JSONObject json) {
          // Only the spinner is updated, and the result is not acted on in either case.
          if (!LBAccountPopup.this.m_destroyed) {
              super.processSuccessOnMainThread(json);        

              findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);         
          }
      }
      
      @Override
      protected void processErrorOnMainThread(JSONObject errorJSON) {
          if (!LBAccountPopup.this.m_destroyed) {
              super.processErrorOnMainThread(errorJSON);
              
              findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);   
          }
      }    
    }
    
    
    // NEW TRANSACTION -- with the nonce we can purchase the item
    private class GetNonce extends LBApiTask { 
        String m_sku;
        
        /**
         * Asks the server for a transaction nonce for the SKU. The billing flow starts only from a
         * successful response.
         */
        public GetNonce(String sku) {
            super(LBAccountPopup.this, "a_market/getnum", Consts.getTransactionURL(), Consts.getUmAccessKey());
            m_sku = sku;
            m_showProgressDialog = false;
             
        }
          
      @Override
      protected void onPreExecute() {
          super.onPreExecute();
          
          findViewById(R.id.account_popup_spinner).setVisibility(View.VISIBLE);
      }
      
      @Override
      protected void processSuccessOnMainThread(JSONObject json) {
          if (!LBAccountPopup.this.m_destroyed) {
              super.processSuccessOnMainThread(json);        

              findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);         
              try {
                  // then buy item
                  m_nonce = json.getJSONObject("data").getString("nonce");                  
                  // The nonce is passed as the helper's extra data and becomes the purchase
                  // payload, tying the Play purchase to the server's transaction.
                  m_helper.launchPurchaseFlow(LBAccountPopup.this, m_sku, LBAccountPopup.PURCHASE_ACTIVITY,
                          mPurchaseFinishedListener, m_nonce);
              } 
              catch (JSONException e) {
                  LLLog.e(TAG, e);
              }
          }
      }

      @Override
      protected void processErrorOnMainThread(JSONObject errorJSON) {
          // On an error no purchase flow starts and the spinner is hidden, while the popup stays
          // open for another try.
          if (!LBAccountPopup.this.m_destroyed) {
              super.processErrorOnMainThread(errorJSON);
              
              findViewById(R.id.account_popup_spinner).setVisibility(View.GONE);   
          }
      }  
    }

}
