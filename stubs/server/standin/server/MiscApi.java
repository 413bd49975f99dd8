// Stand-in for the game backend's remaining calls (settings, tutorial, incentives, invites, chat reports,
// install referrer, remote log, push registration, Facebook link, socket auth) of the stand-in game server.
package standin.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.server.Replies.o;

/**
 * Small calls. Recorded inputs (invites, reports, referrers, push registrations, log lines) are kept or
 * printed; coin incentives are credited once where the app expects once.
 */
final class MiscApi {

	private final GameServer m_s;
	private final World m_w;
	private final List<String> m_reports = new ArrayList<>();
	private final List<String> m_referrers = new ArrayList<>();
	private final Map<String, String> m_push = new java.util.HashMap<>();

	MiscApi(GameServer s) {
		m_s = s;
		m_w = s.m_world;
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("user/settings/autodaub", q -> m_s.m_psb.autodaub(q));
		r.put("user/settings/labautodaub", this::labAutodaub);
		r.put("user/tutorial", this::tutorial);
		r.put("user/info_asl", this::infoAsl);
		r.put("user/video_incentive/insufficient_coins", this::video);
		r.put("user/reportchat", this::reportChat);
		r.put("user/email/invite", q -> invite(q, "email_list"));
		r.put("user/facebook/invite", q -> invite(q, "fb_id_list"));
		r.put("install_referrer", this::referrer);
		r.put("log/write", this::log);
		r.put("push/register", q -> push(q, true));
		r.put("push/unregister", q -> push(q, false));
		r.put("user/facebook/incentivized", this::facebookLink);
		r.put("socket/auth", this::socketAuth);
	}

	private int dash(String name, int def) {
		try {
			return Integer.parseInt(Replies.dashboard(m_w).get(name));
		} catch (RuntimeException e) {
			return def;
		}
	}

	private JSONObject labAutodaub(GameServer.Req q) throws Exception {
		World.User u = q.user();
		int cost = dash("LAB_autodaub_cost", LiveApi.EVERLASTING_COST);
		if (u.labAutoDaub == 0 && u.coins < cost) {
			String pack = "coins_70000";
			org.json.JSONArray table = m_s.m_store.currencyTable();
			for (int i = table.length() - 1; i >= 0; i--) {
				JSONObject p = table.getJSONObject(i);
				pack = p.getInt("value") >= cost - u.coins ? p.getString("product_id") : pack;
			}
			return Replies.reply(q, "labautodaub_need_more_coins", "Auto-daub costs " + cost + " coins.",
					o("product_id", pack));
		}
		if (u.labAutoDaub == 0) {
			u.coins -= cost;
			u.labAutoDaub = 1;
		}
		return Replies.reply(q, "labautodaub_bought", "Auto-daub is now on in every live game.",
				o("user_stats", Replies.userStats(u)));
	}

	private JSONObject tutorial(GameServer.Req q) throws Exception {
		World.User u = q.user();
		if (q.num("tutorial", 0) == 1 && !u.tutorialDone) {
			u.tutorialDone = true;
			u.coins += dash("tutorial_complete_coins_awarded", 500);
		}
		return Replies.reply(q, "success");
	}

	private JSONObject infoAsl(GameServer.Req q) throws Exception {
		World.User u = q.user();
		boolean first = u.age == 0;
		u.age = q.num("age", 0);
		u.gender = "m".equals(q.str("gender")) ? "male" : "f".equals(q.str("gender")) ? "female" : String.valueOf(q.str("gender"));
		u.country = String.valueOf(q.str("country"));
		if (first) {
			u.coins += 500;
		}
		return Replies.reply(q, "success", first ? "Thanks! 500 coins were added to your account." : "", null);
	}

	private JSONObject video(GameServer.Req q) throws Exception {
		World.User u = q.user();
		if (q.num("video_watched", 0) == 1) {
			u.coins += dash("video_insufficient_coins_awarded", 200);
		}
		return Replies.reply(q, "success");
	}

	private JSONObject reportChat(GameServer.Req q) throws Exception {
		World.User u = q.user();
		m_reports.add(u.name + " reported " + q.str("report_username"));
		return Replies.reply(q, "success", "Thanks, we will look into it.", null);
	}

	private JSONObject invite(GameServer.Req q, String listKey) throws Exception {
		World.User u = q.user();
		org.json.JSONArray list = new org.json.JSONArray(String.valueOf(q.str(listKey)).startsWith("[") ? q.str(listKey) : "[]");
		for (int i = 0; i < list.length(); i++) {
			u.invites.add(list.getString(i));
		}
		return Replies.reply(q, "invites_sent", list.length() > 0 ? "Invitations sent." : "", null);
	}

	private JSONObject referrer(GameServer.Req q) throws Exception {
		m_referrers.add(q.p.toString());
		if (m_w.users.containsKey(q.num("ll_user_id", 0))) {
			q.user();
		}
		return Replies.reply(q, "success");
	}

	private JSONObject log(GameServer.Req q) throws Exception {
		System.out.println("REMOTE LOG [" + q.str("log_tag") + "] " + q.str("log_msg"));
		return Replies.reply(q, "logged");
	}

	/** GCM registers a device_id; the older C2DM path a player (ll_user_id, JSON body). */
	private JSONObject push(GameServer.Req q, boolean register) {
		String key = q.str("device_id") != null ? q.str("device_id") : "user " + q.user().id;
		if (register) {
			m_push.put(key, String.valueOf(q.str("registration_id")));
		} else {
			m_push.remove(key);
		}
		return o("status", "success");
	}

	/** Links the caller's account to the Facebook id of the token and credits the connect bonus once. */
	private JSONObject facebookLink(GameServer.Req q) throws Exception {
		World.User u = q.user();
		long fbId = World.facebookId(String.valueOf(q.str("facebook_token")));
		World.User other = m_w.byFacebook.get(fbId);
		if (u.fbId != 0 || (other != null && other != u)) {
			return Replies.reply(q, "facebook_account_already_known", "This Facebook account is already connected.", null);
		}
		u.fbId = fbId;
		m_w.byFacebook.put(fbId, u);
		int bonus = dash("LB_fb_connect_bonus", 1000);
		u.coins += bonus;
		return Replies.reply(q, "email_account_changed_to_facebook_account",
				"Your account is now connected to Facebook. " + bonus + " coins were added to your account.", null);
	}

	/** socket/auth: an id for the socket's auth event, and where the socket channel listens. */
	private JSONObject socketAuth(GameServer.Req q) throws Exception {
		World.User u = q.user();
		String id = m_w.token();
		m_w.socketAuth.put(id, u.id);
		return Replies.reply(q, "socket_auth_successful", "", o("socket_auth_id", id, "socket_server_ip", "127.0.0.1",
				"socket_server_port", Integer.toString(m_s.m_hub.port())));
	}
}
