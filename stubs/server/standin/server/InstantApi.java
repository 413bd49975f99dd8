// Stand-in for the game backend's instant bingo: pay table, card purchase with its computed prize and the prize
// collection, answered by the stand-in game server.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import static standin.server.Replies.o;

/**
 * Instant bingo. A card costs card_cost coins; 35 balls (setting instant_balls: 75 always wins, 0 never) are
 * drawn at once, and the prize is the best pay table row the drawn numbers cover, times prize_multiplier =
 * card_cost / IB_CARD_PRICE. A won card waits until game/instant/cards/collect credits it.
 */
final class InstantApi {

	static final int CARD_PRICE = 100;
	private static final int[] PRIZES = {0, 5000, 1000, 200, 100, 100, 100, 100};

	private final World m_w;
	private final JSONArray m_payTable = new JSONArray();
	private final int[][] m_rows;
	/** The user's won, not yet collected card. */
	private final Map<Integer, JSONObject> m_pending = new HashMap<>();

	InstantApi(GameServer s) {
		m_w = s.m_world;
		m_rows = new int[][] {new int[25], Cards.flags("Frame Outside"), Cards.flags("Letter X"),
				Cards.flags("Four Corners"), Cards.line(2), Cards.line(7), Cards.line(10), Cards.line(11)};
		payTable(m_payTable, m_rows, PRIZES);
	}

	/** Fills a pay table: {coins_prize, scratch_pattern_id, "1".."25"} per row; row 0 is the zero prize. */
	static void payTable(JSONArray table, int[][] rows, int[] prizes) {
		try {
			for (int k = 0; k < rows.length; k++) {
				JSONObject row = Cards.patternJson(rows[k]).put("coins_prize", prizes[k]).put("scratch_pattern_id", k);
				table.put(row);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The best row the covered cells complete (0 = none). */
	static int bestRow(int[][] rows, int[] prizes, IntPredicate covered) {
		int best = 0;
		for (int k = 1; k < rows.length; k++) {
			if (Cards.missing(rows[k], covered) == 0 && prizes[k] > prizes[best]) {
				best = k;
			}
		}
		return best;
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("game/instant/cards", this::cards);
		r.put("game/instant/cards/collect", this::collect);
	}

	JSONObject info() {
		return o("IB_CARD_PRICE", CARD_PRICE, "pay_table", m_payTable);
	}

	private JSONObject cards(GameServer.Req q) throws Exception {
		World.User u = q.user();
		JSONObject old = m_pending.get(u.id);
		if (old != null) {
			return Replies.reply(q, "instant_bingo_unplayed_card", "", old);
		}
		int cost = q.num("card_cost", CARD_PRICE);
		cost = cost > 0 ? cost : CARD_PRICE;
		if (cost > u.coins) {
			return Replies.reply(q, "cant_buy_instant_card_not_enough_coins", "You need " + cost + " coins for this card.",
					o("card_cost", cost));
		}
		u.coins -= cost;
		int mult = Math.max(cost, CARD_PRICE) / CARD_PRICE;
		int[] values = Cards.newCard(m_w.rnd);
		boolean[] called = new boolean[76];
		for (int i = m_w.intSetting("instant_balls", 35); i > 0; i--) {
			called[Cards.draw(m_w.rnd, called)] = true;
		}
		IntPredicate cov = Cards.byBalls(values, called);
		int[] daubs = new int[25];
		for (int i = 0; i < 25; i++) {
			daubs[i] = cov.test(i) ? 1 : 0;
		}
		int row = bestRow(m_rows, PRIZES, cov);
		int prize = PRIZES[row] * mult;
		JSONObject card = o("card_id", m_w.nextId(), "card_cells", Cards.cells(values, m_rows[row], daubs), "prize", prize,
				"prize_multiplier", mult, "scratch_pattern_id", row, "card_cost", cost);
		if (prize > 0) {
			m_pending.put(u.id, card);
		}
		JSONObject data = new JSONObject(card.toString());
		Replies.xp(q, data, u, 5);
		return Replies.reply(q, "instant_bingo_card", "", data);
	}

	private JSONObject collect(GameServer.Req q) throws Exception {
		World.User u = q.user();
		JSONObject card = m_pending.get(u.id);
		if (card == null || card.getInt("card_id") != q.num("card_id", -1)) {
			throw new GameServer.Fail("There is no prize to collect for this card.");
		}
		m_pending.remove(u.id);
		int prize = card.getInt("prize");
		u.coins += prize;
		u.instantWon += prize;
		return Replies.reply(q, "prize_claimed", prize + " coins were added to your account.",
				o("card_id", card.getInt("card_id"), "prize", prize));
	}
}
