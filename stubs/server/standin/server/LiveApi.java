// Stand-in for the game backend's live ("LAB") rooms: running games with timed ball calls, cards, bingos,
// game over and prizes, run by the stand-in game server; events go out through SocketHub.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import static standin.server.Replies.o;

/**
 * Live rooms by game_type 1..15. A room's game starts when the room is first opened: it waits next_game_ms
 * (setting, default 10000) for players to buy cards, then calls a ball every ball_ms (default 8000). It ends
 * after 75 balls or when its max_bingos bingos are claimed, and the next game starts waiting at once. Sockets
 * still on an ended game get a game_over_reminder 5 seconds later.
 */
final class LiveApi {

	static final int EVERLASTING_COST = 5000;
	static final int SINGLE_COST = 25;
	private static final Object[][] ROOMS = {
			// type, name, pattern, min level, card cost, max bingos
			{1, "Starter Room", Cards.ANY_BINGO, 1, 10, 3}, {2, "Sunny Side", "Four Corners", 1, 25, 3},
			{3, "Lucky Lane", "Letter X", 2, 50, 3}, {4, "Clover Club", "Frame Outside", 3, 75, 3},
			{5, "Cozy Corner", "Letter H", 4, 100, 3}, {6, "Diamond Hall", "Diamond", 5, 150, 3},
			{7, "Bingo Inferno", "Cover All", 5, 666, 1}, {8, "Night Owls", "Bow Tie", 6, 200, 3},
			{9, "Beach Bingo", "Layer Cake", 7, 250, 3}, {10, "Big Top", "Tree", 8, 300, 3},
			{11, "Treasure Cove", "Anchor", 9, 400, 3}, {12, "Sky Lounge", "Lucky 7", 10, 500, 3},
			{13, "Royal Court", "Checkerboard", 12, 750, 3}, {14, "Midnight Express", "Picnic Table", 15, 1000, 3},
			{15, "High Rollers", "Champagne Glass", 1, 1000, 3}};

	static final class Room {
		int type;
		String name;
		String pattern;
		int minLevel;
		int cost;
		int maxBingos;
		int jackpot;
		Game game;
		final Set<Integer> present = new LinkedHashSet<>();

		boolean roll() {
			return type == 7;
		}
	}

	static final class Card {
		int id;
		int user;
		int[] values;
		boolean verified;
	}

	static final class Game {
		int id;
		Room room;
		long startAt;
		long nextAt;
		long stamp;
		boolean over;
		int bingosLeft;
		int sales;
		int[] prizes;
		final List<Integer> balls = new ArrayList<>();
		final boolean[] called = new boolean[76];
		final List<Card> cards = new ArrayList<>();
		final List<Card> winners = new ArrayList<>();
		final Set<Integer> singleAuto = new HashSet<>();
		final Set<Integer> credited = new HashSet<>();
	}

