package com.obdenia.luckybingo;

import static com.obdenia.luckybingo.StoreJobsTest.player;
import static com.obdenia.luckybingo.StoreJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.obdenia.luckybingo.market.LBAmazonAccountPopup;
import com.obdenia.ui.LBAdPopup;
import com.obdenia.util.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.device.Phone;

/**
 * Buying in the Amazon flavour (coins, out of coins, the new-player offer, lucky charms, the ad's deep link, the
 * extra scratch ticket), Amazon's stand-in made to pay by the test alone.
 */
public class AmazonStoreJobsTest extends PhoneTest {

	@Before
	public void amazon() {
		System.setProperty("luckybingo.store", "amazon");
	}

	@After
	public void reset() throws Exception {
		System.clearProperty("luckybingo.store");
		PurchasingManager.decider = (id, sku) -> new PurchaseResponse(id, PurchaseRequestStatus.FAILED, null);
		post("stub/set", "start_coins=2500&video_insufficient_coins_ad=0&new_player_offer=0&static_ad=0&scratch_ticket=0"
				+ "&dashboard.video_insufficient_coins_awarded=200");
	}

	static void pay() {
		PurchasingManager.decider = (id, sku) -> new PurchaseResponse(id, PurchaseRequestStatus.SUCCESSFUL,
				new Receipt(sku, "receipt-" + id));
	}

	/**
	 * Buying coins: unpaid, the popup says so; paid, amazon_market/verify credits the coins and the main screen shows
	 * them.
	 */
	@Test
	public void buyCoins() throws Exception {
		String email = "amazon-coins@mail.localhost";
		Phone phone = loggedIn(email);
		phone.run("tap buy_coins_btn");
		assertTrue(phone.top() instanceof LBAmazonAccountPopup);
		assertTrue(phone.run("tap $1.99").contains("We're sorry, we were unable to make your purchase"));
		pay();
		phone.run("tap $1.99");
		assertEquals(4500, player(email).getInt("coins"));
		assertTrue(phone.run("tap cancel_btn").contains("[coins_value] 4,500"));
	}

	/** Out of coins: the video instead (a full view credits), then the default package through Amazon. */
	@Test
	public void outOfCoins() throws Exception {
		post("stub/set", "start_coins=0&video_insufficient_coins_ad=1&dashboard.video_insufficient_coins_awarded=50");
		String email = "amazon-broke@mail.localhost";
		Phone phone = loggedIn(email);
		phone.run("tap left_view_image");
		phone.run("tap home_screen_games_prize_value");
		phone.run("tap Buy Cards");
		phone.run(phone.top() instanceof LBConfirmAltPopup ? "tap confirm_alt_popup_cancel_button" : "tap confirm_popup_cancel_button");
		assertTrue(phone.run("tap Watch").contains("[coins_value] 50"));
		assertEquals(50, player(email).getInt("coins"));

		pay();
		phone.run("tap Buy Cards");
		phone.run("tap buy_more_cards_popup_buy_label");
		String out = phone.run("tap Get Coins");
		assertTrue(out, out.contains("Thank you for your purchase!") && out.contains("[coins_value] 2,050"));
		assertTrue(phone.top() instanceof LBPsbGameScreen);
	}

	/** The new-player offer; then the four charms, owned as stored flags, unlock the troll in the live game. */
	@Test
	public void newPlayerOfferAndLuckyCharms() throws Exception {
		post("stub/set", "new_player_offer=1");
		String email = "amazon-offer@mail.localhost";
		pay();
		Phone phone = loggedIn(email);
		assertTrue(phone.top() instanceof LBNewPlayerOfferPopupAmazon);
		phone.run("tap new_player_offer_popup_accept");
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals(12500, player(email).getInt("coins"));

		phone.run("tap center_view_image");
		phone.run("tap Starter Room");
		assertTrue(phone.top() instanceof LBLuckyCharmsPopupAmazon);
		for (String c : StoreJobsTest.CHARMS) {
			phone.run("tap lucky_charm_" + c + "_buy_btn");
		}
		assertTrue(shown(phone, R.id.lucky_charm_troll_collected_text));
		assertTrue(UserInfo.getSharedInstance().getSharedPrefs().getBoolean("lucky_charm_horseshoe_man", false));
		phone.run("tap lucky_charms_popup_accept_button");
		ImageView troll = phone.top().findViewById(R.id.troll_img);
		assertEquals(R.drawable.icon_charm_troll, shadowOf(troll.getDrawable()).getCreatedFromResId());
	}

	/** Turning ads off through the ad's Amazon deep link, then the extra scratch ticket through Amazon. */
	@Test
	public void adDeepLinkTurnsAdsOffThenExtraTicket() throws Exception {
		post("stub/set", "static_ad=resume");
		String email = "amazon-adfree@mail.localhost";
		Phone phone = loggedIn(email);
		assertTrue(phone.top() instanceof LBAdPopup);
		pay();
		phone.run("tap mopub_adview");
		assertTrue(phone.top() instanceof LBContinuePopup);
		assertFalse(UserInfo.getSharedInstance().getAdsAreValid());
		assertEquals(4500, player(email).getInt("coins"));

		post("stub/set", "scratch_ticket=1");
		phone.run("back");
		phone.run("start LBLoginScreen");
		assertTrue(phone.top() instanceof LBScratchTicketPopup);
		phone.run("start LBScratchTicketPrizePopupAmazon daily_bonus_play_again:bool=false");
		phone.run("tap Play Again");
		assertTrue(phone.top() instanceof LBScratchTicketPopup);
		assertTrue(phone.top().getIntent().getBooleanExtra("daily_bonus_play_again", false));
	}
}
