// Stand-in for the game backend's login server: first launch, email/device/Facebook login, new users,
// passwords and initApplication, answered by the stand-in game server.
package standin.server;

import org.json.JSONObject;

import java.util.Map;

/**
 * Login calls. A login success opens a new session for the user and remembers the device; initApplication
 * checks the session and answers with the whole dashboard data.
 */
final class LoginApi {

	private final GameServer m_s;
	private final World m_w;

	LoginApi(GameServer s) {
		m_s = s;
		m_w = s.m_world;
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("user/firstlaunch", this::firstLaunch);
		r.put("user/email/isknown", this::isKnown);
		r.put("user/device", this::device);
		r.put("user/facebook", this::facebook);
		r.put("login", this::facebook);
		r.put("user/email/newuser", this::newUser);
		r.put("user/email/password", this::password);
		r.put("user/email/resetpassword", this::resetPassword);
		r.put("initApplication", this::init);
	}

	private JSONObject firstLaunch(GameServer.Req q) throws Exception {
		m_w.installs.add(String.valueOf(q.str("device_id")));
		JSONObject data = Replies.o("chartboost_first_launch", 0, "sessionm", m_w.on("sessionm") ? 1 : 0,
				"notify_if_no_account_hours", 24);
		Replies.rows(m_w, data);
		return login(q, Replies.reply(q, "first_launch_saved", "", data));
	}

	private JSONObject isKnown(GameServer.Req q) throws Exception {
		String email = String.valueOf(q.str("email")).trim();
		World.User u = m_w.byEmail.get(email.toLowerCase());
		if (u == null) {
			return login(q, Replies.reply(q, "user_unknown", "", Replies.o("email", email)));
		}
		// a device is known for the email of the last user who logged in on it
		if (!Integer.valueOf(u.id).equals(m_w.byDevice.get(q.str("device_id")))) {
			return login(q, Replies.reply(q, "device_unknown_for_email", "", Replies.o("email", u.email)));
		}
		return success(q, u);
	}

	private JSONObject device(GameServer.Req q) throws Exception {
		Integer id = m_w.byDevice.get(q.str("device_id"));
		if (id == null) {
			return login(q, Replies.reply(q, "device_unknown", "", null));
		}
		return success(q, m_w.users.get(id));
	}

	/** user/facebook (and the unused "login"): the Facebook id comes from the token (or fb_id). */
	private JSONObject facebook(GameServer.Req q) throws Exception {
		String token = q.str("fb_id") != null ? q.str("fb_id") : String.valueOf(q.str("facebook_token"));
		long fbId = World.facebookId(token);
		World.User u = m_w.byFacebook.get(fbId);
		if (u == null) {
			String email = q.str("email") != null ? q.str("email") : "fb" + fbId + "@facebook.example";
			u = m_w.byEmail.containsKey(email.toLowerCase()) ? m_w.byEmail.get(email.toLowerCase()) : m_w.newUser(email);
			u.fbId = fbId;
			m_w.byFacebook.put(fbId, u);
		}
		return success(q, u);
	}

	private JSONObject newUser(GameServer.Req q) throws Exception {
		String email = String.valueOf(q.str("email")).trim();
		if (m_w.byEmail.containsKey(email.toLowerCase())) {
			return login(q, Replies.reply(q, "user_with_email_already_exists", "An account with this email already exists.", null));
		}
		return success(q, m_w.newUser(email));
	}

	private JSONObject password(GameServer.Req q) throws Exception {
		World.User u = m_w.byEmail.get(String.valueOf(q.str("email")).toLowerCase());
		if (u == null) {
			return login(q, Replies.reply(q, "user_with_email_does_not_exist", "", null));
		}
		if (!u.password.equals(q.str("password"))) {
			return login(q, Replies.reply(q, "invalid_password", "", null));
		}
		return success(q, u);
	}

	/** "Mails" the password: prints it on the server's standard output. */
	private JSONObject resetPassword(GameServer.Req q) throws Exception {
		World.User u = m_w.byEmail.get(String.valueOf(q.str("email")).toLowerCase());
		if (u == null) {
			return Replies.reply(q, "user_with_email_does_not_exist", "", null);
		}
		System.out.println("MAIL to " + u.email + ": your password is " + u.password);
		return Replies.reply(q, "password_reset", "", null);
	}

	/** initApplication: a session of this user, or the matching invalid_*_session answer. */
	private JSONObject init(GameServer.Req q) throws Exception {
		World.User u = m_w.users.get(q.num("ll_user_id", 0));
		if (u == null || !u.sessions.contains(q.str("session_id"))) {
			boolean fb = u != null && u.fbId != 0;
			return login(q, Replies.reply(q, fb ? "initApplication_invalid_facebook_session"
					: "initApplication_invalid_email_session", "", null));
		}
		q.m_user = u;
		m_w.knowDevice(u, q.str("device_id"));
		if (m_w.on("user_bonus")) {
			int id = m_w.nextId();
			u.bonuses.add(Replies.o("user_bonus_id", "bonus" + id, "bonus_title", "Welcome back!",
					"bonus_message", "Here are 250 free coins for coming back.", "bonus_image_url", q.base + "stub/bonus.png",
					"coins", 250));
		}
		m_s.m_bonus.dailyTicket(u);
		JSONObject data = Replies.full(q, u).put("session_id", q.str("session_id"));
		JSONObject r = Replies.reply(q, "success", "", data);
		Replies.billboard(q, r);
		Replies.upgrade(q, r, true);
		return r;
	}

	/** A login success: a new session, the device remembered, data {session_id, ll_user_id}. */
	private JSONObject success(GameServer.Req q, World.User u) throws Exception {
		q.m_user = u;
		m_w.knowDevice(u, q.str("device_id"));
		JSONObject data = Replies.o("session_id", m_w.newSession(u), "ll_user_id", u.id);
		return login(q, Replies.reply(q, "success", "", data));
	}

	private JSONObject login(GameServer.Req q, JSONObject r) throws Exception {
		Replies.upgrade(q, r, false);
		return r;
	}
}
