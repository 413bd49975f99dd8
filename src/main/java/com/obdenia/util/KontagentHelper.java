/*
 * Reports app analytics to the Kontagent library. Most events are sent as custom events: an event
 * name, a category in "st1", optional detail in "st2" and "st3", and a level "l" taken from stored
 * account info. startSession must succeed with a positive user id before any event method sends
 * anything, because shouldSendEvents checks that flag and the current user id on every call.
 * applicationAdded starts a background task that waits up to five seconds for install referral
 * parameters. That task then reports the install, device information and a heartbeat, marks the
 * install as reported, and may post the referral parameters to the user acquisition endpoint
 * afterwards.
 */
package com.obdenia.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.kontagent.Kontagent;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.luckybingo.utils.ReferralReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KontagentHelper {

    public static final String TAG = "KontagentHelper";

    public static final String PLAY = "play";

    public static final String AUTODAUB = "autodaub";

    // st2 actions
    public static final String ACCEPT = "accept";
    public static final String PLAY_AGAIN = "play_again";
    public static final String CONTINUE = "continue";
    public static final String NEXT_AD = "next_ad";
    public static final String BACK = "back";
    public static final String INVITE_CONTACTS = "invite_contacts";
    public static final String INVITE_FACEBOOK_FRIENDS = "invite_facebook_friends";
    public static final String CONNECT_WITH_FACEBOOK = "connect_with_facebook";
    public static final String BUY = "buy";
    public static final String CANCEL = "cancel";
    public static final String BUY_CARD = "buy_card";
    public static final String SHOWN = "shown";
    public static final String CLEAR = "clear";

    public static final String BUY_COINS = "buy_coins";
    public static final String FREE_COINS = "free_coins";
    public static final String FREE_GIFTS = "free_gifts";
    public static final String PAY_TABLE = "pay_table";

    public static final String PAYMENT = "payment";

    public static final String BINGO_HELL = "bingo_hell";
    public static final String ALL_IN = "all_in";

    // login / logout
    public static final String SEND_PASSWORD = "send_password";
    public static final String LOGOUT = "logout";

    // misc
    public static final String CHECKIN = "checkin";
    public static final String HOW_TO_PLAY = "how_to_play";

    public static final String SESSION_M_PORTAL = "session_m_portal";

    public static final String SETTINGS = "settings";

    public static final String FACEBOOK = "facebook";

    public static final String PSB = "PSB";

    // ad types
    public static final String INTERSTITIAL = "interstitial";
    public static final String VIDEO = "video";
    public static final String STATIC = "static";

    // ad status
    public static final String COMPLETED = "completed";
    public static final String NOT_COMPLETED = "not_completed";
    public static final String FAILED = "failed";

    public static final String MAX = "max";

    // markets
    public static final String GOOGLE_PLAY_MARKET = "google_play_market";
    public static final String AMZN_MARKET = "amazon_market";

    /**
     * Set to true only by startSession, and only when the user id is positive. Nothing in this
     * class resets it. shouldSendEvents reads it before every event.
     */
    private static boolean sessionStarted = false;

    /**
     * The key depends on the market. KontagentPollInstallReceiver also appends it to the device id
     * before hashing, so the same device gets a different hashed id in each market.
     */
    private static final String getAppId(){
        return Consts.isGooglePlayApp() ? "YOUR_KONTAGENT_API_KEY_GOOGLE_PLAY":"YOUR_KONTAGENT_API_KEY_AMAZON";
    }

    /**
     * doInBackground runs off the UI thread and sets m_shouldSendInstallReferrer. AsyncTask runs
     * onPostExecute after doInBackground returns, and that is where the flag is read.
     */
    private static class KontagentPollInstallReceiver extends AsyncTask<Void, Void, Void> {
        private boolean m_shouldSendInstallReferrer = false;
        private final Context m_context;
        
        public KontagentPollInstallReceiver(Context context) {
            m_context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loop stops at the first non-empty referral map or after 5000 ms. For example, if
            // parameters appear after 250 ms, about three polls happen. If the thread is
            // interrupted, the stack trace is printed and whatever map was read last is used.
            long startTime = System.currentTimeMillis();
            Map<String,String> referrerParams = new HashMap<String,String>();
            try {
                while (System.currentTimeMillis() < startTime + (5 * 1000)) {
                    referrerParams = ReferralReceiver.retrieveReferralParams(m_context);
                    Set<String> result = referrerParams.keySet();
                    if (!result.isEmpty()) {
                        break;
                    }
                    // Check every 100 ms, for up to 5 seconds
                    Thread.sleep(100);
                }
    
            } catch (InterruptedException e) {
                e.printStackTrace();
            } 
            // The user id is built by keeping only the characters listed in the string,
            // upper-casing them, and taking the MD5 of that text with the app key appended. For
            // example, "ab-12" becomes "AB12", which is then hashed as "AB12" plus the key.
            String android_id = Settings.Secure.getString(
                    m_context.getContentResolver(), Settings.Secure.ANDROID_ID); 

            String userid = "";
            for (int i=0; i<android_id.length(); i++) {
                char ch = android_id.charAt(i);
                if ("01234567890abcdefABCDEF".indexOf(ch) >= 0) {
                    userid += Character.toUpperCase(ch);
                }
            }
            userid = SimpleMD5.MD5(userid + KontagentHelper.getAppId());
            
            Map<String,String> optionalParameters = new HashMap<String, String>();
            // "su" is sent with the install only when referral parameters were found. Otherwise
            // applicationAdded receives an empty map.
            if (!referrerParams.keySet().isEmpty()) { 
                Map<String,String> uccParameters = new HashMap<String, String>(); 
                optionalParameters.put("su", userid);
                uccParameters.put("su", userid);
                // UTM fields map to the subtypes in order: source to st1, campaign to st2, content
                // to st3. A field that is absent is left out.
                if (referrerParams.get("utm_source") != null) {
                    uccParameters.put("st1", referrerParams.get("utm_source"));
                }
                if (referrerParams.get("utm_campaign") != null) {
                    uccParameters.put("st2", referrerParams.get("utm_campaign"));
                }
                if (referrerParams.get("utm_content") != null) {
                    uccParameters.put("st3", referrerParams.get("utm_content"));
                }
                // The click is reported, and the later referrer post scheduled, only when a
                // utm_source was present. Campaign or content alone does not trigger either.
                if (uccParameters.get("st1") != null) {
                    // if st1 is null, then it didn't come from an ad
                    Kontagent.undirectedCommunicationClick(false, "ad", uccParameters);
                    m_shouldSendInstallReferrer = true;
                }
            }   
            // The install is reported whether or not any referral data arrived.
            Kontagent.applicationAdded(optionalParameters);

            // Device info
            Map<String,String> device_information_parameters = referrerParams;
            device_information_parameters.clear();

            String sdk_version = "5.7-67-8-14-0";
            device_information_parameters.put("v_maj", sdk_version);

            String device_model = android.os.Build.MODEL;
            String device_manufacturer = android.os.Build.MANUFACTURER;
            String device_os_version = android.os.Build.VERSION.SDK;

            TelephonyManager telephonyManager = (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier_name = null;
            if (telephonyManager != null) {
                carrier_name = telephonyManager.getNetworkOperatorName();
            }

            // It is *in theory* possible for any of these values to be null,
            // so we protect them.
            if (device_manufacturer == null) {
                device_manufacturer = "null";
            }
            device_information_parameters.put("m", device_manufacturer);
            if (device_os_version == null) {
                device_os_version = "null";
            }
            else {
                device_os_version = "android_" + device_os_version;
            }
            device_information_parameters.put("os", device_os_version);
            if (device_model == null) {
                device_model = "null";
            }
            device_information_parameters.put("d", device_model);
            if (carrier_name == null) {
                carrier_name = "null";
            }
            device_information_parameters.put("c", carrier_name);

            Kontagent.sendDeviceInformation(device_information_parameters);


            Kontagent.heartbeat();
            
            // Once stored, this flag makes later applicationAdded calls return early. It is set
            // even when the referral wait was interrupted.
            UserInfo.getSharedInstance().setKontagentAppAdded(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread. The referrer post starts only if the background step reported
            // an ad click.
            if (m_shouldSendInstallReferrer) {
                new SendInstallReferrer(m_context).execute();
            }
        }

        /**
         * Sends a silent request named "install_referrer" to the user acquisition URL, with no
         * progress dialog. The constructor reads the referral parameters again and copies each key
         * and value onto the request.
         */
        private class SendInstallReferrer extends LBApiTask {

            public SendInstallReferrer(Context context) {
                super(context, "install_referrer", Consts.getUserAcquisitionURL(), Consts.getUmAccessKey());
                
                m_silent = true;
                m_showProgressDialog = false;
                
                Map<String,String> referrerParams = ReferralReceiver.retrieveReferralParams(context);
                Set<String> result = referrerParams.keySet();
                for (String key : result) {
                    m_apiRequest.setParameter(key, referrerParams.get(key));
                }
            }
        }
    }

    /**
     * Both conditions are checked on every call. A user id that later becomes 0 or negative stops
     * events, even after a session has started.
     */
    private static boolean shouldSendEvents() {
        UserInfo u = UserInfo.getSharedInstance();
        int userId = u.getUserId();
        return sessionStarted && userId > 0;
    }

    /**
     * For a user id of 0 or less nothing happens and sessionStarted keeps its old value. The
     * sender id is the decimal user id, so 42 becomes "42".
     */
    public static void startSession(Context context) {
        int userId = UserInfo.getSharedInstance().getUserId();
        if (userId > 0)
        {
            String apiKey = getAppId();
            String senderId = Integer.toString(userId);
            LLLog.d(TAG,"userId is " + senderId);
            HashMap<String, Object> sessionStart = new HashMap<String, Object>();
            sessionStart.put("keySessionApiKey", apiKey);
            sessionStart.put("keySessionMode","production");
            sessionStart.put("keySessionSenderId", senderId);
            // FALSE to prevent automatic session reporting for all
            // activities that use your API key
            sessionStart.put("keySessionAPA",false);

            Kontagent.startSession(context, sessionStart);
            sessionStarted = true;
        }
    }

    /**
     * startSession runs first so that the events below pass the gate, provided a user id is set.
     * Each nested loop sends one event per pair: 8 screens by 8 buttons gives 64 button events, 11
     * games by 5 power-ups gives 55, and 7 popups by 3 actions plus SHOWN gives 28.
     */
    public static void test(Context context) {
        startSession(context);

        String[] screens = {
                "LBInstantGameScreen",
                "LBLiveGameLobbyScreen",
                "LBLiveGameScreen",
                "LBMainScreen",
                "LBGameLobbyScreen",
                "LBPsbGameScreen",
                "InviteFriendsActivity",
                "InviteContactsActivity"
        };

        String[] buttons = {
                SETTINGS,
                BUY_COINS,
                FACEBOOK,
                FREE_COINS,
                FREE_GIFTS,
                INVITE_CONTACTS,
                INVITE_FACEBOOK_FRIENDS,
                PAYMENT
        };

        for( String screen : screens ) {
            for( String btn : buttons ) {
                button(screen, btn);
            }
        }

        String[] games = {
                "The Basics",
                "Chilling",
                "Bingo HELL",
                "Monkey Around",
                "Spellbound",
                "Planet Bingo",
                "The Reef",
                "Saguaro's Siesta",
                "Country Beaver",
                "Princess Sparkle",
                "Fluffy's Booty"
                // add Game here
        };

        String[] powerups = {
                "powerup_2x_payout",
                "powerup_2x_xp",
                "powerup_double_free_spot",
                "powerup_extra_coin_square",
                "powerup_extra_xp_square"
                // add Power up here
        };

        for( String game : games ) {
            for( String pwr : powerups ) {
                powerUp(game, pwr);
            }
        }

        String[] popups = {
                "DailyBonusPopup",
                "DailyBonusPrizePopup",
                "LBAccountPopup",
                "SendGiftPopup",
                "LBIncentiveASL",
                "InviteFriendsActivity",
                "InviteContactsActivity"
        };

        String[] actions = {
                BACK,
                CANCEL,
                ACCEPT
        };

        for( String screen : popups ) {
            for( String btn : actions ) {
                popup(screen, btn);
            }
            popup(screen, SHOWN);
        }

        buyButton("some_sku");

        gameSelected("psb");
        gameSelected("lab");
        gameSelected("ib");

        chatLogin();
        chatLogout();

        // Steps 1 to 14 each get one shown, one quit and one next event.
        for( int i = 1; i < 15; i++ ) {
            tutorialStepShown(i);
            tutorialQuit(i);
            tutorialNext(i);
        }
        tutorialComplete();

        button("LBAdPopup", NEXT_AD);

        String[] adtypes = { INTERSTITIAL, VIDEO, STATIC };
        for( String adtype : adtypes ) {
            adShown("mopub", adtype);
            adFailed("mopub", adtype);
        }

        adVideoCompleted("vungle");
        adVideoNotCompleted("vungle");
        adShown("vungle", "video");
        adFailed("vungle", "video");
    }

	/**
	 * Returns a new mutable map on each call, so callers can add keys freely. Account info is read
	 * as JSON from the stored "account_info" string, which defaults to "{}". For example,
	 * {"level":7} yields {"l":"7"}, while a missing or zero level adds nothing. Malformed JSON
	 * prints a stack trace and returns an empty map.
	 */
	private static Map<String, String> defaultParams() {
		Map<String, String> p = new HashMap<String, String>();
        try {
            JSONObject accountInfo = new JSONObject(UserInfo.getSharedInstance().getSharedPrefs()
                    .getString("account_info", "{}"));
            if( accountInfo.length() > 0 ) {
                int level = accountInfo.optInt("level", 0);
                if( level > 0 ) {
                    p.put("l", Integer.toString(level));
                }
            }
        } catch (JSONException e) {
			e.printStackTrace();
		}
		return p;
	}

    /* chat login/logout */
    public static void chatLogin() {
    	// Chat login and logout use the same category and differ only in the event name.
    	if( shouldSendEvents() ) {
	        Map<String,String> params = defaultParams();
	        params.put("st1", "chat");
	        Kontagent.customEvent("login", params);
    	}
    }

    public static void chatLogout() {
    	if( shouldSendEvents() ) {
	        Map<String,String> params = defaultParams();
	        params.put("st1", "chat");
	        Kontagent.customEvent("logout", params);
    	}
    }

    /**
     * The game name is the event name. The power-up goes in st2 under the category "powerup".
     */
    public static void powerUp(String game, String powerupname) {
    	if( shouldSendEvents() ) {
	        Map<String,String> params = defaultParams();
	        params.put("st1", "powerup");
	        params.put("st2", powerupname);
	        Kontagent.customEvent(game, params);
    	}
    }
    
    /**
     * The screen is the event name and the button goes in st2. The three-argument form below also
     * adds the room as st3.
     */
    public static void button( String screenName, String buttonName ) {
    	if( shouldSendEvents() ) {
    		Map<String,String> params = defaultParams();
    		params.put("st1", "button");
    		params.put("st2", buttonName);
    		Kontagent.customEvent(screenName, params);
    	}
    }

    public static void button( String screenName, String buttonName, String room ) {
    	if( shouldSendEvents() ) {
    		Map<String,String> params = defaultParams();
    		params.put("st1", "button");
    		params.put("st2", buttonName);
    		params.put("st3", room);
    		Kontagent.customEvent(screenName, params);
    	}
    }

    /**
     * The game name is the event. The two-argument form also records the position in st2.
     */
    public static void gameSelected( String gameName ) {
        if( shouldSendEvents() ) {
            Map<String,String> params = defaultParams();
            params.put("st1", "game_selected");
            Kontagent.customEvent(gameName, params);
        }
    }

    public static void gameSelected( String gameName, String position ) {
        if( shouldSendEvents() ) {
            Map<String,String> params = defaultParams();
            params.put("st1", "game_selected");
            params.put("st2", position);
            Kontagent.customEvent(gameName, params);
        }
    }

    /**
     * The SKU itself is the event name, under the category "buy_button".
     */
    public static void buyButton( String sku ) {
    	if( shouldSendEvents() ) {
    		Map<String,String> params = defaultParams();
    		params.put("st1", "buy_button");
    		Kontagent.customEvent(sku, params);
    	}
    }

    /**
     * The button is the event name and the caller's tag goes in st2. outOfCoinsPopup and popup
     * below have the same shape and differ only in st1.
     */
    public static void confirmPopup( String kontagentTag, String buttonName ) {
    	if( shouldSendEvents() ) {
    		Map<String,String> params = defaultParams();
    		params.put("st1", "confirmPopup");
    		params.put("st2", kontagentTag);
    		Kontagent.customEvent(buttonName, params);
    	}
    }

    public static void outOfCoinsPopup( String kontagentTag, String buttonName ) {
        if( shouldSendEvents() ) {
            Map<String,String> params = defaultParams();
            params.put("st1", "outOfCoinsPopup");
            params.put("st2", kontagentTag);
            Kontagent.customEvent(buttonName, params);
        }
    }
    
    public static void popup( String kontagentTag, String buttonName ) {
        if( shouldSendEvents() ) {
            Map<String,String> params = defaultParams();
            params.put("st1", "popup");
            params.put("st2", kontagentTag);
            Kontagent.customEvent(buttonName, params);
        }
    }
    
    public static void roomEntered( String roomName ) {
        if( shouldSendEvents() ) {
            Map<String,String> params = defaultParams();
            params.put("st1", "room_entered");
            Kontagent.customEvent(roomName, params);
        }
    }
    
    /**
     * The event name is "on" or "off", following the new autodaub state.
     */
    public static void autodaub( boolean autoDaubIsNowTurnedOn ) {
        if( shouldSendEvents() ) {
            Map<String,String> params = defaultParams();
            params.put("st1", "autodaub");
            Kontagent.customEvent(autoDaubIsNowTurnedOn ? "on" : "off", params);
        }
    }

    /**
     * Sent as the event "complete_set" in the "lucky_charms" category.
     */
    public static void nowOwnsTroll() {
    	if( shouldSendEvents() ) {
    		Map<String, String> params = defaultParams();
    		params.put("st1", "lucky_charms");
    		Kontagent.customEvent("complete_set", params);
    	}
    }


    //================================
    // Tutorial
    //

    public static void tutorialStepShown( int currentStep ) {
    	// Every tutorial event uses the category "tutorial". Step-based events put "step_" plus
    	// the number in st2, so step 3 becomes "step_3". tutorialComplete sends no step.
    	if( shouldSendEvents() ) {
	        Map<String,String> params = defaultParams();
	        params.put("st1", "tutorial");
	        params.put("st2", "step_" + Integer.toString(currentStep));
	        Kontagent.customEvent("shown", params);
    	}
    }
    public static void tutorialQuit( int currentStep ) {
    	if( shouldSendEvents() ) {
	        Map<String,String> params = defaultParams();
	        params.put("st1", "tutorial");
	        params.put("st2", "step_" + Integer.toString(currentStep));
	        Kontagent.customEvent("quit", params);
    	}
    }
    public static void tutorialComplete() {
    	if( shouldSendEvents() ) {
	        Map<String,String> params = defaultParams();
	        params.put("st1", "tutorial");
	        Kontagent.customEvent("complete", params);
    	}
    }
    public static void tutorialNext( int currentStep ) {
    	if( shouldSendEvents() ) {
	        Map<String,String> params = defaultParams();
	        params.put("st1", "tutorial");
	        params.put("st2", "step_" + Integer.toString(currentStep));
	        Kontagent.customEvent("next", params);
    	}
    }

    /**
     * The status is the event name, with the ad type in st2 and the network in st3. For example,
     * adShown(n, VIDEO) sends the event "shown" with st2 "video".
     */
    private static void ad( String adNetwork, String adType, String adStatus ) {
    	if( shouldSendEvents() ) {
    		Map<String,String> params = defaultParams();
    		params.put("st1", "ad");
    		params.put("st2", adType);
    		params.put("st3", adNetwork);
    		Kontagent.customEvent(adStatus, params);
    	}
    }

    public static void adShown( String adNetwork, String adType ) {
    	ad(adNetwork, adType, SHOWN);
    }

    public static void adFailed( String adNetwork, String adType ) {
    	ad(adNetwork, adType, FAILED);
    }

    /**
     * Both video outcome methods fix the type to VIDEO and only change the status.
     */
    public static void adVideoCompleted( String adNetwork ) {
    	ad(adNetwork, VIDEO, COMPLETED);
    }

    public static void adVideoNotCompleted( String adNetwork ) {
    	ad(adNetwork, VIDEO, NOT_COMPLETED);
    }

    public static void applicationAdded(Context context) {
        // Returns without starting the receiver until a session is active for a positive user id.
        if (!shouldSendEvents())
            return;
        
        // Check if Kontagent's applicationAdded has been called before, if yes no need to call it again. This is to make sure Apa counter 
        // is only increased once 
        if (UserInfo.getSharedInstance().isKontagentAppAdded()) {
            return;
        }
        
        KontagentPollInstallReceiver pollInstallReceiver = new KontagentPollInstallReceiver(context);
        pollInstallReceiver.execute();
    }
}
