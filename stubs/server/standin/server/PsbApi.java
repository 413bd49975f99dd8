// Stand-in for the game backend's PSB ("one ball a day") games: games, cards, check-ins, daubs, bingos and
// the lobby lists, run by the stand-in game server.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import static standin.server.Replies.o;

/**
 * PSB games. Each game calls one ball a day from its start day on; the ball for a day is drawn when that day
 * comes (the day moves with the local date and with /stub/psb/nextday). A game ends the day after its first
 * bingo, or after 75 balls, and a new game takes its place. Players join a game by opening it (one free card),
 * check in once a day and pay for missed days.
 */
final class PsbApi {

	private static final int RUNNING = 3;
	private static final int MISSED_DAY_COST = 50;
	private static final int NONE = Integer.MIN_VALUE;
	private static final String[] ROTATION = {Cards.ANY_BINGO, "Four Corners", "Letter X", "Frame Outside",
			"Letter H", "Diamond", "Letter C", "Hollow Diamond"};

	static final class Card {
		int id;
		int user;
		int[] values;
		final int[] daubs = new int[25];
		boolean verified;
		int prize;
		String place;
	}

	static final class Game {
		int id;
		int startDay;
		int price = 100;
		String pattern;
		int[] prizes;
		final List<Integer> balls = new ArrayList<>();
		final boolean[] called = new boolean[76];
		int bingoDay = NONE;
		int overDay = NONE;
		final List<Card> cards = new ArrayList<>();
		final List<Card> winners = new ArrayList<>();
		/** The last day each player checked in. */
		final Map<Integer, Integer> checkin = new HashMap<>();

		boolean over() {
			return overDay != NONE;
		}
	}

	private final GameServer m_s;
	private final World m_w;
	private final List<Game> m_games = new ArrayList<>();
	private final Map<Integer, Set<Integer>> m_archived = new HashMap<>();
	private int m_nextGame = 1;
	private int m_rotation;

	PsbApi(GameServer s) {
		m_s = s;
		m_w = s.m_world;
		int t = m_w.today();
		newGame(t - 4);
		newGame(t - 2);
		newGame(t);
		update();
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("game/user/cards", this::cards);
		r.put("game/user/checkin", this::checkin);
		r.put("game/user/cards/buy", this::buy);
		r.put("game/user/bingo", this::bingo);
		r.put("game/user/daub", this::daub);
		r.put("game/user/invite", this::invite);
		r.put("game/user/archive", this::archive);
	}

	private Game newGame(int startDay) {
		Game g = new Game();
		g.id = m_nextGame++;
		g.startDay = startDay;
		g.pattern = ROTATION[m_rotation++ % ROTATION.length];
		int base = g.pattern.equals(Cards.ANY_BINGO) ? 2000 : 5000;
		g.prizes = new int[] {base, base / 2, base / 5, base / 10};
		m_games.add(g);
		return g;
	}

