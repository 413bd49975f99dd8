/*
 * Stores server-sent configuration settings as strings in the shared preferences obtained through
 * UserInfo and reads them back as typed values. A JSON payload goes through setDashboard, which
 * writes each name and value pair from two arrays into one preference editor. putInt and the typed
 * getters then work on those same entries. The getters parse the stored string first and fall back
 * to a native preference type when the entry was not saved as a string. Settings live only in the
 * preferences, so the singleton itself carries no state.
 */
package com.obdenia.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard {

    private static final String TAG           = "Dashboard";
    private static final String SETTING_NAME  = "setting_name";
    private static final String SETTING_VALUE = "setting_value";
    private static final String SETTING_TEXT_VALUE = "setting_text_value";
    
    public static final String DASHBOARD = "dashboard";
    public static final String DASHBOARD_STRINGS = "dashboard_strings";

    /**
     * Lazily created on the first getSharedInstance call and cleared by releaseSharedInstance; the
     * next access then builds a new, empty instance while stored settings remain in the
     * preferences.
     */
    private static Dashboard m_sharedInstance = null;

    // Accessor
    public static Dashboard getSharedInstance() {
        if (m_sharedInstance == null) {
          m_sharedInstance = new Dashboard();
        }
        
        return m_sharedInstance;
    }
    public static void releaseSharedInstance() {
        m_sharedInstance = null;
    }

    
    /**
     * Setting names looked up by callers; each must match exactly a setting_name sent in the
     * payload, because setDashboard stores every entry under that name unchanged.
     */
    public final class Key {
        public static final String LIVE_MODE                                = "LIVE_MODE";
        public static final String CHAT_SOCKET_CONNECT_ATTEMPTS             = "chat_socket_connect_attemps";
        public static final String ALLOWED_SOCKET_FAILURES                  = "allowed_socket_failures";
        public static final String ALLOWED_TIME_BETWEEN_SOCKET_FAILURES_SECONDS = "allowed_time_between_socket_failures_seconds";
        public static final String ASL_INCENTIVE_FREQUENCY                  = "asl_incentive_frequency";
        public static final String LIVE_ACTION_AD_PLACEMENT                 = "live_action_ad_placement";
        public static final String PSB_AD_PLACEMENT                         = "psb_ad_placement";
        public static final String EXIT_AD_PLACEMENT                        = "exit_ad_placement";
        public static final String RESUME_AD_PLACEMENT                      = "resume_ad_placement";
        public static final String DAILY_BONUS_AD_PLACEMENT                 = "daily_bonus_ad_placement";
        public static final String INSTANT_AD_PLACEMENT                     = "instant_ad_placement";
        public static final String GIFT_POPUP_FREQUENCY                     = "gift_popup_frequency";
        public static final String LAB_AUTODAUB_COST                        = "LAB_autodaub_cost";
        public static final String TAPJOY_FEATURED                          = "tapjoy_featured";
        public static final String TAPJOY_FEATURED_COUNT                    = "tapjoy_featured_count";
        public static final String TAPJOY_PUBLISHER                         = "tapjoy_publisher";
        public static final String TAPJOY_ADVERTISER                        = "tapjoy_advertiser";
        public static final String TAPJOY_REQUIRED_IB_PLAYS                 = "tapjoy_required_ib_plays";
        public static final String PONTIFLEX                                = "pontiflex";
        public static final String FLURRY                                   = "flurry";
        public static final String LOCALYTICS                               = "localytics";
        public static final String FLURRY_REWARD_FOR_FREE_APP               = "flurry_reward_for_free_app";
        public static final String FLURRY_REWARD_FOR_PAID_APP               = "flurry_reward_for_paid_app";
        public static final String NOTIFY_IF_NOT_LAUNCHED_HOURS             = "notify_if_not_launched_hours";
        public static final String NOTIFY_IF_NO_ACCOUNT_HOURS               = "notify_if_no_account_hours";
        public static final String TUTORIAL_ON                              = "tutorial_on";
        public static final String VIDEO_INSUFFICIENT_COINS_AD              = "video_insufficient_coins_ad";
        public static final String VIDEO_INSUFFICIENT_COINS_INTERVAL_TIME   = "video_insufficient_coins_interval_time";
        public static final String VIDEO_INSUFFICIENT_COINS_AWARDED         = "video_insufficient_coins_awarded";
        public static final String HAS_NOT_MADE_PURCHASE                    = "has_not_made_purchase";
        public static final String FLURRY_OFFERWALL_COINS                   = "flurry_offerwall_coins";
        public static final String IB_DEFAULT_BET                           = "IB_default_bet";
        public static final String IB_DEFAULT_BET_PERCENT                   = "IB_default_bet_percent";
        public static final String TUTORIAL_COMPLETE_COINS_AWARDED          = "tutorial_complete_coins_awarded";
        public static final String DEFAULT_CURRENCY_PACKAGE_ID              = "default_currency_package_id";
        public static final String DEFAULT_CURRENCY_PACKAGE_ID_COST         = "default_currency_package_id_cost";
        public static final String LL_LOCALYTICS							= "LL_localytics";
        public static final String CHARTBOOST								= "chartboost";
        public static final String FACEBOOK_CONNECT_INCENTIVE               = "LB_fb_connect_bonus";
        public static final String FACEBOOK_POST_TO_WALL                    = "facebook_post_to_wall";
        public static final String REFERRER_BONUS_COINS                     = "referrer_bonus_coins";
        public static final String REFERRAL_BONUS_COINS                     = "referral_bonus_coins";
        public static final String PLAYHAVEN								= "playhaven";
        public static final String HIGH_ROLLER_ROOM_SKU                     = "high_roller_room_sku";
        public static final String HIGH_ROLLER_ROOM_SKU_PRICE               = "high_roller_room_sku_price";
        public static final String HIGH_ROLLER_NUM_CARDS                    = "num_cards_high_roller_room";
        public static final String SPONSORPAY_ADVERTISER                    = "sponsorpay_advertiser"; 
        public static final String AARKI                                    = "aarki";
        public static final String SESSIONS_UNTIL_OFFER                     = "sessions_until_offer";
        public static final String AD_ASSIGNMENT                            = "ad_assignment";
        public static final String MOPUB_CONVERSION_TRACKING                = "mopub_conversion_tracking";
        public static final String RATE_GAME_POPUP_FREQUENCY                = "rate_game_popup_frequency";
		public static final String LB_MAX_USER_ID_TO_FIRST_PROMPT_TO_RATE_NO_DELAY = "LB_max_user_id_to_first_prompt_to_rate_no_delay";
		public static final String LB_DAYS_BEFORE_FIRST_PROMPT_TO_RATE_GAME = "LB_days_before_first_prompt_to_rate_game";
		public static final String LB_DAYS_PLAYED_BETWEEN_PROMPTS_TO_RATE_GAME = "LB_days_played_between_prompts_to_rate_game";
		public static final String LB_MAX_PROMPTS_TO_RATE_GAME = "LB_max_prompts_to_rate_game";
		public static final String LB_PROMPT_USER_TO_RATE_GAME = "LB_prompt_user_to_rate_game";
		public static final String SESSION_M = "sessionm";
        public static final String SIGNIN_DELAY                = "sign_in_delay";
    }
    
    /**
     * Constant setting values; since settings are stored as strings, these can be compared
     * directly with getString results.
     */
    public final class Value {
        public static final String POLLING    = "POLLING";
        public static final String PUSHER     = "PUSHER";
        public static final String SOCKET     = "SOCKET";
        public static final String PUBNUB = "PUBNUB";
    }
    
    //private constructor
    private Dashboard(){}
    
    /**
     * Reads the array under jsonKeyDashboard and stores, for each element, the string under
     * jsonKeyValue against its setting_name. For example,
     * {"dashboard":[{"setting_name":"tutorial_on","setting_value":"1"}]} leads to
     * putString("tutorial_on", "1").
     */
    private void setDashboard(JSONObject data, String jsonKeyDashboard, String jsonKeyValue) {
        
        // optJSONArray returns null when the key is absent or not an array, so nothing is written
        // and commitEditor is not called.
        final JSONArray jaSettings = data.optJSONArray(jsonKeyDashboard);
        
        if (jaSettings != null) {
            // One editor is reused for the whole loop, so all entries are committed together by
            // the single commitEditor call after it.
            final SharedPreferences.Editor editor = UserInfo.getSharedInstance().getSharedPrefsEditor();
            final int len = jaSettings.length();
            for (int i = 0; i < len; ++i) {
                try {
                    // An element missing setting_name or the value field throws JSONException. It
                    // is logged and only that element is skipped, and the loop continues with the
                    // next index.
                    final String name = jaSettings.getJSONObject(i).getString(SETTING_NAME);
                    final String val  = jaSettings.getJSONObject(i).getString(jsonKeyValue);
                    editor.putString(name, val);
                    LLLog.i(TAG, name + " = " + val);
                }
                catch (JSONException e) {   LLLog.e(TAG, e); }
            }
            // Any entries put before a JSONException are still committed here, so a partly
            // malformed array still stores its readable elements.
            UserInfo.getSharedInstance().commitEditor();
        }
    }
    
    /**
     * Both arrays write into the same preference keys, and dashboard_strings is processed second.
     * A name present in both arrays therefore ends up with its setting_text_value. A null payload
     * is ignored.
     */
    public void setDashboard(JSONObject data) {
        if (data != null) {
            setDashboard(data, DASHBOARD, SETTING_VALUE);
            setDashboard(data, DASHBOARD_STRINGS, SETTING_TEXT_VALUE);
        }
    }
    
    /**
     * Writes the number as a string, matching how setDashboard stores values, so getInt parses it
     * back through the string path.
     */
    public void putInt(String key, int val) {
        final SharedPreferences.Editor editor = UserInfo.getSharedInstance().getSharedPrefsEditor();
        editor.putString(key, Integer.toString(val));
        UserInfo.getSharedInstance().commitEditor();
    }
    
    public int getInt(String key) {
        // A missing or unreadable setting reads as 0.
        return getInt(key, 0);
    }
    
    /**
     * A stored "25" gives 25. A stored "abc" throws NumberFormatException, which the outer catch
     * turns into defaultVal. An entry saved as a native int makes getString throw
     * ClassCastException, which the inner catch turns into a getInt read. Any other type also
     * fails that getInt and ends up as defaultVal.
     */
    public int getInt(String key, int defaultVal) {
        int retval = defaultVal;
        try {
            try {
                // Values are normally stored as strings (see setDashboard() and putInt())
                retval = Integer.parseInt(
                            UserInfo.getSharedInstance().getSharedPrefs().getString(key, Integer.toString(defaultVal))
                         );
            }
            // Value was an actual Integer instead!
            catch (ClassCastException e) {
                // Reached only when the key holds a non-String preference; a non-int type here
                // throws again and the outer catch supplies defaultVal.
                retval = UserInfo.getSharedInstance().getSharedPrefs().getInt(key, defaultVal);
            }
        }
        catch (Exception e) { retval = defaultVal; /* Unreadable value, use default */ }
        
        return retval;
    }
    
    public boolean getBoolean(String key) {
        // A missing or unreadable setting reads as false.
        return getBoolean(key, false);
    }
    
    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case and never throws, so a
     * stored "1" or "yes" reads as false, not as defaultVal.
     */
    public boolean getBoolean(String key, boolean defaultVal) {
        boolean retval = defaultVal;
        try {
            try {
                // Values are normally stored as strings (see setDashboard() and putInt())
                retval = Boolean.parseBoolean(
                            UserInfo.getSharedInstance().getSharedPrefs().getString(key, Boolean.toString(defaultVal))
                         );
            }
            // Value was stored as an int instead!
            catch (ClassCastException e) {
                // For an int-typed entry, any nonzero value is true. The default is mapped to 1 or
                // 0 so a missing key still yields defaultVal.
                retval = 0 != UserInfo.getSharedInstance().getSharedPrefs().getInt(key, defaultVal ? 1 : 0);
            }
        }
        catch (Exception e) { retval = defaultVal; /* Unreadable value, use default */ }
        
        return retval;
    }
    
    public long getLong(String key) {
        // A missing or unreadable setting reads as 0.
        return getLong(key, 0);
    }
    
    /**
     * Same string-then-native order as getInt. An entry saved as a native int is not a Long, so
     * getLong throws ClassCastException in the inner catch and the outer catch returns defaultVal.
     */
    public long getLong(String key, long defaultVal) {
        long retval = defaultVal;
        try {
            try {
                // Values are normally stored as strings (see setDashboard() and putInt())
                retval = Long.parseLong(
                            UserInfo.getSharedInstance().getSharedPrefs().getString(key, Long.toString(defaultVal))
                         );
            }
            // Value was an actual Long instead!
            catch (ClassCastException e) {
                retval = UserInfo.getSharedInstance().getSharedPrefs().getLong(key, defaultVal);
            }
        }
        catch (Exception e) { retval = defaultVal; /* Unreadable value, use default */ }
        
        return retval;
    }
    
    public String getString(String key) {
        // Returns null when the key is absent.
        return getString(key, null);
    }
    
    /**
     * Reads the raw stored string without any try block, so an entry saved as a non-String type
     * lets the ClassCastException from getString reach the caller instead of yielding defaultVal.
     */
    public String getString(String key, String defaultVal) {
        return UserInfo.getSharedInstance().getSharedPrefs().getString(key, defaultVal);
    }
}
