// Stand-in for the phone's screen and touch: what a person sees of the app and where a tap lands.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Prints the top activity (its shown texts with their id names, its dialogs, new toasts and notifications)
 * and finds a shown view by id name or text.
 */
final class Screen {

	private final Os m_os;
	private int m_toasts;
	private final Set<Notification> m_seen = Collections.newSetFromMap(new IdentityHashMap<>());

	Screen(Os os) {
		m_os = os;
	}

	/** The shown dialogs of the top activity, the top one last. */
	List<Dialog> dialogs() {
		List<Dialog> out = new ArrayList<>();
		Os.Rec top = m_os.top();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Activity owner = activity(d.getContext());
			if (d.isShowing() && top != null && (owner == null || owner == top.a)) {
				out.add(d);
			}
		}
		return out;
	}

	private static Activity activity(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity) {
				return (Activity) c;
			}
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/** The window roots that take touches, the top one first. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = dialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			roots.add(dialogs.get(i).getWindow().getDecorView());
		}
		if (m_os.top() != null) {
			roots.add(m_os.top().a.getWindow().getDecorView());
		}
		return roots;
	}

	String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0) {
			return null;
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The shown view with that id name, else the first whose text equals it (ignoring case). */
	View find(String name) {
		for (View root : roots()) {
			View v = find(root, name, true);
			if (v == null) {
				v = find(root, name, false);
			}
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private View find(View v, String name, boolean byId) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (byId ? name.equals(idName(v))
				: v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(name)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), name, byId);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** A tap on a link of the shown web page: its client may take it (shouldOverrideUrlLoading), else it loads. */
	String tapLink(String url) {
		android.webkit.WebView w = m_os.top() == null ? null : webView(m_os.top().a.getWindow().getDecorView());
		if (w == null) {
			return "!! no shown web page";
		}
		android.webkit.WebViewClient c = shadowOf(w).getWebViewClient();
		if (c == null || !c.shouldOverrideUrlLoading(w, url)) {
			w.loadUrl(url);
		}
		return null;
	}

	private static android.webkit.WebView webView(View v) {
		if (v.getVisibility() == View.VISIBLE && v instanceof android.webkit.WebView) {
			return (android.webkit.WebView) v;
		}
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			android.webkit.WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/** Clicks v, or its nearest clickable ancestor, or the AdapterView row it sits in. */
	String tap(View v) {
		for (View c = v; c != null;) {
			ViewParent p = c.getParent();
			// as on a phone, a view made unclickable (setClickable(false)) ignores the tap even with a listener
			if (c.isClickable()) {
				if (!c.isEnabled()) {
					return "!! " + label(c) + " is disabled";
				}
				c.performClick();
				return null;
			}
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				return null;
			}
			c = p instanceof View ? (View) p : null;
		}
		return "!! " + label(v) + " is not clickable";
	}

	private String label(View v) {
		String id = idName(v);
		return id != null ? id : v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : v.getClass().getSimpleName();
	}

	/** Prints the screen, then the toasts and notifications posted since the last print. */
	void print() {
		Os.Rec top = m_os.top();
		if (top == null) {
			Phone.out("== (no activity of the app: the home screen)");
		} else {
			StringBuilder head = new StringBuilder("== " + top.a.getClass().getSimpleName());
			for (int i = m_os.m_stack.size() - 2; i >= 0; i--) {
				head.append(i == m_os.m_stack.size() - 2 ? "   (below: " : ", ")
						.append(m_os.m_stack.get(i).a.getClass().getSimpleName());
			}
			Phone.out(head + (m_os.m_stack.size() > 1 ? ")" : ""));
			views(top.a.getWindow().getDecorView());
			for (Dialog d : dialogs()) {
				Phone.out("  -- dialog");
				views(d.getWindow().getDecorView());
			}
		}
		List<Toast> toasts = shadowOf(m_os.m_app).getShownToasts();
		for (; m_toasts < toasts.size(); m_toasts++) {
			Phone.out("  toast: " + toastText(toasts.get(m_toasts)));
		}
		for (StatusBarNotification n : notifications()) {
			if (m_seen.add(n.getNotification())) {
				Phone.out("  notification: " + notificationText(n.getNotification()));
			}
		}
	}

	/**
	 * Prints the shown texts under v, one a line; a run of short texts or of buttons with the same id name
	 * (numbered ids count as one: cell_1, cell_2 as cell_#) shares a line.
	 */
	private void views(View v) {
		List<String[]> lines = new ArrayList<>();
		collect(v, lines);
		for (int i = 0; i < lines.size();) {
			String[] l = lines.get(i);
			int j = i + 1;
			while (j < lines.size() && mergeable(l) && mergeable(lines.get(j)) && key(l).equals(key(lines.get(j)))) {
				j++;
			}
			if (j - i == 1) {
				Phone.out("  " + (l[0] == null ? "" : "[" + l[0] + "] ") + l[1]);
			} else if (l[1].equals("(button)")) {
				Phone.out("  [" + l[0] + " .. " + lines.get(j - 1)[0] + "] (buttons)");
			} else {
				StringBuilder b = new StringBuilder(l[0] == null ? " " : " [" + l[0].replaceFirst("_\\d+$", "_#") + "]");
				for (int k = i; k < j; k++) {
					if (b.length() > 100) {
						Phone.out(" " + b);
						b.setLength(0);
						b.append("   ");
					}
					b.append(' ').append(lines.get(k)[1]);
				}
				Phone.out(" " + b);
			}
			i = j;
		}
	}

	/** Numbers, single characters, and buttons without text. */
	private static boolean mergeable(String[] l) {
		return l[1].matches("[\\d,.:/]{1,6}|\\S") || l[1].equals("(button)") && l[0] != null;
	}

	/** The id name with a trailing number as "#", the kind of the line after it. */
	private static String key(String[] l) {
		return (l[0] == null ? "" : l[0].replaceFirst("_\\d+$", "_#")) + (l[1].equals("(button)") ? " b" : " t");
	}

	/** Adds {id name or null, what it shows} for each shown view under v (a list row: its check mark first). */
	private void collect(View v, List<String[]> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(v);
		if (v.getParent() instanceof AbsListView && ((AbsListView) v.getParent()).getChoiceMode() != AbsListView.CHOICE_MODE_NONE) {
			AbsListView list = (AbsListView) v.getParent();
			out.add(new String[] { null, list.isItemChecked(list.getPositionForView(v)) ? "[x]" : "[ ]" });
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			String hint = e.getText().length() == 0 && e.getHint() != null ? " (" + e.getHint() + ")" : "";
			out.add(new String[] { id, "edit \"" + e.getText() + "\"" + hint });
		} else if (v instanceof CompoundButton) {
			String text = ((TextView) v).getText().toString().trim();
			out.add(new String[] { id, (text.isEmpty() ? "" : text + " ") + (((CompoundButton) v).isChecked() ? "[x]" : "[ ]") });
		} else if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			String text = ((TextView) v).getText().toString().trim().replaceAll("\\s*\n\\s*", " / ");
			out.add(new String[] { id, text });
		} else if (v instanceof android.webkit.WebView) {
			// what the page shows: the inline HTML's text (loadData takes it URL-encoded), else its URL
			org.robolectric.shadows.ShadowWebView w = shadowOf((android.webkit.WebView) v);
			out.add(new String[] { id, w.getLastLoadData() != null ? "web page: "
					+ android.net.Uri.decode(w.getLastLoadData().data).replaceAll("<[^>]*>", " ").trim()
					: "web " + w.getLastLoadedUrl() });
		} else if (id != null && v.isClickable() && !(v instanceof ViewGroup && hasText((ViewGroup) v))) {
			out.add(new String[] { id, "(button)" });
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	private static boolean hasText(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (c.getVisibility() == View.VISIBLE && (c instanceof TextView && ((TextView) c).getText().length() > 0
					|| c instanceof ViewGroup && hasText((ViewGroup) c))) {
				return true;
			}
		}
		return false;
	}

	private String toastText(Toast t) {
		String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
		if (text == null && t.getView() != null) {
			StringBuilder b = new StringBuilder();
			texts(t.getView(), b);
			text = b.toString();
		}
		return text;
	}

	private static void texts(View v, StringBuilder b) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(b.length() > 0 ? " / " : "").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	List<StatusBarNotification> notifications() {
		NotificationManager nm = (NotificationManager) m_os.m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<StatusBarNotification> out = new ArrayList<>();
		Collections.addAll(out, shadowOf(nm).getActiveNotifications());
		return out;
	}

	static String notificationText(Notification n) {
		CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
		if (title == null) {
			title = shadowOf(n).getContentTitle();
		}
		if (text == null) {
			text = shadowOf(n).getContentText();
		}
		return title + " — " + text;
	}
}
