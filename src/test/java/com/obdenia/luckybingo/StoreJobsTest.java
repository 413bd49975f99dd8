package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.ui.LBAdPopup;
import com.obdenia.util.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;

/** Buying with Google Play billing, the stand-in made to pay by the test alone. */
public class StoreJobsTest extends PhoneTest {

	static final String[] CHARMS = { "clover", "penny", "rabbit", "horse_shoe" };

	@After
	public void reset() throws Exception {
		StandInBillingService.m_decider = (sku, payload) -> false;
		// what a test bought stays with Play's stand-in (one per JVM): consume it
		Bundle b = StandInBillingService.get().getPurchases(3, "", "inapp", null);
		for (String d : b.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
			StandInBillingService.get().consumePurchase(3, "", new JSONObject(d).getString("purchaseToken"));
		}
		System.clearProperty("vungle.watched");
		post("stub/set", "start_coins=2500&video_insufficient_coins_ad=0&new_player_offer=0&currency_sale=0&static_ad=0&scratch_ticket=0");
	}

	/** The stand-in server's record of the player. */
	static JSONObject player(String email) throws Exception {
		JSONArray users = post("stub/state", "").getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (email.equals(users.getJSONObject(i).getString("email"))) {
				return users.getJSONObject(i);
			}
		}
		throw new AssertionError("no player " + email);
	}

	/** The skus Play still holds as owned (not consumed). */
	static List<String> owned() throws Exception {
		Bundle b = StandInBillingService.get().getPurchases(3, "", "inapp", null);
		return b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	static boolean shown(Phone phone, int id) {
		return phone.top().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Buying coins and its rules: the purchase carries a nonce just issued, verify comes after it, then consume and
	 * removenum.
	 */
	@Test
	public void buyCoins() throws Exception {
		String email = "coins@mail.localhost";
		Phone phone = loggedIn(email);
		phone.run("tap buy_coins_btn");
		assertTrue(phone.top() instanceof LBAccountPopup);
		String out = phone.run("tap $4.99");
		assertTrue(out, out.contains("Google Play (stand-in): coins_5500 not paid"));
		assertEquals(2500, player(email).getInt("coins"));

		List<Object> atBuy = new ArrayList<>();
		StandInBillingService.m_decider = (sku, payload) -> {
			try {
				JSONObject p = player(email);
				atBuy.add(payload);
				atBuy.add(p.getJSONArray("nonces").toString());
				atBuy.add(p.getInt("coins"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return true;
		};
		phone.run("tap $4.99");
		assertTrue(atBuy.get(1).toString().contains("\"" + atBuy.get(0) + "\""));
		assertEquals(2500, atBuy.get(2));
		JSONObject p = player(email);
		assertEquals(8000, p.getInt("coins"));
		assertEquals(0, p.getJSONArray("nonces").length());
		assertTrue(owned().isEmpty());

		assertTrue(phone.run("tap cancel_btn").contains("[coins_value] 8,000"));
	}

	/** A purchase the server does not verify is never consumed; with no billing service the popup says so and closes. */
	@Test
	public void consumeOnlyAfterVerify() throws Exception {
		String email = "unverified@mail.localhost";
		Phone phone = loggedIn(email);
		StandInBillingService.m_decider = (sku, payload) -> true;
		String out = phone.run("start LBAccountPopup type=no_carot product_id=coins_unknown");
		assertTrue(out, out.contains("This purchase could not be verified."));
		assertEquals(List.of("coins_unknown"), owned());
		assertEquals(2500, player(email).getInt("coins"));

		phone.run("back");
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		out = phone.run("tap buy_coins_btn");
		assertTrue(out, out.contains("We had a problem connecting to the Google Play Store"));
		assertTrue(phone.top() instanceof LBMainScreen);
	}

	/** Out of coins: the default package unpaid, a partial video toasts; then paid, the coins come. */
	@Test
	public void outOfCoins() throws Exception {
		post("stub/set", "start_coins=0&video_insufficient_coins_ad=1");
		String email = "broke@mail.localhost";
		Phone phone = loggedIn(email);
		phone.run("tap left_view_image");
		phone.run("tap home_screen_games_prize_value");
		phone.run("tap Buy Cards");
		assertTrue(phone.top() instanceof LBConfirmPopup || phone.top() instanceof LBConfirmAltPopup);
		String out = phone.run("tap Get Coins");
		assertTrue(out, out.contains("coins_2000 not paid") && out.contains("[ok_btn] Watch"));
		System.setProperty("vungle.watched", "0.5");
		assertTrue(phone.run("tap Watch").contains("You must watch the entire video"));
		assertEquals(0, player(email).getInt("coins"));

		StandInBillingService.m_decider = (sku, payload) -> true;
		phone.run("tap Buy Cards");
		phone.run("tap buy_more_cards_popup_buy_label");
		out = phone.run("tap Get Coins");
		assertTrue(out, out.contains("[coins_value] 2,000"));
		assertTrue(phone.top() instanceof LBPsbGameScreen);
		assertEquals(2000, player(email).getInt("coins"));
	}

	/** The new-player offer bought (user/newoffer), then the sale leads to the store with sale images. */
	@Test
	public void newPlayerOfferThenCurrencySale() throws Exception {
		post("stub/set", "new_player_offer=1&currency_sale=1");
		String email = "offer@mail.localhost";
		StandInBillingService.m_decider = (sku, payload) -> sku.equals("new_player_offer");
		Phone phone = loggedIn(email);
		assertTrue(phone.top() instanceof LBNewPlayerOfferPopup);
		phone.run("tap new_player_offer_popup_accept");
		assertTrue(phone.top() instanceof LBCurrencySalePopup);
		assertEquals(12500, player(email).getInt("coins"));

		phone.run("tap OK");
		assertTrue(phone.top() instanceof LBAccountPopup);
		ImageView coins = phone.top().findViewById(R.id.account_item_image);
		assertEquals(R.drawable.coins_with_sale, shadowOf(coins.getDrawable()).getCreatedFromResId());
	}

	/** Lucky charms: the four charms bought stay owned (never consumed), unlock the troll and show in the live game. */
	@Test
	public void luckyCharms() throws Exception {
		Phone phone = loggedIn("charms@mail.localhost");
		phone.run("tap center_view_image");
		phone.run("tap Starter Room");
		assertTrue(phone.top() instanceof LBLuckyCharmsPopup);
		StandInBillingService.m_decider = (sku, payload) -> true;
		for (String c : CHARMS) {
			phone.run("tap lucky_charm_" + c + "_buy_btn");
		}
		assertTrue(shown(phone, R.id.lucky_charm_troll_collected_text));
		assertEquals(4, owned().size());
		phone.run("tap lucky_charms_popup_accept_button");
		assertTrue(phone.top() instanceof LBLiveGameScreen);
		ImageView troll = phone.top().findViewById(R.id.troll_img);
		assertEquals(R.drawable.icon_charm_troll, shadowOf(troll.getDrawable()).getCreatedFromResId());

		// reopened, the popup finds them owned in Play's inventory
		phone.run("tap Lucky Charms");
		assertTrue(phone.top() instanceof LBLuckyCharmsPopup);
		assertFalse(shown(phone, R.id.lucky_charm_clover_buy_btn));
		assertTrue(shown(phone, R.id.lucky_charm_troll_collected_text));
	}

	/** Turning ads off through the ad's deep link, then the extra scratch ticket. */
	@Test
	public void adDeepLinkTurnsAdsOffThenExtraTicket() throws Exception {
		post("stub/set", "static_ad=resume");
		String email = "adfree@mail.localhost";
		Phone phone = loggedIn(email);
		assertTrue(phone.printed(), phone.top() instanceof LBAdPopup);
		StandInBillingService.m_decider = (sku, payload) -> true;
		phone.run("tap mopub_adview");
		assertTrue(phone.top() instanceof LBContinuePopup);
		assertEquals(phone.top().getString(R.string.turn_off_ads_header),
				((TextView) phone.top().findViewById(R.id.continue_popup_header)).getText().toString());
		assertFalse(UserInfo.getSharedInstance().getAdsAreValid());
		assertEquals(4500, player(email).getInt("coins"));

		// back to the app later: a scratch ticket waits, its prize popup offers another ticket
		post("stub/set", "scratch_ticket=1");
		phone.run("back");
		phone.run("start LBLoginScreen");
		assertTrue(phone.top() instanceof LBScratchTicketPopup);
		phone.run("start LBScratchTicketPrizePopup daily_bonus_play_again:bool=false");
		String out = phone.run("tap Play Again");
		assertTrue(out, phone.top() instanceof LBScratchTicketPopup);
		assertTrue(phone.top().getIntent().getBooleanExtra("daily_bonus_play_again", false));
		assertTrue(owned().isEmpty());
	}
}
