/*
 * Schedules and shows local reminder notifications through AlarmManager. startAlarms picks at most
 * one of three reminder kinds from UserInfo state, in priority order: the check-in reminder, then
 * the no-account reminder, then the too-long-since-launch reminder. It registers a repeating alarm
 * whose broadcast comes back to this receiver with a "type" extra. onReceive maps that type to a
 * ticker, title and text and posts a notification that opens LBLoginScreen. Each type constant is
 * used as the extra value, the PendingIntent request code and the notification id, so stopAlarms
 * can cancel by type, and a new notice replaces the old one of the same type.
 */
package com.obdenia.luckybingo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obdenia.util.Dashboard;
import com.obdenia.util.LLLog;
import com.obdenia.util.UserInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
	
	private static final String TAG = "LocalNotificationAlarmReceiver";
	
	/**
	 * Intent extra key. A missing extra reads as 0, which onReceive treats as no notification.
	 */
	private static final String TYPE = "type";
	
	private static final int NOTIFY_NO_ACCOUNT = 101;
	private static final int NOTIFY_TOO_LONG_SINCE_LAUNCH = 102;
	private static final int NOTIFY_CHECK_IN_TO_PSB = 103;
	
	private final boolean m_spoof = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		UserInfo.getSharedInstance().init(context);
		// The alarm set in startAlarms delivers its type here.
		int type = intent.getIntExtra(TYPE, 0);
		LLLog.d(TAG, "onReceive, type is " + type);
		String ticker = null;
		String title = null;
		String desc = null;
		
		switch (type) {
		
			case NOTIFY_CHECK_IN_TO_PSB:
				ticker = context.getString(R.string.notify_checkin_psb_ticker_text);
				title = context.getString(R.string.notify_checkin_psb_title);
				desc = context.getString(R.string.notify_checkin_psb_text);
				break;
			
			case NOTIFY_NO_ACCOUNT:
				ticker = context.getString(R.string.notify_if_no_account_ticker_text);
				title = context.getString(R.string.notify_if_no_account_title);
				desc = context.getString(R.string.notify_if_no_account_text);
				break;
				
			case NOTIFY_TOO_LONG_SINCE_LAUNCH:
				ticker = context.getString(R.string.notify_if_not_launched_ticker_text);
				title = context.getString(R.string.notify_if_not_launched_title);
				desc = context.getString(R.string.notify_if_not_launched_text);
				break;
		
			default:
				// An unknown type is forced to 0, so the check below skips sendNote and no blank
				// notification is posted.
				type = 0;
				LLLog.e(TAG, "Unknown timed notification type received");
				break;
		}
		
		if (type != 0) {
			sendNote(context, type, ticker, title, desc);
		}
	}
	
	private long lastLaunchDeltaMs() {
		int hours = Dashboard.getSharedInstance().getInt("notify_if_not_launched_hours",72/*3 days*/);
		// The cast to long comes before the multiply so large hour settings do not overflow int.
		// For example, the default 72 hours gives 72 × 3,600,000 = 259,200,000 ms. Any value above
		// 596 hours would pass Integer.MAX_VALUE.
		return (long) hours * 60/*min*/* 60/*sec*/ * 1000/*ms*/;
	}
	
	private long noAccountDeltaMs() {		
		int hours = Dashboard.getSharedInstance().getInt("notify_if_no_account_hours", 72/*3 days*/);
		return (long) hours * 60/*min*/* 60/*sec*/ * 1000/*ms*/;
	}
	
	private void sendNote(Context context, int id, String ticker, String title, String desc) {
       NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = new Notification(R.drawable.lb_tiny_icon, ticker, System.currentTimeMillis());
        final Intent notificationIntent = new Intent(context, LBLoginScreen.class);
        
       final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
       
       notification.setLatestEventInfo(context, title, desc, contentIntent);
       // Auto-cancel removes the notice once the user taps it. The sound and lights come from the
       // device defaults.
       notification.flags |= Notification.FLAG_AUTO_CANCEL;
       notification.defaults |= Notification.DEFAULT_SOUND;
       notification.defaults |= Notification.DEFAULT_LIGHTS;
       
        // Send the notification.
        mNotificationManager.notify(id, notification);
	}

	/**
	 * Builds today's 12:00:00 in New York time, leaving the millisecond field as it was. Copying
	 * it into a default-zone calendar keeps the same instant. If that instant has passed, one day
	 * is added. At 15:00 New York time, for example, it returns noon the next day.
	 */
	private Date nextNoonInNewYork() {
	    final Calendar midnight = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
	    midnight.set(Calendar.HOUR_OF_DAY, 12);
	    midnight.set(Calendar.MINUTE, 0);
	    midnight.set(Calendar.SECOND, 0);
	
	    final Calendar startup = new GregorianCalendar();
	    startup.setTimeInMillis(midnight.getTimeInMillis());
	
	    Date startupDate = startup.getTime();
	    Date currentTime = new Date();
	    if (startupDate.getTime() < currentTime.getTime()) {
	        startupDate = new Date(startupDate.getTime() + 24 * 60 * 60 * 1000);
	    }
	    return startupDate;
	}
	
	public void startAlarms(Context context) {
		LLLog.d(TAG, "startAlarms (will call stopAlarms)");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			
			// A logged-in user with the check-in reminder enabled gets only the daily check-in
			// alarm. The other two branches are tried only when this one does not apply.
			if ((UserInfo.getSharedInstance().getUserId() > 0) && UserInfo.getSharedInstance().getPsbCheckinReminder()) {

				stopAlarms(context, NOTIFY_CHECK_IN_TO_PSB); // cancel existing if already running
				Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);
				intent.putExtra(TYPE, NOTIFY_CHECK_IN_TO_PSB);
				PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFY_CHECK_IN_TO_PSB, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// One day, 86,400,000 ms.
				long interval = 1000 * 60 * 60 * 24;

				long triggerAt = UserInfo.getSharedInstance().getPsbCheckinReminderNotifyTime().getTime();
			    // Only one day is added, so a stored time more than a day old still lies in the
			    // past. AlarmManager then fires it at once.
			    if (triggerAt < System.currentTimeMillis()) {
			    	triggerAt += interval;
			    }
			    
				LLLog.d(TAG, "Setting repeating alarm for NOTIFY_CHECK_IN_TO_PSB: RTC " + new Date(triggerAt).toString() + " repeating every " + interval + " ms");
				// RTC follows wall-clock time and does not wake the device, so a due alarm waits
				// until the device is next awake.
				am.setRepeating(AlarmManager.RTC, triggerAt /* millisecond time */, interval, sender );
			}
			                
			else if (!UserInfo.getSharedInstance().getHasLoggedInAtLeastOnce() && (noAccountDeltaMs() > 0)) {
				
				stopAlarms(context, NOTIFY_NO_ACCOUNT); // cancel existing if already running
				Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);
				intent.putExtra(TYPE, NOTIFY_NO_ACCOUNT);
				PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFY_NO_ACCOUNT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				long interval = noAccountDeltaMs();
			    
				LLLog.d(TAG, "Setting repeating alarm for NOTIFY_NO_ACCOUNT: ELAPSED_REALTIME " + interval + " ms, repeating every " + interval + " ms");
				// The first firing is one interval from now on the elapsed-time clock, and it
				// repeats at that interval. With the default of 72 hours, that means every
				// 259,200,000 ms.
				am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval /* millisecond time */, interval, sender );
			}
			
			else if (lastLaunchDeltaMs() > 0 && !UserInfo.getSharedInstance().getDisableAllPushNotifications()) {
				stopAlarms(context, NOTIFY_TOO_LONG_SINCE_LAUNCH); // cancel existing if already running
				Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);
				intent.putExtra(TYPE, NOTIFY_TOO_LONG_SINCE_LAUNCH);
				PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFY_TOO_LONG_SINCE_LAUNCH, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				long interval = lastLaunchDeltaMs();
  
				LLLog.d(TAG, "Setting repeating alarm for NOTIFY_TOO_LONG_SINCE_LAUNCH: ELAPSED_REALTIME " + interval + " ms, repeating every " + interval + " ms");
				am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval /* millisecond time */, interval, sender );
			}
		}
	}
	
	/**
	 * The intent has the same component and request code as the one set in startAlarms. Extras are
	 * not part of intent matching, so this matches the alarm of the given type.
	 */
	public static void stopAlarms(Context context, int type) {
		LLLog.d(TAG, "stopAlarms for type " + type);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			am.cancel(sender);
		}
	}
}
