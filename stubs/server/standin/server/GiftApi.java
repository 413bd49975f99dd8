// Stand-in for the game backend's gifts between players: daily gift limit, suggested recipient, inbox,
// collect, gift back and delete, answered by the stand-in game server.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static standin.server.Replies.o;

/**
 * Free gifts of GIFT_COINS coins. A player may send GIFTS_PER_DAY gifts a day, one per recipient; the
 * recipient collects the coins from the inbox and may send one back.
 */
final class GiftApi {

	private static final int GIFT_COINS = 100;
	private static final int GIFTS_PER_DAY = 5;

	private final World m_w;

	GiftApi(GameServer s) {
		m_w = s.m_world;
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("user/gifts", q -> Replies.reply(q, "gift_data", "", info(q.user())));
		r.put("user/gifts/send", this::send);
		r.put("user/gifts/collect", q -> edit(q, "collect"));
		r.put("user/gifts/giftback", q -> edit(q, "giftback"));
		r.put("user/gifts/delete", q -> edit(q, "delete"));
	}

	private void newDay(World.User u) {
		if (u.giftDay != m_w.today()) {
			u.giftDay = m_w.today();
			u.giftedToday.clear();
		}
	}

	/** The next player to suggest: one whose gift is waiting for a gift back, else the newest other player. */
	private World.User suggestion(World.User u) {
		newDay(u);
		for (World.Gift g : u.inbox) {
			if (!u.giftedToday.contains(g.from)) {
				return m_w.users.get(g.from);
			}
		}
		List<World.User> all = new ArrayList<>(m_w.users.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			World.User o = all.get(i);
			if (o != u && !u.giftedToday.contains(o.id)) {
				return o;
			}
		}
		return null;
	}

	/** Gift info: limit, suggested_recipient (absent when nobody is left), inbox, gifting_amount. */
	JSONObject info(World.User u) {
		newDay(u);
		JSONArray inbox = new JSONArray();
		for (World.Gift g : u.inbox) {
			inbox.put(o("gift_id", g.id, "giver_ll_user_name", g.fromName, "giver_ll_user_id", g.from,
					"coins_gifted", g.coins, "is_collected", g.collected ? 1 : 0));
		}
		World.User to = suggestion(u);
		return o("limit", o("gifts_left_today", GIFTS_PER_DAY - u.giftedToday.size()),
				"suggested_recipient", to == null ? null : o("ll_user_id", to.id, "ll_user_name", to.name),
				"inbox", inbox, "gifting_amount", GIFT_COINS);
	}

	/** Sends a gift from u to the user; false when the daily limit or this recipient forbids it. */
	private boolean give(World.User u, World.User to) {
		newDay(u);
		if (to == null || to == u || u.giftedToday.size() >= GIFTS_PER_DAY || !u.giftedToday.add(to.id)) {
			return false;
		}
		World.Gift g = new World.Gift();
		g.id = m_w.nextId();
		g.from = u.id;
		g.fromName = u.name;
		g.coins = GIFT_COINS;
		to.inbox.add(g);
		u.friends.add(to.id);
		to.friends.add(u.id);
		return true;
	}

	private JSONObject send(GameServer.Req q) throws Exception {
		World.User u = q.user();
		boolean sent = give(u, m_w.users.get(q.num("recipient_ll_user_id", 0)));
		return Replies.reply(q, sent ? "gift_data" : "gift_not_sent", sent ? "" : "You cannot send this gift today.", info(u));
	}

	private JSONObject edit(GameServer.Req q, String what) throws Exception {
		World.User u = q.user();
		World.Gift gift = null;
		for (World.Gift g : u.inbox) {
			gift = g.id == q.num("gift_id", -1) ? g : gift;
		}
		if (gift == null) {
			throw new GameServer.Fail("This gift is no longer in your inbox.");
		}
		if (!what.equals("collect")) {
			u.inbox.remove(gift); // a gift back also ends the gift, as its row leaves the inbox
		}
		if (!what.equals("delete")) {
			if (!gift.collected) {
				gift.collected = true;
				u.coins += gift.coins;
			}
			if (what.equals("giftback")) {
				give(u, m_w.users.get(gift.from));
			}
		}
		return Replies.reply(q, "gift_data", "", info(u));
	}
}
