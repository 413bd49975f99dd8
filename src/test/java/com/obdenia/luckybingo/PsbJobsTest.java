package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;

/** The daily check-in bingo (PSB), from the main screen through the lobby and the game screen. */
public class PsbJobsTest extends PhoneTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The stored JSON of the selected game. */
	private static JSONObject game() throws Exception {
		return new JSONObject(prefs().getString(prefs().getString("game_selected", ""), "{}"));
	}

	private static JSONObject cell(int i) throws Exception {
		return game().getJSONArray("card_info").getJSONObject(0).getJSONObject("card_cells").getJSONObject("" + i);
	}

	private static boolean called(JSONObject cell) throws Exception {
		return game().getJSONObject("balls_called").getInt("" + cell.getInt("value")) > 0;
	}

	private static int coins() throws Exception {
		return new JSONObject(prefs().getString("account_info", "{}")).getInt("coins");
	}

	private static int cards() throws Exception {
		return game().getJSONArray("card_info").length();
	}

	private static boolean shown(Phone phone, int id) {
		View v = phone.top().findViewById(id);
		return v != null && v.isShown();
	}

	private static String text(Phone phone, int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	private static boolean outOfCoins(Activity a) {
		return (a instanceof LBConfirmPopup || a instanceof LBConfirmAltPopup) && a.getIntent().hasExtra("kontagent_type");
	}

	/** Taps, then collects the level-up popup when one opened. */
	private static String tap(Phone phone, String what) throws Exception {
		String out = phone.run("tap " + what);
		if (phone.top() instanceof LBLevelupPopup) {
			phone.run("tap Collect");
		}
		return out;
	}

	/** From the main screen: the lobby, then the first game that waits for a check-in; answers its tag. */
	private static String openGame(Phone phone) throws Exception {
		String out = phone.run("tap left_view_image");
		out += phone.run("tap overlay_text");
		assertTrue(out, phone.top() instanceof LBPsbGameScreen);
		return prefs().getString("game_selected", null);
	}

	/** From the game back to the main screen, then the fresh lobby and the game of tag again. */
	private static void reopen(Phone phone, String tag) throws Exception {
		phone.run("tap Home");
		phone.run("tap Home");
		phone.run("tap left_view_image");
		phone.top().findViewById(R.id.home_screen_my_games_linear_layout).findViewWithTag(tag).performClick();
		phone.run("screen");
		assertTrue(phone.top() instanceof LBPsbGameScreen);
	}

	/** The lobby and how to play, a free check-in, the called balls and pay table, then everlasting autodaub. */
	@Test
	public void openCheckInInspectAndAutodaub() throws Exception {
		Phone phone = loggedIn("psb-open@mail.localhost");
		phone.run("tap left_view_image");
		Activity lobby = phone.top();
		assertTrue(lobby instanceof LBPsbGameLobbyScreen);
		String tag = "game_id_" + new JSONArray(prefs().getString("games_info", "[]")).getJSONObject(0).getInt("game_id");
		View bubble = lobby.findViewById(R.id.home_screen_my_games_linear_layout).findViewWithTag(tag);
		assertNotNull(bubble.findViewById(R.id.overlay_view));
		assertTrue(text(phone, R.id.home_screen_games_ball_call_value).matches("\\d\\d:\\d\\d:\\d\\d "));
		phone.run("tap How to Play");
		assertTrue(phone.top() instanceof LBHowToPlayPSBPopup);
		phone.run("tap OK");

		assertEquals(tag, openGame(phone));
		assertTrue(shown(phone, R.id.game_screen_bingo_card_overlay_checkin_button));
		phone.run("tap overlay_checkin_btn_text");
		assertEquals(0, game().getInt("number_days_not_checked_in"));
		assertFalse(shown(phone, R.id.game_screen_bingo_card_overlay));
		assertTrue(shown(phone, R.id.game_screen_checkin_bingo_notify_button));

		// balls called: the called numbers turn yellow; then the pay table
		phone.run("tap psb_balls_called_btn");
		View grid = phone.top().findViewById(R.id.number_grid_root_view);
		int yellow = phone.top().getResources().getColor(R.color.yellow);
		JSONObject balls = game().getJSONObject("balls_called");
		for (int n = 1; n <= 75; n++) {
			assertEquals(balls.getInt("" + n) > 0, ((TextView) grid.findViewWithTag("text_" + n)).getCurrentTextColor() == yellow);
		}
		phone.run("tap psb_pay_table_btn");
		assertTrue(shown(phone, R.id.psb_pay_table));
		assertEquals(game().getString("first_prize"), text(phone, R.id.psb_first_prize_value));

		// everlasting autodaub: the server daubs the called numbers, the card is redrawn
		tap(phone, "Auto Daub");
		assertTrue(((CheckBox) phone.top().findViewById(R.id.psb_everlasting_autodaub_checkbox)).isChecked());
		for (int i = 1; i <= 25; i++) {
			if (i != 13) {
				assertEquals(called(cell(i)) ? 3 : 0, cell(i).getInt("daubed"));
			}
		}

		phone.run("tap Continue");
		assertTrue(phone.top() instanceof LBPsbPopup);
		assertTrue(text(phone, R.id.psb_popup_view_body_text).contains(game().getString("start_date")));
		phone.run("tap Go to Lobby");
		assertTrue(phone.top() instanceof LBPsbGameLobbyScreen);
	}

	/** Missed days are paid for with coins; too few coins; a game that ended. */
	@Test
	public void missedDaysCostCoins() throws Exception {
		post("stub/set", "start_coins=160");
		Phone phone = loggedIn("psb-pay@mail.localhost");
		post("stub/set", "start_coins=2500");
		String tag = openGame(phone);
		phone.run("tap overlay_checkin_btn_text");

		post("stub/psb/nextday", "days=2");
		reopen(phone, tag);
		assertEquals("50", text(phone, R.id.overlay_checkin_btn_text));
		phone.run("tap overlay_checkin_btn_text");
		assertTrue(phone.top() instanceof LBConfirmPopup);
		phone.run("tap confirm_popup_accept_button");
		assertTrue(phone.top() instanceof LBPsbGameScreen);
		assertEquals(0, game().getInt("number_days_not_checked_in"));
		assertEquals(110, coins());

		// four more days cost 150
		post("stub/psb/nextday", "days=4");
		reopen(phone, tag);
		phone.run("tap overlay_checkin_btn_text");
		phone.run("tap confirm_popup_accept_button");
		assertTrue(outOfCoins(phone.top()));
		phone.run("back");
		assertEquals(110, coins());

		// the game ends while it is shown
		post("stub/psb/nextday", "days=75");
		assertTrue(phone.run("tap overlay_checkin_btn_text").contains("toast: This game is already over."));
		assertTrue(phone.run("tap Buy Cards").contains("toast: This game is already over."));
	}

	private static void assertQuantity(Phone phone, int n) {
		assertEquals("" + n, text(phone, R.id.buy_more_cards_popup_quantity));
		assertEquals(phone.top().getString(R.string.buy_more_cards_total_cost_text, n * 100),
				text(phone, R.id.buy_more_cards_popup_total_cost));
	}

	/** One card at once, then the quantity popup (1..100: up wraps, down stops); too few coins. */
	@Test
	public void buyCards() throws Exception {
		Phone phone = loggedIn("psb-cards@mail.localhost");
		openGame(phone);
		int coins = coins();
		phone.run("tap Buy Cards");
		assertEquals(2, cards());
		assertEquals(coins - 100, coins());

		phone.run("tap Buy Cards");
		assertTrue(phone.top() instanceof LBBuyMoreCardsPopup);
		assertQuantity(phone, 5);
		phone.run("tap buy_more_cards_increment_arrow");
		assertQuantity(phone, 6);
		phone.run("tap buy_more_cards_max");
		assertQuantity(phone, 100);
		phone.run("tap buy_more_cards_increment_arrow");
		assertQuantity(phone, 1);
		phone.run("tap buy_more_cards_decrement_arrow");
		assertQuantity(phone, 1);
		phone.run("tap buy_more_cards_increment_arrow");
		assertQuantity(phone, 2);
		// briefly away from the app (home, a call) and back: the chosen count is bought
		Instrumentation away = new Instrumentation();
		away.callActivityOnPause(phone.top());
		away.callActivityOnResume(phone.top());
		tap(phone, "buy_more_cards_popup_buy_label");
		assertEquals(4, cards());
		assertEquals(coins - 300, coins());

		phone.run("tap Buy Cards");
		phone.run("tap buy_more_cards_max");
		phone.run("tap buy_more_cards_popup_buy_label");
		assertTrue(outOfCoins(phone.top()));
		phone.run("back");
		assertEquals(4, cards());
	}

	/** Daub states, a wrong bingo claim, a won bingo, the game in past games. */
	@Test
	public void daubAndCallBingo() throws Exception {
		Phone phone = loggedIn("psb-bingo@mail.localhost");
		String tag = openGame(phone);
		phone.run("tap overlay_checkin_btn_text");

		// a number not called yet: 1, taken back 0; the free spot sends nothing
		int early = 1;
		while (early == 13 || called(cell(early))) {
			early++;
		}
		tap(phone, "game_screen_bingo_card_text_" + early);
		assertEquals(1, cell(early).getInt("daubed"));
		tap(phone, "game_screen_bingo_card_text_" + early);
		assertEquals(0, cell(early).getInt("daubed"));
		String before = game().toString();
		phone.run("tap bingo_card_free_spot");
		assertEquals(before, game().toString());

		// a ball a day, with a check-in, until the first card's pattern is all called
		SharedPreferences p = prefs();
		String who = "ll_user_id=" + p.getInt("ll_user_id", 0) + "&session_id=" + p.getString("session_id", "")
				+ "&game_id=" + tag.substring(8);
		for (int day = 0; post("game/user/cards", who).getJSONObject("data").getJSONArray("card_info").getJSONObject(0)
				.getInt("number_away") > 0; day++) {
			assertTrue(day < 75);
			post("stub/psb/nextday", "");
			post("game/user/checkin", who);
		}
		reopen(phone, tag);
		assertTrue(shown(phone, R.id.psb_checkin_bingo_notify_button));
		assertTrue(phone.run("tap Bingo!").contains("toast: Not a bingo"));

		// the called numbers of the pattern: 3; one taken back is 2, daubed again 3
		int last = 0;
		for (int i = 1; i <= 25; i++) {
			if (i != 13 && cell(i).getInt("pattern") == 1) {
				tap(phone, "game_screen_bingo_card_text_" + i);
				assertEquals(3, cell(i).getInt("daubed"));
				last = i;
			}
		}
		tap(phone, "game_screen_bingo_card_text_" + last);
		assertEquals(2, cell(last).getInt("daubed"));
		tap(phone, "game_screen_bingo_card_text_" + last);
		assertEquals(3, cell(last).getInt("daubed"));

		int coins = coins();
		phone.run("tap Bingo!");
		assertTrue(phone.top() instanceof LBPsbPopup);
		int won = phone.top().getIntent().getIntExtra("coins_won", 0);
		assertTrue(won > 0);
		assertEquals("" + won, text(phone, R.id.psb_popup_winnings_coins));
		assertEquals(coins + won, coins());
		assertTrue(game().getJSONArray("card_info").getJSONObject(0).getBoolean("bingo_already_verified"));
		phone.run("tap Go to Lobby");
		assertTrue(phone.top() instanceof LBPsbGameLobbyScreen);

		// the next day the game is over: past games
		post("stub/psb/nextday", "");
		phone.run("tap Home");
		assertTrue(phone.run("tap left_view_image").contains("[psb_past_games_winner_value] YOU WON!"));
	}
}
