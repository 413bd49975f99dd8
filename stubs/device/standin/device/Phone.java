// Stand-in for a person using a phone: runs the app's launcher activity and carries out commands (tap, type,
// back, wait, push, alarms, ...), printing what the screen shows after each. The device session and the tests
// of the app drive the app through it.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;

import dalvik.system.CloseGuard;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone in a Robolectric test: {@link #launch()} sets up the host and opens the manifest's launcher activity;
 * {@link #run(String)} carries out one command (see the README's Start section), lets the app's work finish and
 * answers what was printed, the screen last.
 */
public final class Phone {

	/** How long the app may work after a command before the screen is printed anyway. */
	private static final long SETTLE_MS = 20000;

	private final Application m_app;
	private final Os m_os;
	private final Screen m_screen;

	/** Whether what the phone prints also goes to standard output (the device session), besides run's answer. */
	public static boolean s_echo = true;
	private static final StringBuilder s_printed = new StringBuilder();

	static synchronized void out(String line) {
		s_printed.append(line).append('\n');
		if (s_echo) {
			System.out.println(line);
			System.out.flush();
		}
	}

	/** Prints a crash of the app: the exception and the frames outside the framework. */
	static void crash(Thread thread, Throwable t) {
		StringBuilder b = new StringBuilder("!! the app crashed (thread " + thread.getName() + "): ");
		for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
			b.append(c == t ? "" : "\n   caused by: ").append(c);
			int n = 0;
			for (StackTraceElement e : c.getStackTrace()) {
				String cls = e.getClassName();
				if (n < 8 && !cls.matches("(android|androidx|com\\.android|java|javax|jdk|sun|org\\.robolectric|org\\.junit|standin|libcore|dalvik)\\..*")) {
					b.append("\n     at ").append(e);
					n++;
				}
			}
		}
		out(b.toString());
	}

	static String describe(Intent i) {
		StringBuilder b = new StringBuilder();
		if (i.getAction() != null) {
			b.append(i.getAction());
		}
		if (i.getDataString() != null) {
			b.append(' ').append(i.getDataString());
		}
		if (i.getComponent() != null) {
			b.append(' ').append(i.getComponent().getShortClassName());
		}
		Bundle x = i.getExtras();
		if (x != null) {
			for (String k : x.keySet()) {
				Object v = x.get(k);
				b.append(' ').append(k).append('=').append(v instanceof Intent ? "(" + describe((Intent) v) + ")"
						: v instanceof PendingIntent ? "(pending intent)" : v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
			}
		}
		return b.toString().trim();
	}

	private Phone() {
		m_app = RuntimeEnvironment.getApplication();
		Thread.setDefaultUncaughtExceptionHandler(Phone::crash);
		Host.setUp(m_app);
		CloseGuard.setEnabled(false); // a phone does not print leaked-resource reports
		m_os = new Os(m_app);
		m_screen = new Screen(m_os);
	}

	/** Sets up the host and opens the launcher activity; the screen it shows is in {@link #printed()}. */
	public static Phone launch() throws Exception {
		Phone p = new Phone();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(p.m_app.getPackageName());
		ResolveInfo ri = p.m_app.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(p.m_app, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		p.printed();
		out("> (launch " + ri.activityInfo.name + ")");
		p.m_app.startActivity(launcher);
		p.settleAndPrint();
		return p;
	}

	/** Carries out one command line, then answers what was printed since the last answer. */
	public String run(String line) throws Exception {
		printed();
		out("> " + line);
		try {
			command(line);
		} catch (Throwable t) {
			crash(Thread.currentThread(), t);
		}
		settleAndPrint();
		return printed();
	}

	/** What was printed since the last call, and forgets it. */
	public String printed() {
		synchronized (Phone.class) {
			String s = s_printed.toString();
			s_printed.setLength(0);
			return s;
		}
	}

	/** The activity on top, or null on the home screen. */
	public Activity top() {
		Os.Rec r = m_os.top();
		return r == null ? null : r.a;
	}

	private void settleAndPrint() throws InterruptedException {
		if (!m_os.settle(SETTLE_MS)) {
			out("  (the app is still busy after " + SETTLE_MS / 1000 + " s)");
		}
		m_screen.print();
	}

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
		case "tap": {
			// a URL: a link of the shown web page
			View v = m_screen.find(arg);
			String err = arg.matches("[a-z][a-z0-9+.-]*://.*") ? m_screen.tapLink(arg)
					: v == null ? "!! no shown view \"" + arg + "\"" : m_screen.tap(v);
			if (err != null) {
				out(err);
			}
			break;
		}
		case "type": {
			String[] a = arg.split(" ", 2);
			View v = m_screen.find(a[0]);
			if (v instanceof EditText) {
				((EditText) v).setText(a.length > 1 ? a[1] : "");
			} else {
				out("!! no shown text field \"" + a[0] + "\"");
			}
			break;
		}
		case "back":
			back();
			break;
		case "wait":
			m_os.waitMs(Long.parseLong(arg.trim()));
			break;
		case "push": {
			Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(m_app.getPackageName())
					.putExtra("data", arg);
			// the receiver asks its sender for GCM's SEND permission; here the sender is this process
			shadowOf(m_app).grantPermissions("com.google.android.c2dm.permission.SEND");
			m_app.sendOrderedBroadcast(i, null);
			break;
		}
		case "alarms":
			alarms(arg.trim().isEmpty() ? 0 : Long.parseLong(arg.trim()) * 60000);
			break;
		case "notifications": {
			List<StatusBarNotification> list = m_screen.notifications();
			for (int i = 0; i < list.size(); i++) {
				out("  " + (i + 1) + ". " + Screen.notificationText(list.get(i).getNotification()));
			}
			if (list.isEmpty()) {
				out("  (no notifications)");
			}
			break;
		}
		case "open-notification": {
			List<StatusBarNotification> list = m_screen.notifications();
			int n = Integer.parseInt(arg.trim());
			if (n < 1 || n > list.size()) {
				out("!! no notification " + n);
				break;
			}
			StatusBarNotification sbn = list.get(n - 1);
			Notification no = sbn.getNotification();
			if ((no.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sbn.getTag(), sbn.getId());
			}
			if (no.contentIntent == null) {
				out("!! the notification has no content intent");
			} else {
				no.contentIntent.send();
			}
			break;
		}
		case "start":
			start(arg);
			break;
		case "broadcast": {
			// a system broadcast to the app's receivers, e.g. com.android.vending.INSTALL_REFERRER referrer=...;
			// a receiver's name first sends it to that one alone (am broadcast -n): a new instance of it gets it,
			// as Robolectric would also give an explicit intent to the receivers whose filter has its action
			String[] a = arg.trim().split("\\s+");
			ActivityInfo r = receiver(a[0]);
			if (r != null) {
				a = Arrays.copyOfRange(a, 1, a.length);
			}
			Intent i = new Intent(a[0]);
			if (!extras(i, a)) {
				break;
			}
			if (r != null) {
				i.setClassName(m_app, r.name);
				((BroadcastReceiver) Class.forName(r.name, true, m_app.getClassLoader()).getDeclaredConstructor()
						.newInstance()).onReceive(m_app, i);
			} else {
				m_app.sendBroadcast(i);
			}
			break;
		}
		case "server":
			out("  server: " + post("stub/set", arg));
			break;
		case "nextday":
			out("  server: " + post("stub/psb/nextday", arg));
			break;
		case "screen":
			break;
		default:
			out("!! unknown command; commands: tap, type, back, wait, push, alarms, notifications, open-notification,"
					+ " start, broadcast, server, nextday, screen, quit");
		}
	}

	/** Back goes to the top dialog when one shows (a cancelable one is cancelled), else to the top activity. */
	private void back() {
		List<android.app.Dialog> dialogs = m_screen.dialogs();
		if (!dialogs.isEmpty()) {
			android.app.Dialog d = dialogs.get(dialogs.size() - 1);
			if (shadowOf(d).isCancelable()) {
				d.cancel();
			}
		} else if (m_os.top() != null) {
			m_os.top().a.onBackPressed();
		}
	}

	/**
	 * Fires the alarms that are due (RTC by the wall clock, elapsed ones by the device clock), or due within
	 * aheadMs (as if that time had passed: "alarms 1440" is a day later).
	 */
	private void alarms(long aheadMs) {
		AlarmManager am = (AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager s = shadowOf(am);
		int fired = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(s.getScheduledAlarms())) {
			boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			long left = a.triggerAtTime - (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
			String what = a.operation != null ? describe(shadowOf(a.operation).getSavedIntent()) : "(listener)";
			if (left <= aheadMs) {
				out("  alarm fired: " + what);
				s.fireAlarm(a);
				fired++;
			} else {
				out("  alarm pending, due in " + left / 60000 + " min: " + what);
			}
		}
		if (fired == 0) {
			out("  (no alarm due)");
		}
	}

	/** Starts an activity of the manifest by class name, as "am start" does. */
	private void start(String arg) throws Exception {
		String[] a = arg.trim().split("\\s+");
		String name = null;
		ActivityInfo[] all = m_app.getPackageManager()
				.getPackageInfo(m_app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo ai : all) {
			if (ai.name.equals(a[0]) || ai.name.endsWith("." + a[0])) {
				name = ai.name;
			}
		}
		if (name == null) {
			out("!! no activity " + a[0] + " in the manifest");
			return;
		}
		Intent i = new Intent().setClassName(m_app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras(i, a)) {
			m_app.startActivity(i);
		}
	}

	/** The app's receiver of the manifest named name (or ending in "." + name), or null. */
	private ActivityInfo receiver(String name) throws Exception {
		for (ActivityInfo ai : m_app.getPackageManager()
				.getPackageInfo(m_app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
			if (ai.name.equals(name) || ai.name.endsWith("." + name)) {
				return ai;
			}
		}
		return null;
	}

	/**
	 * Puts the key=value words after the first (key:int=5, key:bool=true) into i, a word that is a URL (scheme://...)
	 * as its data (am's -d); false on a bad word.
	 */
	private static boolean extras(Intent i, String[] a) {
		for (int k = 1; k < a.length; k++) {
			int eq = a[k].indexOf('=');
			if (a[k].matches("[a-z][a-z0-9+.-]*://.*")) {
				i.setData(android.net.Uri.parse(a[k]));
				continue;
			}
			if (eq < 0) {
				out("!! not key=value: " + a[k]);
				return false;
			}
			String key = a[k].substring(0, eq);
			String value = a[k].substring(eq + 1);
			if (key.endsWith(":int")) {
				i.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
			} else if (key.endsWith(":bool")) {
				i.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
			} else {
				i.putExtra(key, value);
			}
		}
		return true;
	}

	/** Posts name=value pairs to an admin path of the stand-in server; returns its reply. */
	private static String post(String path, String pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (String p : pairs.trim().split("\\s+")) {
			int eq = p.indexOf('=');
			if (eq > 0) {
				body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(p.substring(0, eq), "UTF-8"))
						.append('=').append(URLEncoder.encode(p.substring(eq + 1), "UTF-8"));
			}
		}
		String base = System.getProperty("luckybingo.server", "http://localhost:8642/");
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		byte[] reply = c.getInputStream().readAllBytes();
		String s = new String(reply, StandardCharsets.UTF_8).trim();
		return s.length() > 300 ? s.substring(0, 300) + "..." : s;
	}
}