	private final GameServer m_s;
	private final World m_w;
	private final Map<Integer, Room> m_rooms = new LinkedHashMap<>();
	private final Map<Integer, Game> m_games = new HashMap<>();
	private final ScheduledExecutorService m_timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-live");
		t.setDaemon(true);
		return t;
	});
	private int m_nextGame = 1000;

	LiveApi(GameServer s) {
		m_s = s;
		m_w = s.m_world;
		for (Object[] row : ROOMS) {
			Room r = new Room();
			r.type = (Integer) row[0];
			r.name = (String) row[1];
			r.pattern = (String) row[2];
			r.minLevel = (Integer) row[3];
			r.cost = (Integer) row[4];
			r.maxBingos = (Integer) row[5];
			r.jackpot = r.cost * 50;
			m_rooms.put(r.type, r);
		}
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("game/live/cards", this::snapshot);
		r.put("game/live/refresh", this::snapshot);
		r.put("game/live/cards/buy", this::buy);
		r.put("game/live/bingo", this::bingo);
		r.put("game/live/gameover", this::gameOver);
		r.put("game/live/buyautodaub", this::singleAutodaub);
	}

	void stop() {
		m_timer.shutdownNow();
	}

	private Game game(Room room) {
		if (room.game == null) {
			newGame(room);
		}
		return room.game;
	}

	private void newGame(Room room) {
		Game g = new Game();
		g.id = m_nextGame++;
		g.room = room;
		long wait = m_w.intSetting("next_game_ms", 10000);
		g.startAt = System.currentTimeMillis() + wait;
		g.nextAt = g.startAt;
		g.stamp = m_w.stamp();
		g.bingosLeft = room.maxBingos;
		g.prizes = new int[] {room.roll() ? room.jackpot : room.cost * 20, room.cost * 10, room.cost * 5, room.cost * 2};
		room.game = g;
		m_games.put(g.id, g);
		schedule(g, wait);
	}

	private void schedule(Game g, long ms) {
		m_timer.schedule(() -> {
			synchronized (m_w) {
				tick(g);
			}
		}, Math.max(1, ms), TimeUnit.MILLISECONDS);
	}

	/** Calls the next ball, or ends the game after the 75th. */
	private void tick(Game g) {
		if (g.over || g.room.game != g) {
			return;
		}
		int b = Cards.draw(m_w.rnd, g.called);
		g.called[b] = true;
		g.balls.add(b);
		long wait = m_w.intSetting("ball_ms", 8000);
		g.nextAt = System.currentTimeMillis() + wait;
		g.stamp = m_w.stamp();
		m_s.m_hub.broadcast(g.id, "ball_call", o("game_id", g.id, "timestamp", g.stamp, "current_ball", Cards.ballName(b),
				"balls_called", ballsJson(g), "balls_left", 75 - g.balls.size(), "max_live_balls_called", 75,
				"milliseconds_to_next_ball_call", wait), 0);
		if (g.balls.size() >= 75) {
			end(g);
		} else {
			schedule(g, wait);
		}
	}

	private static JSONObject ballsJson(Game g) {
		try {
			return Cards.ballsJson(g.called);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void end(Game g) {
		g.over = true;
		g.stamp = m_w.stamp();
		Room room = g.room;
		if (room.roll()) {
			room.jackpot = g.winners.isEmpty() ? room.jackpot + g.sales / 2 : room.cost * 50;
		}
		newGame(room);
		m_s.m_hub.broadcast(g.id, "game_over", o("game_id", g.id, "timestamp", g.stamp, "bingos_left", g.bingosLeft,
				"max_bingos", room.maxBingos, "balls_left", 75 - g.balls.size(),
				"seconds_until_next_game", m_w.intSetting("next_game_ms", 10000) / 1000), 0);
		// sockets still on the ended game a few seconds later get a reminder
		m_timer.schedule(() -> {
			synchronized (m_w) {
				m_s.m_hub.broadcast(g.id, "game_over_reminder", o("game_id", g.id, "timestamp", m_w.stamp()), 0);
			}
		}, 5, TimeUnit.SECONDS);
	}

	/** Moves the user into the room (out of any other) and tells both rooms' players. */
	private void join(int user, Room room) {
		for (Room r : m_rooms.values()) {
			if (r != room && r.present.remove(user)) {
				usersUpdate(r);
			}
		}
		if (room.present.add(user)) {
			usersUpdate(room);
		}
	}

	/** The socket of this user is gone: it leaves its room. */
	void leave(int user) {
		for (Room r : m_rooms.values()) {
			if (r.present.remove(user)) {
				usersUpdate(r);
			}
		}
	}

	/** A socket joined game gameId: its user is in that room; returns a game_over_reminder if the game is over. */
	JSONObject subscribed(int user, int gameId) {
		Game g = m_games.get(gameId);
		if (g == null) {
			return null;
		}
		join(user, g.room);
		return g.over ? o("game_id", g.id, "timestamp", m_w.stamp()) : null;
	}

	private void usersUpdate(Room r) {
		if (r.game != null) {
			Game g = r.game;
			g.stamp = m_w.stamp();
			m_s.m_hub.broadcast(g.id, "num_users_update", o("game_id", g.id, "timestamp", g.stamp,
					"max_bingos", r.maxBingos, "bingos_left", g.bingosLeft, "player_count", r.present.size()), 0);
		}
	}

	int totalPlayers() {
		int n = 0;
		for (Room r : m_rooms.values()) {
			n += r.present.size();
		}
		return n;
	}

	private List<Card> cardsOf(Game g, World.User u) {
		List<Card> l = new ArrayList<>();
		for (Card c : g.cards) {
			if (c.user == u.id) {
				l.add(c);
			}
		}
		return l;
	}

	/** The live game object as the user sees it. */
	private JSONObject json(Game g, World.User u) throws Exception {
		Room r = g.room;
		JSONArray cards = new JSONArray();
		for (Card c : cardsOf(g, u)) {
			IntPredicate cov = Cards.byBalls(c.values, g.called);
			int[] target = Cards.target(r.pattern, cov);
			cards.put(o("card_id", c.id, "bingo_already_verified", c.verified, "number_away", Cards.missing(target, cov),
					"card_cells", Cards.cells(c.values, target, null)));
		}
		if (cards.length() == 0) {
			cards.put(o("card_id", 0, "bingo_already_verified", false, "card_cells",
					Cards.cells(new int[25], Cards.flags(r.pattern), null)));
		}
		JSONObject result = new JSONObject();
		if (g.over) {
			JSONArray names = new JSONArray();
			for (Card c : g.winners) {
				names.put(m_w.users.get(c.user).name);
			}
			result.put("game_over", o("winners", names));
		}
		long now = System.currentTimeMillis();
		return o("game_id", g.id, "game_type", Integer.toString(r.type), "game_name", r.name, "timestamp", g.stamp,
				"current_ball", Cards.ballName(g.balls.isEmpty() ? 0 : g.balls.get(g.balls.size() - 1)),
				"balls_called", ballsJson(g), "balls_left", 75 - g.balls.size(), "max_live_balls_called", 75,
				"milliseconds_to_next_ball_call", g.over ? 0 : Math.max(1, g.nextAt - now),
				"bingos_left", g.bingosLeft, "max_bingos", r.maxBingos, "player_count", r.present.size(),
				"first_prize", g.prizes[0], "second_prize", g.prizes[1], "third_prize", g.prizes[2], "other_prize", g.prizes[3],
				"pattern_name", r.pattern, "roll_prize", r.roll() ? 1 : 0, "daub_xp", 1,
				"LAB_SINGLE_AUTO_DAUB_COST", SINGLE_COST, "game_result", result,
				"game_bonus_info", o("daubs_for_powerup", 10, "powerup_2x_payout", 1, "powerup_2x_xp", 1,
						"powerup_single_free_spot", 1, "powerup_double_free_spot", 1, "powerup_extra_coin_square", 1,
						"powerup_extra_xp_square", 1, "xp_squares_per_board", 2, "xp_square_value", 5,
						"coin_squares_per_board", 2, "coin_square_value", 10),
				"card_info", cards);
	}

	/** live_games_info for the lobby. */
	JSONArray lobby() {
		JSONArray a = new JSONArray();
		for (Room r : m_rooms.values()) {
			int first = r.roll() ? r.jackpot : r.cost * 20;
			a.put(o("game_type", Integer.toString(r.type), "game_name", r.name, "min_level", r.minLevel,
					"unlock_text", "Reach level " + r.minLevel + " to play in " + r.name + ".",
					"first_bingo", Integer.toString(first), "num_players", Integer.toString(r.present.size()),
					"users_per_room_upper_limit", 0, "first_card_free", r.type == 1 ? 1 : 0,
					"first_card_free_text", "First card FREE!", "card_cost", r.cost, "roll_prize", r.roll() ? 1 : 0,
					"roll_prize_text", "Jackpot " + first + " coins, rolls over until someone wins!"));
		}
		return a;
	}

	private JSONObject snapshot(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Room room = m_rooms.get(q.num("game_type", 0));
		if (room == null) {
			return Replies.reply(q, "no_live_games", "There is no live game in this room right now.", null);
		}
		Game g = game(room);
		join(u.id, room);
		JSONObject r = Replies.reply(q, "live_game_info", "", json(g, u));
		Replies.upgrade(q, r, false);
		return r;
	}

	private JSONObject buy(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = m_games.get(q.num("game_id", 0));
		if (g == null || g.over) {
			return Replies.reply(q, "cant_buy_card_live_game_is_over", "This game is over. Wait for the next one.", null);
		}
		if (!g.room.present.contains(u.id)) {
			return Replies.reply(q, "cant_buy_card_user_not_in_live_game", "Join the room to buy cards.", null);
		}
		int n = Math.max(1, q.num("num_cards", 1));
		boolean free = g.room.type == 1 && cardsOf(g, u).isEmpty();
		int cost = (free ? n - 1 : n) * g.room.cost;
		if (cost > u.coins) {
			return Replies.reply(q, "cant_buy_card_not_enough_coins", "You need " + cost + " coins for "
					+ n + (n == 1 ? " card." : " cards."), null);
		}
		u.coins -= cost;
		g.sales += cost;
		for (int i = 0; i < n; i++) {
			Card c = new Card();
			c.id = m_w.nextId();
			c.user = u.id;
			c.values = Cards.newCard(m_w.rnd);
			g.cards.add(c);
		}
		return Replies.reply(q, "live_card_bought", "", json(g, u));
	}

	private JSONObject bingo(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = m_games.get(q.num("game_id", 0));
		if (g == null || g.over) {
			return Replies.reply(q, "invalid_bingo_game_over", "This game is already over.", null);
		}
		Card card = null;
		for (Card c : cardsOf(g, u)) {
			card = c.id == q.num("card_id", -1) ? c : card;
		}
		if (card == null) {
			throw new GameServer.Fail("Unknown card " + q.str("card_id"));
		}
		if (g.balls.isEmpty()) {
			return Replies.reply(q, "invalid_bingo_game_not_started", "The game has not started yet.", null);
		}
		if (card.verified) {
			return Replies.reply(q, "bingo_already_verified", "This card already has a bingo.", null);
		}
		JSONObject daubs = q.json("daub_info");
		Card c = card;
		IntPredicate cov = i -> i == Cards.FREE || g.called[c.values[i]]
				|| (daubs != null && daubs.optInt(Integer.toString(i + 1)) == 4);
		int away = Cards.away(g.room.pattern, cov);
		if (away > 0) {
			return Replies.reply(q, "invalid_bingo_not_a_bingo", "Not a bingo yet: " + away + " more to go.", null);
		}
		int prize = g.prizes[Math.min(g.winners.size(), 3)] * Math.max(1, Math.min(2, q.num("prize_multiplier", 1)));
		c.verified = true;
		g.winners.add(c);
		u.coins += prize;
		g.bingosLeft--;
		g.stamp = m_w.stamp();
		JSONObject r = Replies.reply(q, "bingo_verified", "BINGO! You won " + prize + " coins.", json(g, u))
				.put("prize_value", prize).put("card_id", c.id);
		m_s.m_hub.broadcast(g.id, "bingo", o("game_id", g.id, "timestamp", g.stamp, "max_bingos", g.room.maxBingos,
				"bingos_left", g.bingosLeft, "bingo_ll_user_name", u.name), 0);
		if (g.bingosLeft <= 0) {
			end(g);
		}
		return r;
	}

	/** Credits the client's coins_earned and xp_earned once per game (bingo prizes were paid at once). */
	private JSONObject gameOver(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = m_games.get(q.num("game_id", 0));
		if (g == null) {
			throw new GameServer.Fail("Unknown game " + q.str("game_id"));
		}
		if (!g.over) {
			return Replies.reply(q, "live_game_not_over", "", null);
		}
		boolean first = g.credited.add(u.id);
		int coins = first ? Math.max(0, q.num("coins_earned", 0)) : 0;
		u.coins += coins;
		boolean won = false;
		JSONArray winners = new JSONArray();
		Set<Integer> seen = new HashSet<>();
		for (Card c : g.winners) {
			won |= c.user == u.id;
			if (seen.add(c.user)) {
				World.User w = m_w.users.get(c.user);
				winners.put(o("ll_user_name", w.name, "facebook_id", Long.toString(w.fbId)));
			}
		}
		long next = Math.max(0, g.room.game.startAt - System.currentTimeMillis()) / 1000;
		JSONObject data = o("header_msg", won ? "You won!" : winners.length() > 0 ? "We have a winner!" : "No bingo this time.",
				"next_game_msg", "The next game starts in " + next + " seconds.", "coins_earned", coins, "winner_json", winners);
		Replies.xp(q, data, u, first ? Math.max(0, q.num("xp_earned", 0)) : 0);
		String type = won ? "live_game_over_you_win" : winners.length() > 0 ? "live_game_over_with_winner" : "live_game_over_no_winner";
		return Replies.reply(q, type, "", data);
	}

	private JSONObject singleAutodaub(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = m_games.get(q.num("game_id", 0));
		if (u.labAutoDaub == 1) {
			return Replies.reply(q, "live_single_auto_daub_has_everlasting", "You already own auto-daub for every game.", null);
		}
		if (g == null || g.over || cardsOf(g, u).isEmpty()) {
			return Replies.reply(q, "live_single_auto_daub_no_cards", "Buy a card for this game first.", null);
		}
		if (g.singleAuto.contains(u.id)) {
			return Replies.reply(q, "live_single_auto_daub_already_bought", "Auto-daub is already on for this game.", null);
		}
		if (u.coins < SINGLE_COST) {
			return Replies.reply(q, "cant_buy_single_auto_daub_not_enough_coins", "You need " + SINGLE_COST + " coins.", null);
		}
		u.coins -= SINGLE_COST;
		g.singleAuto.add(u.id);
		return Replies.reply(q, "live_single_auto_daub_bought", "", null);
	}

	/** A short summary for /stub/state. */
	JSONArray state() {
		JSONArray a = new JSONArray();
		for (Room r : m_rooms.values()) {
			if (r.game != null) {
				Game g = r.game;
				a.put(o("game_type", r.type, "game_id", g.id, "pattern_name", r.pattern, "balls", g.balls.size(),
						"started", !g.balls.isEmpty(), "players", r.present.size(), "cards", g.cards.size(),
						"bingos_left", g.bingosLeft));
			}
		}
		return a;
	}
}
