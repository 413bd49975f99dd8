/*
 * Shows a promotional splash screen whose header image, title, message, button label and action
 * all come from the launching intent. onCreate reads the extras and starts DownloadImageTask,
 * which fetches the image off the UI thread and then reveals the content in onPostExecute. The
 * isLoading flag blocks the buttons until that reveal and is set again on the first tap, so only
 * one action runs. On accept, a present user bonus id is handed back to the caller; otherwise the
 * target action string picks a store link, a coin purchase, a special game, an offer wall or the
 * SessionM portal. SessionM lifecycle calls are forwarded from every activity callback.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aarki.AarkiOfferActivity;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.sessionm.api.SessionM;
import com.tapjoy.TapjoyConnect;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LBGenericSplashScreen extends LuckyActivity {
	private static final String TAG = "LBGenericSplashScreen";
	/**
	 * Starts true in onCreate and is cleared by DownloadImageTask, so taps are ignored before the
	 * content is shown; each handler sets it again so a second tap is ignored.
	 */
	private boolean isLoading;
	/**
	 * All are copied from intent extras and may be null. When m_userBonusId is non-null it takes
	 * priority over m_targetAction in the accept handler.
	 */
	private String m_msg, m_title, m_btnLabel, m_userBonusId, m_targetAction;
	private SessionM sm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_splash_view);
		
		// start SessionM session for the purpose of session conversions
		sm = SessionM.getInstance();
		// The session must be started here, before the onStart/onResume/onPause/onStop forwarding
		// below runs.
		sm.startSession(this, Consts.getSessionMAppId());
				
		isLoading = true;
		
		// A missing image_url arrives as null, which makes the task decode the bundled default
		// header instead of downloading.
		String imageUrl = this.getIntent().getStringExtra("image_url");
		m_userBonusId = this.getIntent().getStringExtra("user_bonus_id");
		m_targetAction = this.getIntent().getStringExtra("target_action");
		m_title = this.getIntent().getStringExtra("title");
		m_msg = this.getIntent().getStringExtra("message");
		m_btnLabel = this.getIntent().getStringExtra("button_label");
		
		ImageView iv = (ImageView)findViewById(R.id.generic_header_image);
		// try to download image if url is provided otherwise use resource
		new DownloadImageTask(getResources(), iv).execute(imageUrl);
	}
	@Override
	protected void onStart() {
		// for SessionM conversions
		super.onStart();
		sm.onActivityStart(this);
	}
	@Override
	protected void onResume() {
		// for SessionM conversions
		super.onResume();
		sm.onActivityResume(this);
	}
	@Override
	protected void onPause() {
		// for SessionM conversions
		super.onPause();
		sm.onActivityPause(this);
	}
	@Override
	protected void onStop() {
		// for SessionM conversions
		super.onStop();
		sm.onActivityStop(this);
	}
	@Override
	protected void onDestroy() {
		// for SessionM conversions
		super.onDestroy();
		if (sm != null)
			sm = null;
	}
	@Override
	public void onBackPressed() {
		// if user has pressed the hardware back button
		
		// disable any further activity on this screen
		isLoading = true;
		
		// A result is set only when a bonus id exists; otherwise the activity keeps Android's
		// default RESULT_CANCELED with no data.
		Intent resultIntent = new Intent();
		
		if(m_userBonusId != null) {
			resultIntent.putExtra("user_bonus_id", m_userBonusId);
			// return the user bonus id to the caller with RESULT_OK
			this.setResult(RESULT_OK, resultIntent);
		}
		// super.onBackPressed finishes the activity, so setResult has to come before it.
		super.onBackPressed();
	}
	@Override
	protected int getRootViewId() {
		return R.id.generic_splash_root_view;
	}
	public void acceptButtonClickHandler(View v) {
		if (isLoading == false) {
			isLoading = true;
			Intent resultIntent = new Intent();
			
			// A bonus screen only returns its id: no target action branch runs, and the intent
			// reaches the caller through the setResult below.
			if(m_userBonusId != null) {
				// return the user bonus id to the caller
				resultIntent.putExtra("user_bonus_id", m_userBonusId);
			}
			else if(m_targetAction.startsWith("market")) {
				// open google play market
				KontagentHelper.button(TAG, "google_play_market");
				// The target string is used unchanged as the view URI, so it must already be a
				// full store URI that an installed app can handle.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_targetAction)));
			}
			else if(m_targetAction.startsWith("amzn")) {
				// open amazon market
				KontagentHelper.button(TAG, "amazon_market");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_targetAction)));
			}
			else if(m_targetAction.startsWith("sku")) {
				// purchase coins package with specific sku
				Intent intent;
				if(Consts.isGooglePlayApp())
					intent = new Intent(this, LBAutoPurchase.class);
				else
					intent = new Intent(this, LBAutoPurchaseAmazon.class);
				
				// The first four characters are dropped as the prefix, e.g. a target of
				// "sku:pack1" gives the product id "pack1".
				String sku = m_targetAction.substring(4);
				KontagentHelper.button(TAG, m_targetAction);
				
				intent.putExtra("product_id", sku);
				intent.putExtra("coin_package", true);
				startActivity(intent);
			}
			else if(m_targetAction.equals("bingo_hell")) {
				// switch to and launch bingo hell
				try {
					boolean boughtEverlastingAutoDaub, everlastingAutoDaubEnabled;
					// Stats are stored as a JSON string; the "{}" default makes missing stats
					// parse to an empty object, so optInt returns 0 and the not-bought branch
					// runs.
					JSONObject jsonUserStats = new JSONObject(UserInfo.getSharedInstance().getSharedPrefs().getString("user_stats","{}"));
					if(jsonUserStats.optInt("LAB_auto_daub", 0) == 1) {
						boughtEverlastingAutoDaub = true;

						// The enabled preference is only consulted when the everlasting auto daub
						// was bought; otherwise both flags are false.
						if(UserInfo.getSharedInstance().getSharedPrefs().getBoolean("lab_auto_daub_enabled", false) == true)
							everlastingAutoDaubEnabled = true;
						else
							everlastingAutoDaubEnabled = false;
					}
					else {
						// default to everlasting autodaub not been bought
						boughtEverlastingAutoDaub = false;
						everlastingAutoDaubEnabled = false;
					}

					Intent intent = new Intent(LBGenericSplashScreen.this, LBLiveGameScreen.class);
					intent.putExtra("game_name", "bingo_hell");
					// game_type is sent as the String "7" while card_cost is an int, so the
					// receiving screen has to read each extra with the matching type.
					intent.putExtra("game_type", "7");
					intent.putExtra("card_cost", 666);
					intent.putExtra("bought_everlasting_autodaub", boughtEverlastingAutoDaub);
					intent.putExtra("everlasting_autodaub_enabled", everlastingAutoDaubEnabled);
					KontagentHelper.button(TAG, "bingo_hell");

					startActivity(intent);
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
			}
			else if(m_targetAction.equals("offer_wall")) {
				// A value of 1 for aarki wins over tapjoy; if neither flag is set no wall opens,
				// but the event is still logged and the screen still closes.
				if(Dashboard.getSharedInstance().getInt("aarki", 0) == 1)
					showAarki();
				else if((Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) != 0))
					showTapjoy();

				KontagentHelper.button(TAG, "free_coins");
			}
			else if(m_targetAction.equals("session_m")) {
				// open the SessionM portal
				KontagentHelper.button(TAG, "session_m_portal");
				sm.presentActivity(SessionM.ActivityType.PORTAL);
			}
			// Every path, including store and purchase launches, ends here, so the splash closes
			// with RESULT_OK after starting the next screen.
			playButtonClickSound();
			this.setResult(RESULT_OK, resultIntent);
			this.finish();			
		}
	}
	private void showAarki() {
		// Start Aarki offer wall screen
		AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
	}
	private void showTapjoy() {
		// Start Tapjoy offer wall screen
		try {
			// set user id just in case
			TapjoyConnect.getTapjoyConnectInstance().setUserID(Integer.toString(UserInfo.getSharedInstance().getUserId()));
			// show the Tapjoy offer wall
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
		catch(Exception e) {
			LLLog.e(TAG, e);
		}
	}
	public void cancelButtonClickHandler(View v) {
		// Same guard as accept. A result is set only when a bonus id exists, as on the back
		// button.
		if (isLoading == false) {
			isLoading = true;
			Intent resultIntent = new Intent();
			if(m_userBonusId != null) {
				resultIntent.putExtra("user_bonus_id", m_userBonusId);
				this.setResult(RESULT_OK, resultIntent);
			}
			this.finish();
		}
	}
	
	
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread; as an inner class
	 * it reads and writes the activity's fields directly.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView iv;
	    Resources res;
	    
	    DownloadImageTask(Resources res, ImageView iv) {
	    	this.res = res;
	        this.iv = iv;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	    	String imageUrl = urls[0];
	    	Bitmap image = null;
	    	
	    	// A null URL needs no network: the bundled header drawable is decoded from resources
	    	// instead.
	    	if(imageUrl == null) {
	    		// use a default image resource
	    		image = BitmapFactory.decodeResource(res, R.drawable.header_you_won);
	    	}
	    	else {
	    		InputStream in = null;
	    		try {
	    			in = new URL(imageUrl).openStream();
	    			image = BitmapFactory.decodeStream(in);
	    		} catch (Exception e) {
	    			// On any download or decode failure the image stays null, so onPostExecute
	    			// keeps whatever drawable the layout already shows.
	    			LLLog.e(TAG, e);
	    			isLoading = false;
	    		} finally {
	    			// The stream is closed in finally whether or not decoding succeeded; a failed
	    			// close is only logged.
	    			if (in != null) {
	    				try {
	    					in.close();
	    				} catch (Exception e) {
	    					LLLog.e(TAG, e);
	    				}
	    			}
	    		}
	    	}
	    	return image;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
	        // When m_destroyed is set, no view is touched and isLoading is left as it was.
	        if(!m_destroyed) {
	        	// The spinner is swapped for the content, and isLoading is cleared only now, so
	        	// the buttons work only once something is visible.
	        	findViewById(R.id.generic_screen_spinner).setVisibility(View.GONE);
	        	findViewById(R.id.generic_header_image).setVisibility(View.VISIBLE);
	        	findViewById(R.id.generic_body_msg).setVisibility(View.VISIBLE);
	        	findViewById(R.id.generic_accept_btn).setVisibility(View.VISIBLE);
	        	findViewById(R.id.generic_container).setVisibility(View.VISIBLE);
	        	isLoading = false;
	        	
	        	if (result != null)
	        		iv.setImageBitmap(result);
	        	
	        	// Each text keeps its layout default when its extra was not supplied.
	        	if(m_title != null) {
	        		((TextView)findViewById(R.id.generic_header_title)).setText(m_title);
	        	}
	        	if(m_msg != null) {
	        		((TextView)findViewById(R.id.generic_body_msg)).setText(m_msg);
	        	}
	        	if(m_btnLabel != null) {
	        		((TextView)findViewById(R.id.generic_accept_btn)).setText(m_btnLabel);
	        	}
	        	
	        	// With a bonus attached the close button stays hidden, so the screen can only be
	        	// left through accept or the back button, both of which return the id.
	        	if(m_userBonusId == null) {
		        	// no user bonus attached, so allow the screen to be closed
		        	findViewById(R.id.generic_close_btn).setVisibility(View.VISIBLE);
	        	}
	        }
	    }
	}

}
