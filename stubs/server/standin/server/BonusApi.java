// Stand-in for the game backend's bonuses: the daily scratch ticket, the extra (bought) ticket and user
// bonuses, collected through bonus/collect, answered by the stand-in game server.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.function.IntPredicate;

import static standin.server.Replies.o;

/**
 * Scratch tickets: a card whose revealed (daubed) cells come from 45 drawn numbers (setting scratch_balls: 75
 * wins the top row, 0 nothing); coins_prize is the best pay table row those cells complete. The daily ticket
 * is given at login once a day while the scratch_ticket (or rate_prompt) setting is on; an extra ticket needs a
 * bought credit. bonus/collect "daily" pays both.
 */
final class BonusApi {

	private static final int BONUS_FOR_FRIENDS = 50;
	private static final int[] PRIZES = {0, 100, 150, 200, 1000, 2500, 10000};

	private final World m_w;
	private final int[][] m_rows;
	private final JSONArray m_payTable = new JSONArray();

	BonusApi(GameServer s) {
		m_w = s.m_world;
		m_rows = new int[][] {new int[25], Cards.flags("Four Corners"), Cards.line(2), Cards.line(7),
				Cards.flags("Letter X"), Cards.flags("Frame Outside"), Cards.flags("Cover All")};
		InstantApi.payTable(m_payTable, m_rows, PRIZES);
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("bonus/collect", this::collect);
		r.put("game/extrabonus/play", this::playExtra);
	}

	private JSONObject ticket(World.User u, boolean daily) throws Exception {
		int[] values = Cards.newCard(m_w.rnd);
		boolean[] called = new boolean[76];
		for (int i = m_w.intSetting("scratch_balls", 45); i > 0; i--) {
			called[Cards.draw(m_w.rnd, called)] = true;
		}
		IntPredicate cov = Cards.byBalls(values, called);
		int[] daubs = new int[25];
		for (int i = 0; i < 25; i++) {
			daubs[i] = cov.test(i) ? 1 : 0;
		}
		int row = InstantApi.bestRow(m_rows, PRIZES, cov);
		JSONObject t = o("card_cells", Cards.cells(values, m_rows[row], daubs), "coins_prize", PRIZES[row],
				"pay_table", m_payTable);
		return daily ? t.put("friends_info", o("bonus_for_friends", BONUS_FOR_FRIENDS, "num_users", u.friends.size()))
				: t.put("purchase_info", purchaseInfo());
	}

	private static JSONArray purchaseInfo() {
		return new JSONArray().put(o("product_id", StoreApi.EXTRA_TICKET, "price_int_do_not_use", 0.99));
	}

	/** Gives today's ticket at login while the setting asks for it. */
	void dailyTicket(World.User u) throws Exception {
		if ((m_w.on("scratch_ticket") || m_w.on("rate_prompt")) && u.ticket == null && u.ticketDay != m_w.today()) {
			u.ticket = ticket(u, true);
			u.ticketDay = m_w.today();
		}
	}

	/** extra_scratch_ticket_info: the extra ticket, or just its purchase_info. */
	JSONObject extraInfo(World.User u) {
		return u.extraTicket != null ? u.extraTicket : o("purchase_info", purchaseInfo());
	}

	private JSONObject collect(GameServer.Req q) throws Exception {
		World.User u = q.user();
		String id = String.valueOf(q.str("user_bonus_id"));
		int coins = 0;
		if (id.equals("daily")) {
			if (u.ticket != null) {
				coins += u.ticket.getInt("coins_prize") + BONUS_FOR_FRIENDS * u.friends.size();
				u.ticket = null;
			}
			if (u.extraTicket != null) {
				coins += u.extraTicket.getInt("coins_prize");
				u.extraTicket = null;
			}
		} else {
			for (JSONObject b : u.bonuses) {
				if (id.equals(b.optString("user_bonus_id"))) {
					coins += b.optInt("coins");
					u.bonuses.remove(b);
					break;
				}
			}
		}
		u.coins += coins;
		return Replies.reply(q, "success", coins > 0 ? coins + " coins were added to your account." : "", null);
	}

	private JSONObject playExtra(GameServer.Req q) throws Exception {
		World.User u = q.user();
		if (u.extraCredits <= 0) {
			return Replies.reply(q, "extra_daily_bonus_not_purchased", "Buy another ticket first.", null);
		}
		u.extraCredits--;
		u.extraTicket = ticket(u, false);
		return Replies.reply(q, "extra_daily_bonus_card_data", "", u.extraTicket);
	}
}
