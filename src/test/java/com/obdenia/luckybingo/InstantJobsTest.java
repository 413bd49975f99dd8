/*
 * Plays instant bingo end to end through a scripted phone. Each test first posts stub/set so the
 * server fixes the starting coins and, through instant_balls, whether a card wins. Small helpers
 * read screen text, parse the coin label, collect the pay-table prizes, change the bet and poll
 * until a given screen is on top. The tests cover a refused oversized bet, a win and a loss with
 * their coin changes, a card that must be finished before another, and the bet's bounds and prize
 * scaling.
 */
package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;

/** Instant bingo from the main screen's Instant page (the server's instant_balls setting picks win or loss). */
public class InstantJobsTest extends PhoneTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int coins(Phone phone) {
		// The label groups thousands with commas, so "2,550" is stripped to "2550" before parsing.
		return Integer.parseInt(text(phone.top(), R.id.coins_value).replace(",", ""));
	}

	/** The prizes shown in the pay table rows under the bet. */
	private static int[] prizes(Activity a) {
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.instant_game_screen_pay_table_linear_layout);
		int[] p = new int[rows.getChildCount()];
		for (int i = 0; i < p.length; i++) {
			p[i] = Integer.parseInt(((TextView) rows.getChildAt(i).findViewById(R.id.instant_game_screen_pay_table_item_prize))
					.getText().toString());
		}
		return p;
	}

	/** Lets time pass (at most 30 s) until an activity of the class is on top, e.g. after a reveal. */
	static void until(Phone phone, Class<?> top) throws Exception {
		// The deadline is wall-clock time and the check comes before each 250 ms wait, so a screen
		// already on top returns at once, while a reveal that never ends fails with "timed out"
		// after 30 s.
		for (long end = System.currentTimeMillis() + 30000; !top.isInstance(phone.top());) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			phone.run("wait 250");
		}
	}

	private static String bet(Phone phone, String control) throws Exception {
		phone.run("tap " + control);
		return text(phone.top(), R.id.instant_bingo_card_price_value);
	}

	@Test
	public void betPlayWinAndLoss() throws Exception {
		post("stub/set", "start_coins=2550&instant_balls=75");
		Phone phone = loggedIn("ib-play@mail.localhost");
		phone.run("tap right_view_image");
		assertTrue(phone.top() instanceof LBInstantGameScreen);
		// From 2,550 coins, adding 100 cards' worth makes a bet of 10,100, more than the balance,
		// so play is refused with a confirm popup and backing out leaves the coins at 2,550.
		assertEquals("10100", bet(phone, "instant_game_add_100x_button"));
		phone.run("tap game_screen_play_button");
		Activity refused = phone.top();
		assertTrue(refused instanceof LBConfirmPopup || refused instanceof LBConfirmAltPopup);
		phone.run("back");
		assertEquals(2550, coins(phone));

		// Clear resets the bet to one card price (100) and the 10x button adds ten more, giving
		// 1,100; playing takes it at once: 2,550 - 1,100 = 1,450.
		bet(phone, "instant_game_clear_button");
		assertEquals("1100", bet(phone, "instant_game_add_10x_button"));
		phone.run("tap game_screen_play_button");
		assertEquals(1450, coins(phone));
		until(phone, LBInstantGameScreenPrizePopup.class);
		// With instant_balls=75 the card wins 55,000, credited on accept: 1,450 + 55,000 = 56,450.
		assertEquals("55000", text(phone.top(), R.id.pay_table_item_prize));
		phone.run("tap instant_popup_accept_button");
		assertEquals(56450, coins(phone));

		post("stub/set", "instant_balls=0");
		// The 1,100 bet carries over to this play, and with instant_balls=0 it loses: 56,450 -
		// 1,100 = 55,350.
		phone.run("tap game_screen_play_button");
		until(phone, LBInstantGameScreenPrizePopup.class);
		assertEquals("No win this time. Try again!", text(phone.top(), R.id.instant_game_won_header_msg));
		phone.run("tap instant_popup_accept_button");
		assertTrue(phone.top() instanceof LBInstantGameScreen);
		assertEquals(55350, coins(phone));
	}

	@Test
	public void unplayedCardMustBePlayed() throws Exception {
		post("stub/set", "instant_balls=0");
		Phone phone = loggedIn("ib-unplayed@mail.localhost");
		phone.run("tap right_view_image");
		phone.run("tap game_screen_play_button");
		// saved stats without instant winners: back on the main screen the winner text is blank
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Overwriting the stored stats with an empty instant_game_stats array is what makes the
		// main screen's winner name blank.
		prefs.edit().putString("game_stats", new JSONObject(prefs.getString("game_stats", "{}"))
				.put("instant_game_stats", new JSONArray()).toString()).commit();
		phone.run("back");
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals("", text(phone.top(), R.id.instant_game_winner_name));
		phone.run("tap right_view_image");
		// The card started earlier was never revealed, so reopening the Instant page brings the
		// continue popup, which back does not dismiss; only Play Now finishes the card.
		assertTrue(phone.top() instanceof LBContinuePopup);
		phone.run("back");
		assertTrue(phone.top() instanceof LBContinuePopup);
		phone.run("tap Play Now");
		until(phone, LBInstantGameScreenPrizePopup.class);
		phone.run("tap instant_popup_accept_button");
		assertTrue(phone.top() instanceof LBInstantGameScreen);
		assertEquals("{}", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("instant_bingo_card", null));
	}

	/** Bet bounds and rounding, and the prizes shown: row i is pay_table[i + 1] times bet / IB_CARD_PRICE. */
	@Test
	public void betRules() throws Exception {
		post("stub/set", "start_coins=150&instant_balls=0");
		Phone phone = loggedIn("ib-rules@mail.localhost");
		phone.run("tap right_view_image");
		Activity game = phone.top();
		JSONObject info = new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("instant_bingo_info", "{}"));
		JSONArray table = info.getJSONArray("pay_table");
		assertEquals(100, info.getInt("IB_CARD_PRICE"));
		// With 150 coins and a card price of 100, max gives 100 and decrement cannot go below 100;
		// ten more card prices make 1,100, an 11x multiplier.
		assertEquals("100", bet(phone, "instant_game_max_button"));
		assertEquals("100", bet(phone, "instant_bingo_decrement_arrow_enabled"));
		assertEquals("1100", bet(phone, "instant_game_add_10x_button"));
		int[] shown = prizes(game);
		assertEquals(table.length() - 1, shown.length);
		for (int i = 0; i < shown.length; i++) {
			// Row i shows pay_table[i + 1].coins_prize times 11, because 1,100 / 100 = 11; entry 0
			// of the table has no row.
			assertEquals(table.getJSONObject(i + 1).getInt("coins_prize") * 11, shown[i]);
		}
		assertEquals("1000", bet(phone, "instant_bingo_decrement_arrow_enabled"));
		assertEquals(table.getJSONObject(1).getInt("coins_prize") * 10, prizes(game)[0]);
		assertEquals("100", bet(phone, "instant_game_clear_button"));
		phone.run("tap game_screen_play_button");
		until(phone, LBInstantGameScreenPrizePopup.class);
		phone.run("tap instant_popup_accept_button");
		// The loss leaves 150 - 100 = 50 coins, yet max still offers 100, so the bet never drops
		// below one card price even when the balance is smaller.
		assertEquals(50, coins(phone));
		assertEquals("100", bet(phone, "instant_game_max_button"));
	}
}