	/** Draws the balls of the days that have come, ends finished games and starts new ones. */
	void update() {
		int t = m_w.today();
		for (Game g : new ArrayList<>(m_games)) {
			if (g.over()) {
				continue;
			}
			while (g.balls.size() < Math.min(75, t - g.startDay + 1)) {
				int b = Cards.draw(m_w.rnd, g.called);
				g.called[b] = true;
				g.balls.add(b);
			}
			if ((g.bingoDay != NONE && t > g.bingoDay) || t - g.startDay >= 75) {
				g.overDay = t;
			}
		}
		int running = 0;
		for (Game g : m_games) {
			running += g.over() ? 0 : 1;
		}
		if (running < RUNNING) {
			for (; running < RUNNING; running++) {
				newGame(t);
			}
			update();
		}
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

	/** The game of the game_id parameter (digits at its end, so "game_id_5" works too). */
	private Game game(GameServer.Req q) {
		update();
		String v = String.valueOf(q.str("game_id")).replaceAll("^.*?(\\d+)$", "$1");
		for (Game g : m_games) {
			if (Integer.toString(g.id).equals(v)) {
				return g;
			}
		}
		throw new GameServer.Fail("Unknown game " + q.str("game_id"));
	}

	private void addCards(Game g, World.User u, int n) {
		if (!g.checkin.containsKey(u.id)) {
			g.checkin.put(u.id, m_w.today() - 1);
		}
		for (int i = 0; i < n; i++) {
			Card c = new Card();
			c.id = m_w.nextId();
			c.user = u.id;
			c.values = Cards.newCard(m_w.rnd);
			g.cards.add(c);
		}
	}

	private int missed(Game g, World.User u) {
		int t = m_w.today();
		return g.over() ? 0 : t - g.checkin.getOrDefault(u.id, t - 1);
	}

	private static int cost(int missed) {
		return Math.max(0, missed - 1) * MISSED_DAY_COST;
	}

	private JSONObject result(Game g) {
		if (!g.over()) {
			return new JSONObject();
		}
		if (g.winners.isEmpty()) {
			return o("game_over", o("no_winner", o("start_date", m_w.date(g.startDay))));
		}
		Card c = g.winners.get(0);
		String name = m_w.users.get(c.user).name;
		return o("game_over", o("winner", o("ll_user_name", name, "summary", name + " won the first prize of "
				+ c.prize + " coins in the game of " + m_w.date(g.startDay) + ".")));
	}

	/** The PSB game object as the user sees it. */
	JSONObject gameJson(Game g, World.User u) throws Exception {
		JSONArray cards = new JSONArray();
		for (Card c : cardsOf(g, u)) {
			IntPredicate cov = Cards.byBalls(c.values, g.called);
			int[] target = Cards.target(g.pattern, cov);
			JSONObject cj = o("card_id", c.id, "number_away", Cards.missing(target, cov), "bingo_already_verified", c.verified,
					"card_cells", Cards.cells(c.values, target, c.daubs), "card_color", o("r", 255, "g", 255, "b", 255),
					"used_as_payment", 0);
			if (c.verified) {
				cj.put("users_prize_place", c.place).put("users_prize", c.prize);
			}
			cards.put(cj);
		}
		int last = g.balls.isEmpty() ? 0 : g.balls.get(g.balls.size() - 1);
		return entry(g, u).put("PSB_CARD_PRICE", g.price).put("second_prize", g.prizes[1]).put("third_prize", g.prizes[2])
				.put("other_prize", g.prizes[3]).put("first_prize", g.prizes[0]).put("balls_called", Cards.ballsJson(g.called))
				.put("current_ball", Cards.ballName(last)).put("time_of_next_ball_call", "12:00 AM").put("card_info", cards);
	}

	/** A games_info / past_games_info entry. */
	private JSONObject entry(Game g, World.User u) throws Exception {
		int missed = missed(g, u);
		return o("game_id", g.id, "game_name", "Game #" + g.id, "start_date", m_w.date(g.startDay),
				"end_date", m_w.date(g.over() ? g.overDay : g.startDay + 74), "first_prize", Integer.toString(g.prizes[0]),
				"pattern_name", g.pattern, "pattern_type", Cards.patternJson(Cards.flags(g.pattern)),
				"number_days_not_checked_in", missed, "check_in_cost", cost(missed),
				"milliseconds_to_ball_call", g.over() ? 0 : m_w.msToNextDay(), "bingo_has_been_called", g.bingoDay != NONE,
				"game_result", result(g));
	}

	/** Puts games_info (running games) and past_games_info (the user's ended games) into data. */
	void lobbyLists(World.User u, JSONObject data) throws Exception {
		update();
		JSONArray now = new JSONArray();
		JSONArray past = new JSONArray();
		Set<Integer> archived = m_archived.getOrDefault(u.id, new HashSet<>());
		for (Game g : m_games) {
			if (!g.over()) {
				now.put(entry(g, u));
			}
		}
		for (int i = m_games.size() - 1; i >= 0 && past.length() < 10; i--) {
			Game g = m_games.get(i);
			if (g.over() && !cardsOf(g, u).isEmpty() && !archived.contains(g.id)) {
				past.put(entry(g, u));
			}
		}
		data.put("games_info", now).put("past_games_info", past);
	}

	private JSONObject cards(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = game(q);
		if (!g.over() && cardsOf(g, u).isEmpty()) {
			addCards(g, u, 1);
		}
		return Replies.reply(q, "game_data", "", gameJson(g, u));
	}

	private JSONObject checkin(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = game(q);
		if (g.over()) {
			return Replies.reply(q, "invalid_checkin_game_already_over", "This game is already over.", null);
		}
		if (cardsOf(g, u).isEmpty()) {
			addCards(g, u, 1);
		}
		int missed = missed(g, u);
		if (missed == 0) {
			return Replies.reply(q, "user_checked_in", "You already checked in today.", gameJson(g, u));
		}
		int cost = cost(missed);
		if (cost > 0 && q.num("pay_with_coins", 0) != 1) {
			return Replies.reply(q, "invalid_checkin_user_needs_to_pay", "You did not check in for " + missed
					+ " days. Check in for " + cost + " coins to catch up.", null);
		}
		if (cost > u.coins) {
			return Replies.reply(q, "invalid_checkin_not_enough_coins_to_pay_for_missed_days",
					"You need " + cost + " coins to pay for the days you missed.", null);
		}
		u.coins -= cost;
		g.checkin.put(u.id, m_w.today());
		int xp = 10 + (u.autoDaub == 1 ? daubCalled(g, u) : 0);
		JSONObject data = gameJson(g, u);
		Replies.xp(q, data, u, xp);
		return Replies.reply(q, "user_checked_in", "", data);
	}

	/** Daubs every called number on the user's cards; returns how many daubs were new. */
	private int daubCalled(Game g, World.User u) {
		int n = 0;
		for (Card c : cardsOf(g, u)) {
			for (int i = 0; i < 25; i++) {
				if (i != Cards.FREE && g.called[c.values[i]] && c.daubs[i] != 3) {
					c.daubs[i] = 3;
					n++;
				}
			}
		}
		return n;
	}

	private JSONObject buy(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = game(q);
		int n = Math.max(1, q.num("num_cards", 1));
		if (g.over()) {
			return Replies.reply(q, "cant_buy_card_game_already_over", "This game is already over.", null);
		}
		if (n * g.price > u.coins) {
			return Replies.reply(q, "cant_buy_card_not_enough_coins", "You need " + n * g.price + " coins for "
					+ n + (n == 1 ? " card." : " cards."), null);
		}
		u.coins -= n * g.price;
		addCards(g, u, n);
		JSONObject data = gameJson(g, u);
		Replies.xp(q, data, u, 5 * n);
		return Replies.reply(q, "card_bought", "", data);
	}

	private Card card(Game g, World.User u, GameServer.Req q) {
		for (Card c : cardsOf(g, u)) {
			if (c.id == q.num("card_id", -1)) {
				return c;
			}
		}
		throw new GameServer.Fail("Unknown card " + q.str("card_id"));
	}

	private JSONObject bingo(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = game(q);
		Card c = card(g, u, q);
		JSONObject daubs = q.json("daub_info");
		for (int i = 0; daubs != null && i < 25; i++) {
			c.daubs[i] = daubs.optInt(Integer.toString(i + 1), c.daubs[i]);
		}
		if (g.over()) {
			return Replies.reply(q, "invalid_bingo_game_over", "This game is already over.", null);
		}
		if (c.verified) {
			return Replies.reply(q, "bingo_already_verified", "This card already has a bingo.", null);
		}
		// a cell counts when it is daubed (1 or 3) and its ball was called
		int away = Cards.away(g.pattern, i -> i == Cards.FREE || (g.called[c.values[i]] && c.daubs[i] % 2 == 1));
		if (away > 0) {
			return Replies.reply(q, "invalid_bingo_not_a_bingo", "Not a bingo: " + away + " called numbers of the pattern are not daubed.", null);
		}
		int place = g.winners.size();
		c.verified = true;
		c.prize = g.prizes[Math.min(place, 3)];
		c.place = place == 0 ? "1st" : place == 1 ? "2nd" : place == 2 ? "3rd" : (place + 1) + "th";
		g.winners.add(c);
		u.coins += c.prize;
		if (g.bingoDay == NONE) {
			g.bingoDay = m_w.today();
		}
		return Replies.reply(q, "bingo_verified", "BINGO! You won the " + c.place + " prize: " + c.prize + " coins.",
				gameJson(g, u)).put("coins_won", c.prize);
	}

	private JSONObject daub(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = game(q);
		Card c = card(g, u, q);
		int cell = q.num("cell_id", 0) - 1;
		int state = q.num("daub_boolean", -1);
		if (g.over() || cell < 0 || cell > 24 || cell == Cards.FREE || state < 0 || state > 3) {
			return Replies.reply(q, "daub_not_updated", "", new JSONObject());
		}
		boolean fresh = state == 3 && c.daubs[cell] < 2 && g.called[c.values[cell]];
		c.daubs[cell] = state;
		JSONObject data = new JSONObject();
		if (fresh) {
			Replies.xp(q, data, u, 1);
		}
		return Replies.reply(q, "daub_updated", "", data);
	}

	/** user/settings/autodaub: stores the setting; when on, daubs today's game for a checked-in player. */
	JSONObject autodaub(GameServer.Req q) throws Exception {
		World.User u = q.user();
		u.autoDaub = q.num("autodaub_setting", 0) == 1 ? 1 : 0;
		Game g = q.str("game_id") != null && !q.str("game_id").isEmpty() ? game(q) : null;
		JSONObject stats = o("user_stats", Replies.userStats(u));
		if (g != null && g.over()) {
			return Replies.reply(q, "autodaub_updated_game_over", "", stats);
		}
		if (g == null || u.autoDaub == 0 || missed(g, u) != 0 || cardsOf(g, u).isEmpty()) {
			return Replies.reply(q, "autodaub_updated", "", stats);
		}
		int n = daubCalled(g, u);
		JSONObject data = gameJson(g, u).put("user_stats", Replies.userStats(u));
		Replies.xp(q, data, u, n);
		return Replies.reply(q, "autodaub_updated_on", "", data);
	}

	private JSONObject invite(GameServer.Req q) throws Exception {
		World.User u = q.user();
		String email = String.valueOf(q.str("email")).trim().toLowerCase();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return Replies.reply(q, "cant_invite_invalid_email", "That is not a valid email address.", null);
		}
		if (m_w.byEmail.containsKey(email)) {
			return Replies.reply(q, "email_already_known", email + " already plays.", null);
		}
		if (u.invites.contains(email)) {
			return Replies.reply(q, "email_already_invited", "You already invited " + email + ".", null);
		}
		if (u.inviteDay == m_w.today()) {
			return Replies.reply(q, "only_one_invite_per_day", "You can send one invitation a day.", null);
		}
		u.invites.add(email);
		u.inviteDay = m_w.today();
		return Replies.reply(q, "friend_invited", "Invitation sent to " + email + ".", null);
	}

