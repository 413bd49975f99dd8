// Stand-in for the game backend's lobby calls (PSB, live and instant lobbies and the refresh calls) of the
// stand-in game server.
package standin.server;

import org.json.JSONObject;

import java.util.Map;

/**
 * Lobbies: the full dashboard data plus each lobby's list, computed by the area that owns the games.
 */
final class LobbyApi {

	private final GameServer m_s;

	LobbyApi(GameServer s) {
		m_s = s;
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("game/user/lobby", q -> lobby(q, "game_lobby_data"));
		r.put("game/live/lobby", q -> lobby(q, "live_game_lobby_data"));
		r.put("game/instant/lobby", q -> lobby(q, "instant_game_lobby_data"));
		r.put("user/refresh", q -> lobby(q, "refresh_data"));
		r.put("user/refreshaccount", q -> {
			q.user();
			return Replies.reply(q, "success");
		});
	}

	/** The lobby reply of the given data_type; force_upgrade when the upgrade setting is "force". */
	JSONObject lobby(GameServer.Req q, String type) throws Exception {
		World.User u = q.user();
		JSONObject data = Replies.full(q, u);
		if (type.equals("game_lobby_data")) {
			m_s.m_psb.lobbyLists(u, data);
		} else if (type.equals("live_game_lobby_data")) {
			data.put("live_games_info", m_s.m_live.lobby());
		} else if (type.equals("instant_game_lobby_data")) {
			data.put("instant_bingo_info", m_s.m_instant.info());
		}
		JSONObject r = Replies.reply(q, type, "", data);
		Replies.upgrade(q, r, false);
		return r;
	}
}
