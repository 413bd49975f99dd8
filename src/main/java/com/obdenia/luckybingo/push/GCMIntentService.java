/*
 * Receives push registration results and messages on an IntentService worker thread and turns
 * messages into a status bar notification. runIntentInService acquires a shared partial wake lock
 * and starts the service. onHandleIntent routes by action and releases the lock in finally, so
 * each start pairs with one handled intent. A new registration id is passed to
 * GCMServerUtilities.register, and a message is shown unless the user's push settings suppress it.
 */
package com.obdenia.luckybingo.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.obdenia.luckybingo.LBLoginScreen;
import com.obdenia.luckybingo.R;
import com.obdenia.util.LLLog;
import com.obdenia.util.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
	private static final String TAG = "GCMIntentService";
    /**
     * Class object guarding creation and release of the static wake lock, which is shared across
     * all calls.
     */
    private static final Object LOCK = GCMIntentService.class;
    /**
     * One fixed notification id, so each new push replaces the notification shown for the previous
     * one.
     */
    private static final int NOTIFICATION_PUSH_ID = 87923;
    
    private static PowerManager.WakeLock sWakeLock;
    
    public GCMIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super(GCMCommonUtilities.SENDER_ID);
    }
    
    /**
     * Launches this intent service. If no wakelock is held, acquires it.
     */
    static void runIntentInService(Context context, Intent intent) {
        synchronized(LOCK) {
            // The lock is created once per process and then reused. Being reference-counted, each
            // acquire here needs one release in onHandleIntent before the device may sleep.
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(
                        Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
            }
        }
        sWakeLock.acquire();
        intent.setClassName(context, GCMIntentService.class.getName());
        context.startService(intent);
    }


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	public final void onHandleIntent( Intent intent) {
        try {
            String action = intent.getAction();
            Context context = getApplicationContext();
            // Intents with any other action are ignored but still release the wake lock.
            if (action.equals(GCMCommonUtilities.RECEIVED_REGISTRATION_ID_FROM_GOOGLE)) {
                handleRegistration(context, intent);
            } else if (action.equals(GCMCommonUtilities.RECEIVED_C2DM_MESSAGE_FROM_GOOGLE)) {
            	handleMessage(context, intent);
            }
        } finally {
            // Release the power lock, so phone can get back to sleep.
            // The lock is reference-counted by default, so multiple
            // messages are ok.
            synchronized(LOCK) {
                // Sanity check for null
                if (sWakeLock != null) {
                    sWakeLock.release();
                }
            }
        }
    }

	private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMCommonUtilities.REGISTRATION_ID);
        String unregistered = intent.getStringExtra(GCMCommonUtilities.UNREGISTERED);
        String error = intent.getStringExtra(GCMCommonUtilities.ERROR);

        // Checked in this order, so an intent carrying a registration id counts as a registration
        // even if other extras are set. Only that case contacts the server, and register blocks
        // this worker thread on network I/O.
        if (registrationId != null) {
            LLLog.d(TAG, "Device registered: regId = " + registrationId);
            GCMServerUtilities.register(context, registrationId);
        } else if (unregistered != null) {
        	LLLog.d(TAG, "Device unregistered");
        } else if (error != null) {
        	LLLog.d(TAG, "Received error: " + error);
        }
	}

	private void handleMessage(Context context, Intent intent) {

        String data = intent.getStringExtra( GCMCommonUtilities.PUSH_DATA);
		try {
			// A message without the data extra is dropped without a log.
			if( data != null ){
				JSONObject payload = new JSONObject( data );
			
				boolean disableAll = UserInfo.getSharedInstance().getDisableAllPushNotifications() ;
				boolean disableGifts = UserInfo.getSharedInstance().getDisableGiftPushNotifications();
				// The tag key is required: a payload without it throws JSONException and no
				// notification is shown.
				boolean giftMessage = payload.getString(GCMCommonUtilities.TAG).equalsIgnoreCase(GCMCommonUtilities.GIFT);
				
				// Disabling all pushes blocks every message, while disabling gift pushes blocks
				// only gift-tagged ones. For example, with gifts disabled, tag "Gift" is dropped
				// and tag "news" is shown.
				if( !disableAll && !(disableGifts && giftMessage) ){
					generateNotification( context
										, payload.optString(GCMCommonUtilities.PUSH_TITLE)
										, payload.optString(GCMCommonUtilities.PUSH_MESSAGE) 
										, payload.optString(GCMCommonUtilities.PUSH_HEADER)
										, payload.optString(GCMCommonUtilities.PUSH_URL));
				}
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}

	private static void generateNotification(Context context, String title, String message, String header, String url) {
        int icon = R.drawable.lb_tiny_icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // header becomes the ticker text shown when the notification arrives; title and message
        // fill the expanded view.
        Notification notification = new Notification(icon, header, when);
        String notificationTitle = title;
        String notificationMessage = message;
	    // Tapping opens the login screen unless a non-empty url is given, in which case a view
	    // intent for that url is used instead.
	    Intent notificationIntent = new Intent(context, LBLoginScreen.class);
	    if(url != null && !url.equals(""))
	    {
	    	try
	    	{
	    		notificationIntent = new Intent(Intent.ACTION_VIEW);
	    	    notificationIntent.setData(Uri.parse(url));
	    	}
	    	catch(Exception ex)
	    	{
	    		LLLog.e(TAG, ex);
	    	}
	    }

	    PendingIntent intent =
	            PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    notification.setLatestEventInfo(context, notificationTitle, notificationMessage, intent);
	    // Auto-cancel removes the notification once it is tapped; sound and lights use the device
	    // defaults.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;	
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_LIGHTS;
	    
	    notificationManager.notify(NOTIFICATION_PUSH_ID, notification);
	}
}