	/** The legacy ARCHIVE_USER_CARDS_PATH: hides an ended game from the user's past games. */
	private JSONObject archive(GameServer.Req q) throws Exception {
		World.User u = q.user();
		Game g = game(q);
		if (!g.over()) {
			return Replies.reply(q, "game_not_finished", "This game is still running.", null);
		}
		m_archived.computeIfAbsent(u.id, k -> new HashSet<>()).add(g.id);
		JSONObject data = Replies.full(q, u).put("archived_game_id", g.id);
		lobbyLists(u, data);
		return Replies.reply(q, "archive_successful", "", data);
	}

	/** A short summary for /stub/state. */
	JSONArray state() {
		update();
		JSONArray a = new JSONArray();
		for (Game g : m_games) {
			JSONArray winners = new JSONArray();
			for (Card c : g.winners) {
				winners.put(m_w.users.get(c.user).name + " " + c.prize);
			}
			Set<Integer> players = new HashSet<>();
			for (Card c : g.cards) {
				players.add(c.user);
			}
			a.put(o("game_id", g.id, "pattern_name", g.pattern, "start_date", m_w.date(g.startDay), "balls", g.balls.size(),
					"last_ball", g.balls.isEmpty() ? "0:0" : Cards.ballName(g.balls.get(g.balls.size() - 1)),
					"over", g.over(), "players", players.size(), "cards", g.cards.size(), "winners", winners));
		}
		return a;
	}
}
