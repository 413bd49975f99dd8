/*
 * Opens the settings popup from the main screen and checks each control against what it leaves
 * behind: stored preferences, UserInfo flags, the MusicPlayer's private media player, the server's
 * autodaub value and the alarm set for the check-in reminder. The small helpers read the shared
 * preferences, a button's checked state and private fields by reflection, so assertions can reach
 * state the screens keep to themselves. Each test begins from its own account, made through
 * loggedIn.
 */
package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obdenia.util.LuckyFragment;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Phone;

/** Settings, opened from the main screen. */
public class SettingsJobsTest extends PhoneTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The test fails with a cast or null-pointer exception if the id is not a checkable button on
	 * the top screen.
	 */
	private static boolean on(Phone phone, int id) {
		return ((CompoundButton) phone.top().findViewById(id)).isChecked();
	}

	/**
	 * getDeclaredField finds only fields declared on c itself, not inherited ones; pass null as o
	 * to read a static field.
	 */
	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The local switches store their flags (music stops and plays); the links open VIEW intents. */
	@Test
	public void localSwitchesAndLinks() throws Exception {
		Phone phone = loggedIn("switches@mail.localhost");
		phone.run("tap Settings");
		assertTrue(phone.top() instanceof LBSettingsPopup);
		assertTrue(on(phone, R.id.my_account_background_music_checkbox));
		// Turning music off leaves m_mediaPlayer null rather than paused; turning it on again
		// leaves a player that is playing.
		phone.run("tap my_account_background_music_checkbox");
		assertFalse(prefs().getBoolean("background_music", true));
		assertNull(field(MusicPlayer.class, MusicPlayer.getSharedInstance(), "m_mediaPlayer"));
		phone.run("tap my_account_background_music_checkbox");
		assertTrue(prefs().getBoolean("background_music", false));
		assertTrue(((MediaPlayer) field(MusicPlayer.class, MusicPlayer.getSharedInstance(), "m_mediaPlayer")).isPlaying());
		phone.run("tap my_account_background_all_sound_checkbox");
		assertFalse(prefs().getBoolean("all_sound_effects", true));
		// Both push boxes start checked, and unchecking them sets the UserInfo disable flags, so a
		// checked box means enabled and the stored flag is its inverse.
		phone.run("tap my_account_gift_push_notifications_checkbox");
		phone.run("tap my_account_all_push_notifications_checkbox");
		assertTrue(UserInfo.getSharedInstance().getDisableGiftPushNotifications());
		assertTrue(UserInfo.getSharedInstance().getDisableAllPushNotifications());
		String store = "→ outside the app: android.intent.action.VIEW market://details?id=com.obdenia.luckybingo";
		assertTrue(phone.run("tap Rate Us").contains(store));
		assertTrue(phone.run("tap Check for Updates").contains(store));
		assertTrue(phone.run("tap Privacy Policy").contains("→ outside the app: android.intent.action.VIEW http"));
		// opened again, the switches show what was stored
		phone.run("tap settings_popup_back_btn");
		phone.run("tap Settings");
		assertTrue(on(phone, R.id.my_account_background_music_checkbox));
		assertFalse(on(phone, R.id.my_account_background_all_sound_checkbox));
		assertFalse(on(phone, R.id.my_account_gift_push_notifications_checkbox));
		assertFalse(on(phone, R.id.my_account_all_push_notifications_checkbox));
	}

	/** The server's user_stats.auto_daub of the stored session (a lobby reply carries it). */
	private static int serverAutoDaub() throws Exception {
		// Asks the server directly with the stored session, so the result does not depend on what
		// the app has cached.
		return post("game/user/lobby", "ll_user_id=" + prefs().getInt("ll_user_id", 0) + "&session_id="
				+ prefs().getString("session_id", "")).getJSONObject("data").getJSONObject("user_stats").getInt("auto_daub");
	}

	/** The switch shows the server's user_stats.auto_daub; toggling it posts user/settings/autodaub. */
	@Test
	public void autodaubFollowsTheServer() throws Exception {
		Phone phone = loggedIn("autodaub@mail.localhost");
		phone.run("tap Settings");
		assertFalse(on(phone, R.id.my_account_autodaub_checkbox));
		phone.run("tap my_account_autodaub_checkbox");
		// One toggle from the initial 0 must reach both the server and the cached user_stats, so
		// both read 1.
		assertEquals(1, serverAutoDaub());
		assertEquals(1, new JSONObject(prefs().getString("user_stats", "{}")).getInt("auto_daub"));
		phone.run("tap settings_popup_back_btn");
		// turned off elsewhere (another device): a lobby reply brings it, and Settings shows it
		post("user/settings/autodaub", "autodaub_setting=0&ll_user_id=" + prefs().getInt("ll_user_id", 0)
				+ "&session_id=" + prefs().getString("session_id", ""));
		// Opening the center screen and coming back gives the app a fresh reply to cache; the
		// later Settings check shows that the off value arrived.
		phone.run("tap center_view_image");
		phone.run("back");
		phone.run("tap Settings");
		assertFalse(on(phone, R.id.my_account_autodaub_checkbox));
	}

	/**
	 * The reminder switch enables the time row; the picked time shows as h:mm a and is stored; when the
	 * app's last screen closes, the daily check-in reminder is scheduled at that time, every 24 h.
	 */
	@Test
	public void checkinReminderIsScheduledAtThePickedTime() throws Exception {
		Phone phone = loggedIn("reminder@mail.localhost");
		phone.run("tap Settings");
		assertFalse(phone.top().findViewById(R.id.my_account_psb_checkin_reminder_time).isEnabled());
		phone.run("tap my_account_psb_checkin_reminder_checkbox");
		assertTrue(UserInfo.getSharedInstance().getPsbCheckinReminder());
		phone.run("tap my_account_psb_checkin_reminder_time");
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(19, 30);
		// button1 is the dialog's positive button, so this tap confirms the picked 19:30.
		phone.run("tap button1");
		// 19:30 shown as h:mm a reads 7:30 PM, while the stored Date keeps the 24-hour hour 19.
		assertEquals("7:30 PM", ((TextView) phone.top().findViewById(R.id.my_account_psb_checkin_reminder_display_time)).getText());
		Calendar stored = Calendar.getInstance();
		stored.setTime(UserInfo.getSharedInstance().getPsbCheckinReminderNotifyTime());
		assertEquals(19, stored.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, stored.get(Calendar.MINUTE));
		phone.run("tap settings_popup_back_btn");
		// the main screen is this app's last LuckyFragment (earlier tests' screens are never destroyed)
		Field count = LuckyFragment.class.getDeclaredField("m_numActivities");
		count.setAccessible(true);
		// Forcing the count to 1 makes finishing the main screen the step that brings it to zero.
		// Running the screen command then lets that finish take effect.
		count.set(null, 1);
		phone.top().finish();
		phone.run("screen");
		long now = System.currentTimeMillis();
		ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm reminder = null;
		// Only a type 103 alarm is the check-in reminder; if none was scheduled, reminder stays
		// null and the next assertion fails with a NullPointerException.
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("type", 0) == 103) {
				reminder = a;
			}
		}
		assertEquals(AlarmManager.RTC, reminder.type);
		assertEquals(24 * 3600 * 1000L, reminder.interval);
		// The alarm repeats every 24 h from the next 19:30, so the first trigger falls within the
		// coming day. For example, at 20:00 it is 19:30 the next day, 23.5 h away.
		assertTrue(reminder.triggerAtTime > now && reminder.triggerAtTime <= now + 24 * 3600 * 1000L);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(reminder.triggerAtTime);
		assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
	}
}
