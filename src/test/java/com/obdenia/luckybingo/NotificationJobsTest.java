package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obdenia.util.LuckyActivity;
import com.obdenia.util.LuckyFragment;
import com.obdenia.util.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Phone;

/** Local reminders, GCM pushes, the older C2DM path and the web view. */
public class NotificationJobsTest extends PhoneTest {

	private final Application m_app = RuntimeEnvironment.getApplication();

	/** A fresh app is a fresh process: no screens of earlier tests count as open. */
	@Before
	public void freshCounts() {
		ReflectionHelpers.setStaticField(LuckyActivity.class, "m_numActivities", 0);
		ReflectionHelpers.setStaticField(LuckyFragment.class, "m_numActivities", 0);
	}

	/** Leaving the app sets the "no account" reminder; it fires a day later and opens the launcher. */
	@Test
	public void reminderFiresAndOpensLogin() throws Exception {
		Phone phone = launch();
		phone.run("back");
		String out = phone.run("alarms 1440");
		assertTrue(out, out.contains("alarm fired: .LocalNotificationAlarmReceiver type=101"));
		assertTrue(out, out.contains("notification: Lucky Bingo — Create your free account and start playing!"));
		phone.run("open-notification 1");
		assertTrue(phone.top() instanceof LBLoginScreen);
		assertTrue(phone.run("notifications").contains("(no notifications)"));
	}

	/** Which reminder startAlarms sets, by state; an unknown type posts nothing. */
	@Test
	public void reminderChosenByState() throws Exception {
		UserInfo.getSharedInstance().init(m_app); // as the screens do before startAlarms
		assertEquals(101, chosen());
		prefs().putBoolean("has_logged_in_at_least_once", true).commit();
		assertEquals(102, chosen());
		prefs().putInt("ll_user_id", 7).putBoolean("psb_checkin_reminder", true).commit();
		long now = System.currentTimeMillis();
		assertEquals(103, chosen());
		assertTrue("within a day: " + m_at, m_at >= now && m_at <= now + 24 * 3600 * 1000L);
		prefs().putBoolean("psb_checkin_reminder", false).putBoolean("all_push_notifications", true).commit();
		assertEquals(0, chosen());

		Phone phone = launch();
		phone.run("back");
		assertTrue(phone.run("broadcast LocalNotificationAlarmReceiver x type:int=999").contains("== (no activity"));
		assertTrue(phone.run("notifications").contains("(no notifications)"));
	}

	/** When the last alarm that chosen() saw was due. */
	private long m_at;

	/** Runs startAlarms and answers the type of the alarm it set (0 for none), then cancels it. */
	private int chosen() {
		AlarmManager am = (AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE);
		new LocalNotificationAlarmReceiver().startAlarms(m_app);
		int type = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			type = shadowOf(a.operation).getSavedIntent().getIntExtra("type", -1);
			m_at = a.triggerAtTime;
			assertEquals(type == 103 ? AlarmManager.RTC : AlarmManager.ELAPSED_REALTIME, a.type);
			am.cancel(a.operation);
		}
		return type;
	}

	private android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(m_app).edit();
	}

	/** A push shows a notification that opens the launcher, or its url outside the app. */
	@Test
	public void pushShowsNotificationAndOpens() throws Exception {
		Phone phone = launch();
		phone.run("back");
		String out = phone.run("push {\"tag\":\"news\",\"header\":\"News\",\"title\":\"Hi\",\"message\":\"Play now\"}");
		assertTrue(out, out.contains("notification: Hi — Play now"));
		phone.run("open-notification 1");
		assertTrue(phone.top() instanceof LBLoginScreen);
		phone.run("push {\"tag\":\"news\",\"title\":\"Sale\",\"message\":\"See it\",\"url\":\"http://sale.localhost/x\"}");
		out = phone.run("open-notification 1");
		assertTrue(out, out.contains("→ outside the app: android.intent.action.VIEW http://sale.localhost/x"));
	}

	/** The gifts switch mutes pushes tagged gift only; the all switch mutes every push. */
	@Test
	public void pushSuppressedBySwitches() throws Exception {
		Phone phone = launch();
		prefs().putBoolean("gift_push_notifications", true).commit();
		assertFalse(phone.run("push {\"tag\":\"Gift\",\"title\":\"Gift\",\"message\":\"For you\"}").contains("notification:"));
		assertTrue(phone.run("push {\"tag\":\"news\",\"title\":\"News\",\"message\":\"Shown\"}").contains("notification: News — Shown"));
		prefs().putBoolean("gift_push_notifications", false).putBoolean("all_push_notifications", true).commit();
		assertFalse(phone.run("push {\"tag\":\"news\",\"title\":\"Muted\",\"message\":\"No\"}").contains("notification:"));
		assertTrue(phone.run("notifications").contains("1. News — Shown"));
	}

	/** The older C2DM path: its registration reaches the push server, a message notifies and opens the launcher. */
	@Test
	public void c2dmRegistersAndNotifies() throws Exception {
		Phone phone = loggedIn("c2dm@mail.localhost");
		phone.run("broadcast C2DMBroadcastReceiver com.google.android.c2dm.intent.REGISTRATION registration_id=c2dm-1");
		// saved only on the push server's success
		assertEquals("c2dm-1", PreferenceManager.getDefaultSharedPreferences(m_app).getString("registration_id", null));
		String out = phone.run("broadcast C2DMBroadcastReceiver com.google.android.c2dm.intent.RECEIVE header=News title=Old message=Hello");
		assertTrue(out, out.contains("notification: Old — Hello"));
		NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getNotification(87923).contentIntent).getSavedIntent();
		assertEquals(LBLoginScreen.class.getName(), open.getComponent().getClassName());
	}

	/** The web view: a page by URL, a link on its host loads in place, one to another host opens outside; inline html. */
	@Test
	public void webActivityShowsPages() throws Exception {
		Phone phone = launch();
		String base = System.getProperty("luckybingo.server");
		assertTrue(phone.run("start WebActivity " + base + "page").contains("[web_view] web " + base + "page"));
		assertTrue(phone.run("tap " + base + "next").contains("[web_view] web " + base + "next"));
		String out = phone.run("tap http://elsewhere.localhost/page");
		assertTrue(out, out.contains("→ outside the app: android.intent.action.VIEW http://elsewhere.localhost/page"));
		phone.run("back");
		assertTrue(phone.run("start WebActivity html=<b>Hello</b>").contains("[web_view] web page: Hello"));
	}
}
