// Stand-in for the Facebook Android SDK's Facebook class: a local sign-in service with one
// profile, the setting facebook.profile (JSON with id, name, first_name, email, birthday and
// friends [{uid, name, first_name, pic_square}]). Graph answers are built from that profile and
// the session; scores are kept in memory.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obdenia.util.LLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Facebook {
	private static final String TAG = "Facebook";
	private static final String DEFAULT_PROFILE = "{\"id\":\"100001\",\"name\":\"Pat Local\",\"first_name\":\"Pat\","
			+ "\"email\":\"pat@localhost\",\"birthday\":\"01/02/1990\",\"friends\":["
			+ "{\"uid\":\"100002\",\"name\":\"Sam Friend\",\"first_name\":\"Sam\",\"pic_square\":\"\"},"
			+ "{\"uid\":\"100003\",\"name\":\"Alex Friend\",\"first_name\":\"Alex\",\"pic_square\":\"\"}]}";
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;
	private static final String NO_SESSION = "{\"error\":{\"message\":\"no session\"}}";
	private static final SecureRandom s_random = new SecureRandom();

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public interface ServiceListener {
	}

	private final String m_appId;
	private String m_accessToken;
	private long m_accessExpires;
	private final Set<String> m_permissions = new LinkedHashSet<String>();
	/** Scores by user id. */
	private final Map<String, Integer> m_scores = new HashMap<String, Integer>();

	public Facebook(String appId) {
		m_appId = appId;
	}

	/** Signs the profile in with the asked permissions and answers access_token and expires_in. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle values = new Bundle();
		synchronized (this) {
			m_accessToken = newToken();
			m_accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
			m_permissions.clear();
			if (permissions != null) {
				m_permissions.addAll(Arrays.asList(permissions));
			}
			values.putString("access_token", m_accessToken);
			values.putString("expires_in", Long.toString(TOKEN_LIFETIME_MS / 1000));
		}
		LLLog.d(TAG, "authorize " + m_appId + " as " + profile().optString("id") + " with " + m_permissions);
		listener.onComplete(values);
	}

	public synchronized boolean isSessionValid() {
		return m_accessToken != null && (m_accessExpires == 0 || m_accessExpires > System.currentTimeMillis());
	}

	public synchronized String getAccessToken() {
		return m_accessToken;
	}

	public synchronized long getAccessExpires() {
		return m_accessExpires;
	}

	/** A token set from outside (restored from prefs) gets the permissions the app asks for. */
	public synchronized void setAccessToken(String token) {
		if (token != null && !token.equals(m_accessToken) && m_permissions.isEmpty()) {
			m_permissions.add("email");
			m_permissions.add("user_birthday");
		}
		m_accessToken = token;
	}

	public synchronized void setAccessExpires(long expiresMs) {
		m_accessExpires = expiresMs;
	}

	/** Tokens here are not extended. */
	public boolean extendAccessTokenIfNeeded(Context ctx, ServiceListener l) {
		return false;
	}

	/** Graph GET: me, me/permissions and <id>/scores. */
	public synchronized String request(String graphPath) throws MalformedURLException, IOException {
		if (!isSessionValid()) {
			return NO_SESSION;
		}
		String path = stripQuery(graphPath);
		try {
			if (path.equals("me/permissions")) {
				JSONObject granted = new JSONObject();
				for (String p : m_permissions) {
					granted.put(p, 1);
				}
				return new JSONObject().put("data", new JSONArray().put(granted)).toString();
			}
			if (path.equals("me")) {
				JSONObject me = profile();
				me.remove("friends");
				return me.toString();
			}
			if (path.endsWith("/scores")) {
				JSONArray data = new JSONArray();
				Integer score = m_scores.get(userId(path));
				if (score != null) {
					data.put(new JSONObject().put("score", score));
				}
				return new JSONObject().put("data", data).toString();
			}
		}
		catch (JSONException e) {
			throw new FacebookError(e.getMessage());
		}
		return error("unknown path " + graphPath);
	}

	/** Graph POST: <id>/scores with a score param, and me/<ns>:<action> which answers a new id. */
	public synchronized String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		if (!"POST".equals(httpMethod)) {
			return request(graphPath);
		}
		if (!isSessionValid()) {
			return NO_SESSION;
		}
		String path = stripQuery(graphPath);
		if (path.endsWith("/scores") && params != null && params.getString("score") != null) {
			m_scores.put(userId(path), Integer.valueOf(params.getString("score")));
			return "true";
		}
		if (path.startsWith("me/") && path.indexOf(':') > 0) {
			return "{\"id\":\"" + newId() + "\"}";
		}
		return error("unknown path " + graphPath);
	}

	public synchronized String logout(Context ctx) throws MalformedURLException, IOException {
		m_accessToken = null;
		m_accessExpires = 0;
		m_permissions.clear();
		return "true";
	}

	/** Only "apprequests": invites the friends named in params "to" (all friends without it). */
	public void dialog(Context ctx, String action, Bundle params, final DialogListener listener) {
		Handler h = new Handler(Looper.getMainLooper());
		if (!"apprequests".equals(action)) {
			h.post(() -> listener.onError(new DialogError("unsupported dialog " + action)));
			return;
		}
		if (!isSessionValid()) {
			h.post(() -> listener.onFacebookError(new FacebookError("no session")));
			return;
		}
		String to = params == null ? null : params.getString("to");
		Set<String> wanted = to == null ? null : new LinkedHashSet<String>(Arrays.asList(to.split(",")));
		final Bundle values = new Bundle();
		values.putString("request", newId());
		JSONArray friends = friends();
		int n = 0;
		for (int i = 0; i < friends.length(); i++) {
			String uid = friends.optJSONObject(i).optString("uid");
			if (wanted == null || wanted.contains(uid)) {
				values.putString("to[" + n++ + "]", uid);
			}
		}
		LLLog.d(TAG, "apprequests to " + n + " friends");
		h.post(() -> listener.onComplete(values));
	}

	/** The profile's friends as uid, name, first_name, pic_square. */
	JSONArray friends() {
		JSONArray in = profile().optJSONArray("friends");
		JSONArray out = new JSONArray();
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject f = in.optJSONObject(i);
			try {
				out.put(new JSONObject().put("uid", f.optString("uid")).put("name", f.optString("name"))
						.put("first_name", f.optString("first_name")).put("pic_square", f.optString("pic_square")));
			}
			catch (JSONException e) {
				throw new FacebookError(e.getMessage());
			}
		}
		return out;
	}

	private static JSONObject profile() {
		try {
			return new JSONObject(System.getProperty("facebook.profile", DEFAULT_PROFILE));
		}
		catch (JSONException e) {
			throw new FacebookError("bad facebook.profile: " + e.getMessage());
		}
	}

	private static String userId(String scoresPath) {
		String id = scoresPath.substring(0, scoresPath.length() - "/scores".length());
		return id.equals("me") ? profile().optString("id") : id;
	}

	private static String stripQuery(String path) {
		if (path == null) {
			return "";
		}
		int q = path.indexOf('?');
		return q < 0 ? path : path.substring(0, q);
	}

	private static String error(String message) {
		return "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
	}

	/** "<profile id>-<random hex>": the stand-in game server reads the id from it, as a server asks Graph. */
	private static String newToken() {
		byte[] b = new byte[16];
		s_random.nextBytes(b);
		StringBuilder sb = new StringBuilder(profile().optString("id")).append('-');
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static String newId() {
		return Long.toString(100000000000000L + (s_random.nextLong() & Long.MAX_VALUE) % 900000000000000L);
	}
}
