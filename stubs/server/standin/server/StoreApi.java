// Stand-in for the game backend's transaction server: product tables, purchase nonces, Google Play and Amazon
// receipt checks and the new player offer, answered by the stand-in game server.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static standin.server.Replies.o;

/**
 * Products. Coin packs credit their coins, lucky charms are owned once, the extra ticket gives one
 * game/extrabonus/play, the new player offer and the high roller pass credit coins. A receipt (purchaseToken or
 * orderId) is credited once; a repeat is still answered with the nonce so the app can consume it.
 */
final class StoreApi {

	static final String EXTRA_TICKET = "daily_bonus_play_again";
	static final String OFFER = "new_player_offer";
	static final String HIGH_ROLLER = "high_roller_room_pass";
	private static final String[] CHARMS = {"lucky_charm_clover_man", "lucky_charm_penny_man",
			"lucky_charm_foot_man", "lucky_charm_horseshoe_man"};

	/** product id to {coins, price}. */
	private final Map<String, Object[]> m_products = new LinkedHashMap<>();
	private final Set<String> m_receipts = new HashSet<>();
	private final World m_w;

	StoreApi(GameServer s) {
		m_w = s.m_world;
		m_products.put("coins_2000", new Object[] {2000, 1.99});
		m_products.put("coins_5500", new Object[] {5500, 4.99});
		m_products.put("coins_12000", new Object[] {12000, 9.99});
		m_products.put("coins_25000", new Object[] {25000, 19.99});
		m_products.put("coins_70000", new Object[] {70000, 49.99});
		double[] charmPrices = {0.99, 1.99, 2.99, 4.99};
		for (int i = 0; i < CHARMS.length; i++) {
			m_products.put(CHARMS[i], new Object[] {0, charmPrices[i]});
		}
		m_products.put(EXTRA_TICKET, new Object[] {0, 0.99});
		m_products.put(OFFER, new Object[] {10000, 1.99});
		m_products.put(HIGH_ROLLER, new Object[] {3000, 2.99});
	}

	void register(Map<String, GameServer.Handler> r) {
		r.put("a_market/getnum", this::getNonce);
		r.put("a_market/verify", this::verify);
		r.put("a_market/removenum", this::removeNonce);
		r.put("amazon_market/verify", this::amazon);
		r.put("user/newoffer", this::newOffer);
	}

	private static String price(double p) {
		return String.format(java.util.Locale.US, "$%.2f", p);
	}

	JSONArray currencyTable() {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Object[]> e : m_products.entrySet()) {
			if (e.getKey().startsWith("coins_")) {
				double p = (Double) e.getValue()[1];
				a.put(o("product_id", e.getKey(), "value", e.getValue()[0], "item_description",
						e.getValue()[0] + " coins", "price", price(p), "price_int_do_not_use", p));
			}
		}
		return a;
	}

	/** Clover, penny, rabbit foot, horse shoe. */
	JSONArray charmTable() {
		JSONArray a = new JSONArray();
		for (String c : CHARMS) {
			a.put(o("product_id", c, "price", price((Double) m_products.get(c)[1])));
		}
		return a;
	}

	JSONObject offer(World.User u) {
		return o("offer_valid", m_w.on("new_player_offer") && !u.offerBought,
				"message", "New player special: 10000 coins for $1.99!",
				"product_info", new JSONArray().put(o("product_id", OFFER, "price_int_do_not_use", 1.99)));
	}

	/** Credits a product once per receipt; false for an unknown product. */
	private boolean credit(World.User u, String product, String receipt) {
		Object[] p = m_products.get(product);
		if (p == null) {
			return false;
		}
		if (receipt != null && !m_receipts.add(receipt)) {
			return true;
		}
		if (product.startsWith("lucky_charm_")) {
			u.charms.add(product);
		} else if (product.equals(EXTRA_TICKET)) {
			u.extraCredits++;
		} else {
			u.coins += (Integer) p[0];
		}
		return true;
	}

	private JSONObject getNonce(GameServer.Req q) throws Exception {
		World.User u = q.user();
		String nonce = m_w.token();
		u.nonces.add(nonce);
		return Replies.reply(q, "nonce", "", o("nonce", nonce));
	}

	private JSONObject removeNonce(GameServer.Req q) throws Exception {
		q.user().nonces.remove(q.str("nonce"));
		return Replies.reply(q, "success");
	}

	/** signedData is the Play purchase JSON; its productId picks the product, developerPayload is the nonce. */
	private JSONObject verify(GameServer.Req q) throws Exception {
		World.User u = q.user();
		JSONObject d = q.json("signedData");
		String product = d == null ? null : d.optString("productId", null);
		String receipt = d == null ? null : d.optString("purchaseToken", d.optString("orderId", null));
		if (product == null || !credit(u, product, receipt)) {
			throw new GameServer.Fail("This purchase could not be verified.");
		}
		String nonce = d.optString("developerPayload", "");
		return Replies.reply(q, "purchase_verified", "", o("nonce", nonce.isEmpty() ? m_w.token() : nonce,
				"product_id", product));
	}

	private JSONObject amazon(GameServer.Req q) throws Exception {
		World.User u = q.user();
		boolean ok = credit(u, String.valueOf(q.str("product_id")), q.str("purchase_token"));
		return Replies.reply(q, ok ? "purchases" : "purchase_failed", "", null);
	}

	private JSONObject newOffer(GameServer.Req q) throws Exception {
		World.User u = q.user();
		u.offerBought = true;
		return Replies.reply(q, "special_offer_purchase_success", "", o("new_player_offer", offer(u)));
	}
}
