// Stand-in for the device's system side (activity manager, service manager, clock) that a phone gives the app:
// under Robolectric it follows what the app starts (activities, results, services) as Android would.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The activity stack (one task), the app's started services and the device clock. Between runs of the main
 * looper it handles what the app asked for: started activities (explicit or resolved through the manifest),
 * finished ones and their results, started services. The looper's clock follows real time.
 */
final class Os {

	/** One activity on the stack. */
	static final class Rec {
		Activity a;
		ActivityController<? extends Activity> c;
		Activity caller;
		int requestCode = -1;
		boolean resumed;
		boolean stopped;
		boolean translucent;
		/** Results waiting for the next resume: {requestCode, resultCode, data}. */
		final List<Object[]> results = new ArrayList<>();
	}

	/** One started service of the app. */
	static final class Svc {
		ServiceController<? extends Service> c;
		boolean stopped;
		int startId;
	}

	/** Sees each activity start with its caller (Robolectric's own records lack the caller). */
	private final class Monitor extends Instrumentation.ActivityMonitor {
		@Override
		public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
			m_starts.add(new Object[] { who, intent });
			return null;
		}
	}

	final Application m_app;
	final List<Rec> m_stack = new ArrayList<>();
	private final List<Object[]> m_starts = Collections.synchronizedList(new ArrayList<>());
	private final Map<Intent, Integer> m_requestCodes = new IdentityHashMap<>();
	private final Set<Object> m_senderRequests = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<String, Svc> m_services = new HashMap<>();
	private int m_broadcasts;
	private final Set<ServiceConnection> m_seenBound = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Instrumentation m_instrumentation = ShadowInstrumentation.getInstrumentation();
	private final long m_realStart = System.nanoTime();
	private final long m_clockStart = SystemClock.uptimeMillis();

	Os(Application app) {
		m_app = app;
		m_instrumentation.addMonitor(new Monitor());
	}

	Rec top() {
		return m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1);
	}

	// ---- the clock and the main looper

	/** Runs the main looper up to the real time, handling what the app asked for before and after. */
	void step() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long target = m_clockStart + (System.nanoTime() - m_realStart) / 1000000;
		handle();
		idle(looper, target - SystemClock.uptimeMillis());
		for (int i = 0; i < 50 && handle(); i++) {
			idle(looper, 0);
		}
	}

	private void idle(ShadowLooper looper, long ms) {
		try {
			if (ms > 0) {
				looper.idleFor(Duration.ofMillis(ms));
			} else {
				looper.idle();
			}
		} catch (Throwable t) {
			Phone.crash(Thread.currentThread(), t);
		}
	}

	/** Whether the app still works in the background: AsyncTasks, or other loopers with due messages. */
	boolean busy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
			return true;
		}
		// a task handed to a pool thread that has not picked it up yet is neither active nor queued
		synchronized (AsyncTask.SERIAL_EXECUTOR) {
			if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
				return true;
			}
		}
		for (Looper l : ShadowLooper.getAllLoopers()) {
			if (l != Looper.getMainLooper() && !shadowOf(l).isIdle()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Steps until the app has been idle for a few checks in a row (a task that starts another is seen), for at
	 * most maxMs. Returns false when it was still busy.
	 */
	boolean settle(long maxMs) throws InterruptedException {
		long end = System.nanoTime() + maxMs * 1000000;
		for (int quiet = 0; quiet < 3;) {
			step();
			quiet = busy() ? 0 : quiet + 1;
			if (System.nanoTime() > end) {
				return false;
			}
			Thread.sleep(10);
		}
		step();
		return true;
	}

	/** Real time passes, and the clock with it. */
	void waitMs(long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000;
		long clockEnd = SystemClock.uptimeMillis() + ms;
		long left;
		while ((left = (end - System.nanoTime()) / 1000000) > 0) {
			Thread.sleep(Math.min(20, left));
			step();
		}
		// the clock moves on by ms at least, even where it had run ahead of real time before
		if (SystemClock.uptimeMillis() < clockEnd) {
			idle(shadowOf(Looper.getMainLooper()), clockEnd - SystemClock.uptimeMillis());
		}
	}

	// ---- what the app asked for

	/** Handles started activities, finished activities and services until nothing changes; false if none. */
	boolean handle() {
		boolean any = false;
		outsideBroadcasts();
		for (int i = 0; i < 100; i++) {
			try {
				if (!(startActivities() | reap() | services() | resumeTop())) {
					break;
				}
				any = true;
			} catch (Throwable t) {
				Phone.crash(Thread.currentThread(), t);
				break;
			}
		}
		return any;
	}

	/** Prints the app's broadcasts that no receiver of the app takes (they go to the phone, e.g. the launcher). */
	private void outsideBroadcasts() {
		List<Intent> all = shadowOf(m_app).getBroadcastIntents();
		for (; m_broadcasts < all.size(); m_broadcasts++) {
			Intent i = all.get(m_broadcasts);
			if (m_app.getPackageManager().queryBroadcastReceivers(i, 0).isEmpty()
					&& shadowOf(m_app).getReceiversForIntent(i).isEmpty()) {
				Phone.out("→ outside the app: broadcast " + Phone.describe(i));
			}
		}
	}

	private boolean startActivities() {
		if (m_starts.isEmpty()) {
			return false;
		}
		Object shadowInstr = Shadow.extract(m_instrumentation);
		while (!m_starts.isEmpty()) {
			// request codes of all starts so far (a start may come while another is handled)
			ShadowActivity.IntentForResult r;
			while ((r = ReflectionHelpers.callInstanceMethod(shadowInstr, "getNextStartedActivityForResult")) != null) {
				m_requestCodes.put(r.intent, r.requestCode);
			}
			while (shadowOf(m_app).getNextStartedActivity() != null) {
				// drained: m_starts has them
			}
			Object[] s = m_starts.remove(0);
			Intent intent = (Intent) s[1];
			Integer rc = m_requestCodes.remove(intent);
			Activity caller = s[0] instanceof Activity ? (Activity) s[0] : null;
			int requestCode = rc == null ? -1 : rc;
			if (caller == null) {
				// startIntentSenderForResult (the billing buy screen) sends its PendingIntent from the app context
				for (int i = m_stack.size() - 1; i >= 0 && caller == null; i--) {
					ShadowActivity.IntentSenderRequest q = shadowOf(m_stack.get(i).a).getLastIntentSenderRequest();
					if (q != null && m_senderRequests.add(q)) {
						caller = m_stack.get(i).a;
						requestCode = q.requestCode;
					}
				}
			}
			start(intent, caller, requestCode);
		}
		return true;
	}

	private void start(Intent intent, Activity caller, int requestCode) {
		ActivityInfo info = null;
		if (intent.getComponent() != null) {
			try {
				info = m_app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			} catch (Exception e) {
				Phone.out("!! not in the manifest: " + Phone.describe(intent));
				return;
			}
		} else {
			ResolveInfo ri = m_app.getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null && m_app.getPackageName().equals(ri.activityInfo.packageName)) {
				info = ri.activityInfo;
			}
		}
		if (info == null) {
			Phone.out("→ outside the app: " + Phone.describe(intent));
			if (caller != null && requestCode >= 0) {
				Rec r = find(caller);
				if (r != null) {
					r.results.add(new Object[] { requestCode, Activity.RESULT_CANCELED, null });
				}
			}
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int at = -1;
			for (int i = m_stack.size() - 1; i >= 0 && at < 0; i--) {
				if (m_stack.get(i).a.getClass().getName().equals(info.name)) {
					at = i;
				}
			}
			if (at >= 0) {
				boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
				while (m_stack.size() > at + (singleTop ? 1 : 0)) {
					Rec r = m_stack.remove(m_stack.size() - 1);
					r.a.finish();
					queueResult(r);
					destroy(r);
				}
				if (singleTop) {
					Rec r = top();
					if (r.resumed) {
						r.resumed = false;
						r.c.pause();
					}
					r.c.newIntent(intent);
					return;
				}
			}
		}
		launch(info.name, intent, caller, requestCode);
	}

	@SuppressWarnings("unchecked")
	private void launch(String name, Intent intent, Activity caller, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(name, true, m_app.getClassLoader());
		} catch (ClassNotFoundException e) {
			Phone.out("!! no class " + name);
			return;
		}
		Rec below = top();
		if (below != null && below.resumed) {
			below.resumed = false;
			below.c.pause();
		}
		Rec r = new Rec();
		r.c = Robolectric.buildActivity(cls, intent);
		r.a = r.c.get();
		r.caller = caller;
		r.requestCode = caller == null ? -1 : requestCode;
		if (caller != null && requestCode >= 0) {
			shadowOf(r.a).setCallingActivity(caller.getComponentName());
		}
		m_stack.add(r);
		try {
			r.c.create();
			TypedArray t = r.a.getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating });
			r.translucent = t.getBoolean(0, false) || t.getBoolean(1, false);
			t.recycle();
			if (r.a.isFinishing()) {
				return;
			}
			r.c.start().postCreate(null).resume().visible().windowFocusChanged(true);
			r.resumed = true;
		} catch (RuntimeException e) {
			// a crash while it starts: the activity is dropped (on a phone the whole app would end)
			m_stack.remove(r);
			throw e;
		}
		if (below != null && !r.translucent && !below.stopped) {
			below.stopped = true;
			below.c.stop();
		}
	}

	/** Finished activities leave the stack; the one that shows next is resumed with its results. */
	private boolean reap() {
		for (int i = m_stack.size() - 1; i >= 0; i--) {
			Rec r = m_stack.get(i);
			if (r.a.isFinishing()) {
				m_stack.remove(i);
				if (r.resumed) {
					r.resumed = false;
					r.c.pause();
				}
				queueResult(r);
				Rec now = top();
				if (i == m_stack.size() && now != null) {
					resume(now);
				}
				destroy(r);
				return true;
			}
		}
		return false;
	}

	/** Queues the result of r (off the stack) for its caller. */
	private void queueResult(Rec r) {
		Rec caller = r.caller == null ? null : find(r.caller);
		if (caller != null && r.requestCode >= 0) {
			ShadowActivity s = shadowOf(r.a);
			caller.results.add(new Object[] { r.requestCode, s.getResultCode(), s.getResultIntent() });
		}
	}

	/** Stops and destroys r (off the stack). */
	private void destroy(Rec r) {
		if (r.resumed) {
			r.resumed = false;
			r.c.pause();
		}
		if (!r.stopped) {
			r.stopped = true;
			r.c.stop();
		}
		r.c.destroy();
	}

	/** The top activity, paused or stopped, comes back: restart, its results, resume. */
	private void resume(Rec r) {
		if (r.stopped) {
			r.stopped = false;
			r.c.restart();
		}
		while (!r.results.isEmpty()) {
			Object[] res = r.results.remove(0);
			shadowOf(r.a).callOnActivityResult((Integer) res[0], (Integer) res[1], (Intent) res[2]);
		}
		r.resumed = true;
		r.c.resume().windowFocusChanged(true);
		// what shows through a translucent activity is started again
		for (int i = m_stack.indexOf(r); i > 0 && m_stack.get(i).translucent; i--) {
			Rec under = m_stack.get(i - 1);
			if (under.stopped) {
				under.stopped = false;
				under.c.restart();
			}
		}
	}

	private boolean resumeTop() {
		Rec r = top();
		if (r == null || (r.resumed && r.results.isEmpty()) || r.a.isFinishing()) {
			return false;
		}
		if (r.resumed) {
			r.resumed = false;
			r.c.pause();
		}
		resume(r);
		return true;
	}

	Rec find(Activity a) {
		for (Rec r : m_stack) {
			if (r.a == a) {
				return r;
			}
		}
		return null;
	}

	// ---- services

	/**
	 * Started services: created from the manifest class on their first start, given each start command,
	 * destroyed when stopped. Binds are Robolectric's (Host sets robolectric.bindRealServices).
	 */
	private boolean services() {
		List<Intent> intents = new ArrayList<>();
		Intent si;
		while ((si = shadowOf(m_app).getNextStartedService()) != null) {
			intents.add(si);
		}
		int binds = 0;
		for (ServiceConnection c : new ArrayList<>(shadowOf(m_app).getBoundServiceConnections())) {
			if (m_seenBound.add(c)) {
				binds++;
			}
		}
		boolean changed = !intents.isEmpty();
		// bindService records its intent with the started ones: the last new intents go with the new binds
		for (int i = 0; i < intents.size() - binds; i++) {
			Intent intent = intents.get(i);
			String name = serviceName(intent);
			Svc s = name == null ? null : service(name, intent);
			if (name == null && !Gcm.answer(m_app, intent)) {
				Phone.out("→ outside the app: service " + Phone.describe(intent));
			} else if (s != null) {
				s.c.withIntent(intent).startCommand(0, ++s.startId);
			}
		}
		while ((si = shadowOf(m_app).getNextStoppedService()) != null) {
			Svc s = m_services.get(serviceName(si));
			if (s != null) {
				s.stopped = true;
			}
		}
		for (Map.Entry<String, Svc> e : new ArrayList<>(m_services.entrySet())) {
			Svc s = e.getValue();
			if (s.stopped || stoppedBySelf(s)) {
				m_services.remove(e.getKey());
				s.c.destroy();
				changed = true;
			}
		}
		return changed;
	}

	/** stopSelf(), or stopSelf(startId) with the last start's id (an IntentService after its last intent). */
	private static boolean stoppedBySelf(Svc s) {
		ShadowService sh = shadowOf(s.c.get());
		int id = Math.max(sh.getStopSelfId(), sh.getStopSelfResultId());
		return sh.isStoppedBySelf() && (id == 0 || id == s.startId);
	}

	/** The app's service class that the intent names or resolves to, or null. */
	private String serviceName(Intent intent) {
		if (intent.getComponent() != null) {
			return m_app.getPackageName().equals(intent.getComponent().getPackageName())
					? intent.getComponent().getClassName() : null;
		}
		ResolveInfo ri = m_app.getPackageManager().resolveService(intent, 0);
		return ri != null && ri.serviceInfo != null && m_app.getPackageName().equals(ri.serviceInfo.packageName)
				? ri.serviceInfo.name : null;
	}

	@SuppressWarnings("unchecked")
	private Svc service(String name, Intent intent) {
		Svc s = m_services.get(name);
		if (s == null) {
			try {
				m_app.getPackageManager().getServiceInfo(new ComponentName(m_app, name), 0);
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name, true, m_app.getClassLoader());
				s = new Svc();
				s.c = Robolectric.buildService(cls, intent).create();
				m_services.put(name, s);
			} catch (Exception e) {
				Phone.out("!! service not in the manifest: " + name);
				return null;
			}
		}
		return s;
	}
}
