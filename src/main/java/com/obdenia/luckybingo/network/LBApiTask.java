/*
 * Extends the shared API task so each request carries the stored user, device and session
 * identifiers plus a random salt. Each successful reply is unpacked into shared preferences and
 * app-wide singletons before the response is returned. The constructors fill the request
 * parameters. doInBackground runs the base request and, when the reply has no error key, saves
 * account info, dashboard sections, known-user records and the billboard through one preferences
 * editor that is committed once. The session_id saved from one reply is what the next task sends.
 * The progress dialog keeps the base behaviour but shows its own image.
 */
package com.obdenia.luckybingo.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.network.ApiTask;
import com.obdenia.util.Dashboard;
import com.obdenia.util.LLLog;
import com.obdenia.util.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBApiTask extends ApiTask {
    private static final String TAG = "LBApiTask";

    public LBApiTask(Context context, String api_action) {
        super(context, api_action);
        initialization(context);
    }

    public LBApiTask(Context context, String api_action, String method, String uri) {
        super(context, api_action, method, uri);
        initialization(context);
    }

    /**
     * Runs from each constructor after the base constructor, so m_apiRequest must already exist by
     * then. device_id and session_id are sent as null when the prefs hold no value; session_id is
     * the one doInBackground stored from the last dashboard reply. The salt is a fresh
     * non-negative int per task, from 0 up to one below Integer.MAX_VALUE.
     */
    protected void initialization(Context context) {
        // load the user and device identifiers from the prefs file
        int ll_user_id = UserInfo.getSharedInstance().getUserId();
        SharedPreferences sPrefs = UserInfo.getSharedInstance().getSharedPrefs();
        String device_id = sPrefs.getString("device_id", null);
        String device_type = context.getString(R.string.device_type);
        String session_id = sPrefs.getString("session_id", null);
        int salt = (int) (Math.random() * Integer.MAX_VALUE);
        m_apiRequest.setParameter("ll_user_id", ll_user_id);
        m_apiRequest.setParameter("device_id", device_id);
        m_apiRequest.setParameter("device_type", device_type);
        m_apiRequest.setParameter("session_id", session_id);
        m_apiRequest.setParameter("salt", salt);
        m_apiRequest.setLog( true );
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[]) Derived
     * class can override this method to perform custom work then call the base
     * class method
     */
    @Override
    protected JSONObject doInBackground( Void... ops ) {
        // Runs on the background thread. The base call does the request and may return null, in
        // which case nothing is saved and null is returned.
        JSONObject jsonResponse = super.doInBackground(ops);
        if (jsonResponse != null) {
            boolean error = jsonResponse.has("error");
            // Only replies without an error key touch prefs or singletons; an error reply is
            // returned unchanged for the caller to handle.
            if(!error){
                SharedPreferences sp = UserInfo.getSharedInstance().getSharedPrefs();
	            // All writes below go through this one shared editor and are committed together by
	            // commitEditor after both blocks.
	            SharedPreferences.Editor ed = UserInfo.getSharedInstance().getSharedPrefsEditor();
		    /*
		     * read the new account info and save it into the prefs file
		     */
	            JSONObject accountInfo = jsonResponse.optJSONObject("account_info");
	            if (accountInfo != null) {
	                String tAccountInfo = "{}";
	                try {
	                    JSONObject oldJsonAccount = new JSONObject(sp.getString("account_info", tAccountInfo));
	                    int coinsEarned = 0;
	                    // coins_delta records only the direction of change against the previously
	                    // stored account. Stored 100 and new 120 gives 1, stored 120 and new 100
	                    // gives -1, and equal coins or no stored account ({} from the default)
	                    // gives 0. A missing coins key throws, and the JSONException also skips
	                    // saving account_info.
	                    if (oldJsonAccount != null && oldJsonAccount.length() > 0) {
	                        if (oldJsonAccount.getInt("coins") < accountInfo.getInt("coins")) {
	                            coinsEarned = 1;
	                        } else if (oldJsonAccount.getInt("coins") > accountInfo.getInt("coins")) {
	                            coinsEarned = -1;
	                        }
	                    }
	                    ed.putInt("coins_delta", coinsEarned);
	                    ed.putString("account_info", accountInfo.toString());
	                    // user_bonuses is always rewritten, as [] when the account has none, so
	                    // bonuses from an earlier reply do not linger.
	                    if (accountInfo.has("user_bonuses")) {
	                        ed.putString("user_bonuses", accountInfo.getJSONArray("user_bonuses").toString());
	                    } else {
	                        ed.putString("user_bonuses", "[]");
	                    }
	                } catch (JSONException e) {
	                    LLLog.e(TAG, e);
	                }
	            }
			/*
			 * read the dashboard from the server, stringify its parts and
			 * save them into the shared preferences file
			 */
	            JSONObject dashBoard = jsonResponse.optJSONObject("data");
	            if (dashBoard != null) {
	                JSONObject giftData = dashBoard.optJSONObject("gift_data");
	                // Gift data and the whole dashboard go to their singletons before any prefs
	                // parsing, so a JSONException further down does not undo them.
	                if (giftData != null) {
	                    GiftInfo.getSharedInstance().setGiftInfo(giftData);
	                }
	                Dashboard.getSharedInstance().setDashboard(dashBoard);
	                try {
	                    JSONObject jsUserInfo = dashBoard.optJSONObject("user_info");
	                    if (jsUserInfo != null) {
	                        // A missing ll_user_id sets the stored user id to 0, which keeps the
	                        // logged-in flag at the end from being set on this reply.
	                        UserInfo.getSharedInstance().setUserId(jsUserInfo.optInt("ll_user_id", 0));
	                        ed.putString("ll_user_name", jsUserInfo.optString("ll_user_name", "unknown user"));
	                        long facebook_id = jsUserInfo.optLong("facebook_id", 0l);
	                        ed.putLong("facebook_id", facebook_id);
	                        ed.putString("user_info", jsUserInfo.toString());

	                        // known_users is a JSON array of {email, lab_tutorial_complete}
	                        // records kept across logins. An unreadable stored string throws and
	                        // skips the rest of this block.
	                        JSONArray knownUsers = new JSONArray(UserInfo.getSharedInstance().getSharedPrefs().getString("known_users", "[]"));
	                        if (knownUsers == null || knownUsers.length() == 0) {
	                            knownUsers = new JSONArray();
	                        }
	                        boolean newUser = true;
	                        // Each entry whose email matches restores lab_tutorial_complete (only
	                        // when it is true) and current_time_in_millis into the prefs; if
	                        // several entries match, all are applied and the last one wins for the
	                        // time. A user_info without email throws here, so the later dashboard
	                        // keys are not saved.
	                        for (int i = 0; i < knownUsers.length(); i++) {
	                            if (jsUserInfo.getString("email").equals(knownUsers.getJSONObject(i).getString("email"))) {
	                                if (knownUsers.getJSONObject(i).optBoolean("lab_tutorial_complete") == true) {
	                                    ed.putBoolean("lab_tutorial_complete", true);
	                                }
                                    if (knownUsers.getJSONObject(i).has("current_time_in_millis")) {
                                        ed.putLong("current_time_in_millis", knownUsers.getJSONObject(i).getLong("current_time_in_millis"));
                                    }
	                                newUser = false;
	                            }
	                        }
	                        // A first-seen email is appended with lab_tutorial_complete false;
	                        // known_users is only rewritten in this case.
	                        if (newUser) {
	                            knownUsers.put(new JSONObject().put("email", jsUserInfo.getString("email"))
	                                    .put("lab_tutorial_complete", false));
	                            ed.putString("known_users", knownUsers.toString());
	                        }
	                        UserInfo.getSharedInstance().setBannedFromChat(jsUserInfo.optInt("banned_from_chat", 0));
	                    }
	                    // The session_id stored here is the one initialization sends on the next
	                    // request.
	                    if (dashBoard.has("session_id")) {
	                        ed.putString("session_id", dashBoard.getString("session_id"));
	                    }
						/*
						 * if the server sent an upgrade package then save it
						 */
	                    if (dashBoard.has("upgrade_package")) {
	                        ed.putString("upgrade_package", dashBoard.getString("upgrade_package"));
	                    }
	                    if (dashBoard.has("user_stats")) {
	                        ed.putString("user_stats", dashBoard.getJSONObject("user_stats").toString());
	                    }
	                    if (dashBoard.has("currency_cost_table")) {
	                        ed.putString("currency_cost_table", dashBoard.getJSONArray("currency_cost_table").toString());
	                    }
	                    if (dashBoard.has("lucky_charm_cost_table")) {
	                        ed.putString("lucky_charm_cost_table", dashBoard.getJSONArray("lucky_charm_cost_table").toString());
	                    }
	                    if (dashBoard.has("scratch_ticket_info")) {
	                        ed.putString("scratch_ticket_info", dashBoard.getJSONObject("scratch_ticket_info").toString());
	                    }
	                    if (dashBoard.has("extra_scratch_ticket_info")) {
	                        ed.putString("extra_scratch_ticket_info", dashBoard.getJSONObject("extra_scratch_ticket_info").toString());
	                        // Only the first purchase_info entry is read. Its product_id and price
	                        // become the daily bonus SKU and price, with the price kept as the
	                        // text of a double: 0.99 becomes "0.99", and a missing price becomes
	                        // "NaN".
	                        UserInfo.getSharedInstance().setDailyBonusPurchaseSku(dashBoard.optJSONObject("extra_scratch_ticket_info")
														.optJSONArray("purchase_info").optJSONObject(0).optString("product_id"));
	                        UserInfo.getSharedInstance().setDailyBonusPurchasePrice(Double.toString(dashBoard.optJSONObject("extra_scratch_ticket_info").
                                    optJSONArray("purchase_info").optJSONObject(0).optDouble("price_int_do_not_use")));
                        }
	                    if (dashBoard.has("currency_sale_info")) {
	                        ed.putString("currency_sale_info", dashBoard.getJSONObject("currency_sale_info").toString());
	                    }
	                    if (dashBoard.has("new_player_offer")) {
	                        ed.putString("new_player_offer", dashBoard.getJSONObject("new_player_offer").toString());
	                    }
	                    
	                    if (dashBoard.has("game_stats")) {
	                        ed.putString("game_stats", dashBoard.getJSONObject("game_stats").toString());
	                    }
	                    
	                    if (dashBoard.has("ad_assignment")) {
	                        ed.putString("ad_assignment", dashBoard.getJSONArray("ad_assignment").toString());
	                        // An empty ad_assignment marks ads invalid; a non-empty one leaves the
	                        // flag as it was.
	                        if (dashBoard.getJSONArray("ad_assignment").length() < 1) {
	                        	UserInfo.getSharedInstance().setAdsAreValid(false);
	                        }
	                    }

	                    if(jsonResponse.has("billboard")){
	                        JSONObject jsbillboard = jsonResponse.getJSONObject("billboard");
	                        // org.json represents a JSON null as JSONObject.NULL, which equals
	                        // null, so a billboard whose image_url is null is stored as {}. A
	                        // billboard without image_url throws and is not saved, and a reply
	                        // with no billboard key also stores {}.
	                        if(jsbillboard.get("image_url").equals(null)){
	                            ed.putString("billboard", "{}");
	                        } else {
	                        	ed.putString("billboard", jsonResponse.getJSONObject("billboard").toString());
	                        }
	                    } else {
	                        ed.putString("billboard", "{}");
	                    }
	                } catch (JSONException e) {
	                    LLLog.e(TAG, e);
	                }
	            }
	            // Commits whenever the reply had no error key, even if data and account_info were
	            // both absent.
	            UserInfo.getSharedInstance().commitEditor();
	            // Uses the id that may have just been set from user_info, so a reply carrying a
	            // positive ll_user_id marks the user as having logged in.
	            if (UserInfo.getSharedInstance().getUserId() > 0) {
	                UserInfo.getSharedInstance().setHasLoggedInAtLeastOnce(true);
	            }
            }
        }
        return jsonResponse;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obdenia.network.ApiTask#processSuccessOnMainThread(org.json.JSONObject
     * ) Rather than overriding onPostExecute, override this method to perform
     * custom steps after getting the api response
     */
    @Override
    protected void processSuccessOnMainThread( JSONObject jsonResponse ) {
        super.processSuccessOnMainThread(jsonResponse);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obdenia.network.ApiTask#showProgressDialog(android.content.Context) 
     * Override the default progress icon.
     */
    @Override
    protected void showProgressDialog(Context context ) {
    	super.showProgressDialog(context);
    	// m_progressDialog stays null if the base did not create one. The catch covers a missing
    	// progress_image view or drawable, leaving the base image in place.
    	if( m_progressDialog != null ){
    		ImageView img = (ImageView) m_progressDialog.findViewById( R.id.progress_image );
			try{
				img.setImageDrawable(context.getResources().getDrawable(R.drawable.progress_balls));
			}
			catch( Exception ex ){
				LLLog.e(TAG, ex);
			}
    	}
    }

}
