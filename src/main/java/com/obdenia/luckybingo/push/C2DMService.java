/*
 * Turns an incoming push message into a status-bar notification, unless the user has switched
 * new-game push notifications off in the default shared preferences. It runs on the IntentService
 * worker thread after C2DMBroadcastReceiver forwards the push intent here. The header, title and
 * message extras of that intent become the ticker, the title and the body, and tapping the
 * notification opens LBLoginScreen.
 */
package com.obdenia.luckybingo.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdenia.luckybingo.LBLoginScreen;
import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.utils.ObdeNiaLogger;

public class C2DMService extends IntentService{
	
		/**
		 * A single fixed id means each new push replaces the previous notification instead of
		 * adding another one.
		 */
		private static final int NOTIFICATION_PUSH_ID = 87923;
		private static final String C2DM_APPLICATION_SERVER_ID = "push-server@example.com";
		private ObdeNiaLogger llLogger;
		
		public C2DMService(){
			super(C2DM_APPLICATION_SERVER_ID);
		}
		
		protected void onHandleIntent(Intent intent) {
			llLogger = new ObdeNiaLogger(getString(R.string.LL) + getClass().getName());
			llLogger.debugLog("I was awakend by C2DM!");
			llLogger.debugLog("message: " + intent.getStringExtra(getString(R.string.PUSH_MESSAGE)));
			
			SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
			
			// Defaults to true, so notifications show until the preference is explicitly set to
			// false.
			if(userInfo.getBoolean(getString(R.string.NEW_GAME_PUSH_NOTIFICATIONS), true)){
				
				// Show a notification
				
				 String ns = Context.NOTIFICATION_SERVICE;
				 NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
				 
				 CharSequence tickerText = intent.getStringExtra(getString(R.string.PUSH_HEADER));
				 long when = System.currentTimeMillis();
				 Notification notification = new Notification(R.drawable.lb_tiny_icon, tickerText, when);
				 
				 Context context = getApplicationContext();
				 CharSequence contentTitle = intent.getStringExtra(getString(R.string.PUSH_TITLE));
				 CharSequence contentText = intent.getStringExtra(getString(R.string.PUSH_MESSAGE));
				 Intent notificationIntent = new Intent(this, LBLoginScreen.class);
				 PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				 
				 notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				 // Auto-cancel clears the notification once it is tapped, while sound and lights
				 // use the device defaults.
				 notification.flags |= Notification.FLAG_AUTO_CANCEL;
				 notification.defaults |= Notification.DEFAULT_SOUND;
				 notification.defaults |= Notification.DEFAULT_LIGHTS;
				 mNotificationManager.notify(NOTIFICATION_PUSH_ID, notification);
			}
		}
		
		
		
}
