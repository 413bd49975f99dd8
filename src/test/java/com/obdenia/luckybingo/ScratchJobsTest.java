/*
 * Runs the scratch-ticket flow from end to end. scratched() sets the server so that the login
 * reply carries a winning ticket, logs in, and plays the ticket until the prize popup is on top.
 * The daily test checks the prize and the pay table, then collects. The second test buys an extra
 * ticket through Play Again by swapping the billing service's static decider for one that always
 * approves, then restores it. Coin totals build on the 2500 starting coins.
 */
package com.obdenia.luckybingo;

import static com.obdenia.luckybingo.InstantJobsTest.coins;
import static com.obdenia.luckybingo.InstantJobsTest.text;
import static com.obdenia.luckybingo.InstantJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;

/**
 * The daily scratch ticket and the extra, bought one (server settings scratch_ticket and scratch_balls: 75 wins
 * 10000).
 */
public class ScratchJobsTest extends PhoneTest {

	/** A player whose login brings a winning ticket; the start-up queue shows it, scratched up to its prize. */
	private Phone scratched(String email, boolean fromInstantPage) throws Exception {
		// These settings must be posted before loggedIn because the ticket comes with the login;
		// that is why the ticket popup is already on top right after it.
		post("stub/set", "scratch_ticket=1&scratch_balls=75&start_coins=2500");
		Phone phone = loggedIn(email);
		assertTrue(phone.top() instanceof LBScratchTicketPopup);
		// With fromInstantPage the popup is dismissed and reopened from the main screen's right
		// image, so one helper covers both ways into the ticket.
		if (fromInstantPage) {
			phone.run("back");
			assertTrue(phone.top() instanceof LBMainScreen);
			phone.run("tap right_view_image");
			assertTrue(phone.top() instanceof LBScratchTicketPopup);
		}
		phone.run("tap scratch_ticket_play_button");
		until(phone, LBScratchTicketPrizePopup.class);
		return phone;
	}

	@Test
	public void dailyTicketScratchedAndCollected() throws Exception {
		Phone phone = scratched("scratch-daily@mail.localhost", true);
		assertEquals("10000", text(phone.top(), R.id.scratch_ticket_pay_table_item_total_prize));
		phone.run("tap scratch_ticket_pay_table_button");
		assertTrue(phone.top() instanceof LBScratchTicketPayTablePopup);
		LinearLayout rows = (LinearLayout) phone.top().findViewById(R.id.scratch_ticket_pay_table_linear_layout);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			shown.append(((TextView) rows.getChildAt(i).findViewById(R.id.pay_table_item_prize)).getText()).append(' ');
		}
		assertEquals("100 150 200 1000 2500 10000 ", shown.toString());
		phone.run("tap OK");
		phone.run("tap Collect");
		assertTrue(phone.top() instanceof LBMainScreen);
		// 12500 is the 2500 starting coins plus the single 10000 prize; after collecting, the
		// stored ticket info is the empty object {}.
		assertEquals(12500, coins(phone));
		assertEquals("{}", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("scratch_ticket_info", null));
	}

	@Test
	public void playAgainBuysAnExtraTicket() throws Exception {
		Phone phone = scratched("scratch-again@mail.localhost", false);
		phone.run("tap Play Again");
		assertTrue(phone.top() instanceof LBScratchTicketPrizePopup);
		// With the current decider, the first Play Again tap leaves the prize popup on top.
		// m_decider is static, so the previous decider is put back in finally, even if the tap
		// throws, to keep the approving lambda out of later tests.
		StandInBillingService.BuyDecider unpaid = StandInBillingService.m_decider;
		StandInBillingService.m_decider = (sku, payload) -> true;
		try {
			phone.run("tap Play Again");
		} finally {
			StandInBillingService.m_decider = unpaid;
		}
		assertTrue(phone.top() instanceof LBScratchTicketPopup);
		assertEquals("Play Again", text(phone.top(), R.id.scratch_ticket_header_text));
		phone.run("tap scratch_ticket_play_button");
		until(phone, LBScratchTicketPrizePopup.class);
		assertEquals("10000", text(phone.top(), R.id.scratch_ticket_pay_table_item_total_prize));
		phone.run("tap Collect");
		assertTrue(phone.top() instanceof LBMainScreen);
		// 22500 is 2500 plus two 10000 prizes, one from the daily ticket and one from the bought
		// ticket.
		assertEquals(22500, coins(phone));
	}
}
