/*
 * Runs live bingo rooms against the stub server in real time. Before each test, stub/set is posted
 * with ball_ms=250, next_game_ms=5000 and Facebook wall posts on. The live game comes from
 * UserInfo, and power-up, daub and chat state come from JSON in the default prefs. Tests poll
 * these with until while phone.run("wait 200") lets the room advance. enter and play bring a
 * player into a room; the tests then buy cards, daub, claim bingo, recompute the game-over sum,
 * post to Facebook, pay for the high-roller room and chat.
 */
package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.obdenia.account.FacebookHelper;
import com.obdenia.util.UserInfo;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;

/**
 * Live rooms from the lobby, a game over the socket channel (fast ball calls), bingo claims,
 * autodaub, a power-up, the game-over sum, the Facebook post, the high-roller room, chat and reports.
 */
public class LiveJobsTest extends PhoneTest {

	@Before
	public void fastRooms() throws Exception {
		post("stub/set", "ball_ms=250&next_game_ms=5000&facebook_post_to_wall=1");
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static JSONObject game() {
		return UserInfo.getSharedInstance().getLiveGame();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lets real time pass until cond holds (at most ms). */
	static void until(Phone phone, long ms, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before each 200 ms wait, so one that is already true returns at
		// once; past ms of wall-clock time the test fails with "timed out".
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			phone.run("wait 200");
		}
	}

	/** Opens the Live page and enters the room from its lobby bubble; answers the game screen. */
	static LBLiveGameScreen enter(Phone phone, String room) throws Exception {
		phone.run("tap center_view_image");
		phone.run("tap " + room);
		return play(phone);
	}

	/** The room's first game opens the lucky-charms popup; Play shows the game. */
	static LBLiveGameScreen play(Phone phone) throws Exception {
		// Entering a room does not show the game at once, so this waits up to 5 s for the
		// lucky-charms popup; after its Play the live game must already hold card_info.
		until(phone, 5000, () -> phone.top() instanceof LBLuckyCharmsPopup);
		phone.run("tap Play");
		assertTrue(game().has("card_info"));
		return (LBLiveGameScreen) phone.top();
	}

	@Test
	public void playAGameWithAutodaubAndAPowerup() throws Exception {
		Phone phone = loggedIn("rooms@mail.localhost");
		phone.run("tap center_view_image");
		// Lucky Lane is level-gated: a new player gets the toast and stays in the lobby.
		assertTrue(phone.run("tap Lucky Lane").contains("toast: Reach level 2 to play in Lucky Lane."));
		assertTrue(phone.top() instanceof LBLiveGameLobbyScreen);
		phone.run("back");
		LBLiveGameScreen s = enter(phone, "Sunny Side");
		int gameId = game().getInt("game_id");
		assertEquals("2", game().getString("game_type"));
		assertTrue(phone.run("tap lab_checkin_bingo_notify_button").contains("toast: Buy a card to play!"));
		phone.run("tap live_pay_table_btn");
		assertEquals("500", text(phone.top(), R.id.prize_popup_first_prize));
		phone.run("back");

		phone.run("tap Buy Card");
		assertNotEquals(0, game().getJSONArray("card_info").getJSONObject(0).getInt("card_id"));
		// The coin label shows each cost as it is taken; autodaub costs 2,475 - 2,450 = 25.
		assertEquals("2,475", text(s, R.id.coins_value));
		phone.run("tap live_game_screen_auto_daub_checkbox");
		assertTrue(phone.top() instanceof LBBuyAutoDaub);
		phone.run("tap Buy");
		assertTrue(((CheckBox) s.findViewById(R.id.live_game_screen_auto_daub_checkbox)).isChecked());
		assertEquals("2,450", text(s, R.id.coins_value));

		// balls_left dropping under 75 means a ball has been called; a claim now is rejected
		// because no pattern is complete.
		until(phone, 15000, () -> game().getInt("balls_left") < 75);
		assertTrue(phone.run("tap lab_checkin_bingo_notify_button").contains("toast: Not a bingo yet"));

		// autodaub fills the meter (10 daubs); the power-up then cools down
		until(phone, 15000, () -> powerups().getInt("powerup_daub_count") >= 10);
		phone.run("tap live_game_screen_powerup_bar");
		assertEquals("Cooling down...", text(s, R.id.live_game_screen_powerup_text));
		// Using the power-up empties the daub meter back to 0 and shows the cooldown text.
		assertEquals(0, powerups().getInt("powerup_daub_count"));

		until(phone, 30000, () -> phone.top() instanceof LBLiveGameOverPopup);
		// the client's sum: daubed called cells, bonus squares and extra XP, doubled by the power-ups
		JSONObject d = new JSONObject(prefs().getString("live_game_daub_info", "{}")).getJSONObject("2");
		// Recomputes the popup's totals: XP starts at five per extra_xp_earned, and each cell in
		// daub state 2 or 3 adds 1 XP plus any xp_square bonus, while coin_square bonuses add
		// coins. Example: extra_xp_earned 1 and two such cells, one an xp_square worth 3, give 5 +
		// 1 + 4 = 10 XP.
		int xp = d.optInt("extra_xp_earned") * 5;
		int coins = 0;
		for (Iterator<String> i = d.getJSONObject("daub_info").keys(); i.hasNext();) {
			String card = i.next();
			for (int c = 1; c <= 25; c++) {
				JSONObject bonus = d.getJSONObject("bonus_info").getJSONObject(card).getJSONObject(Integer.toString(c));
				int state = d.getJSONObject("daub_info").getJSONObject(card).getInt(Integer.toString(c));
				if (state == 2 || state == 3) {
					xp += 1 + (bonus.getString("bonus_type").equals("xp_square") ? bonus.getInt("bonus_value") : 0);
					coins += bonus.getString("bonus_type").equals("coin_square") ? bonus.getInt("bonus_value") : 0;
				}
			}
		}
		// Any multiplier above 1 doubles the total, whatever its exact value.
		xp *= powerups().getInt("xp_multiplier") > 1 ? 2 : 1;
		coins *= powerups().getInt("payout_multiplier") > 1 ? 2 : 1;
		assertTrue(xp > 10);
		assertEquals(Integer.toString(xp), text(phone.top(), R.id.live_game_over_popup_xp_value));
		assertEquals(Integer.toString(coins), text(phone.top(), R.id.live_game_over_popup_coins_value));
		assertEquals("No bingo this time.", text(phone.top(), R.id.live_game_over_popup_header_text));
		phone.run("tap OK");
		// A higher game_id means the next game has started; by then the bonus coins are added to
		// the 2,450 left after buying.
		until(phone, 5000, () -> game().getInt("game_id") > gameId);
		assertEquals(Integer.toString(2450 + coins), text(s, R.id.coins_value).replace(",", ""));
	}

	static JSONObject powerups() throws Exception {
		return new JSONObject(prefs().getString("live_game_powerup_info", "{}")).getJSONObject("2");
	}

	@Test
	public void bingoPostsToFacebook() throws Exception {
		Phone phone = launch();
		// Each Quit closes one of the popups shown after the Facebook login, so the Live page can
		// then be reached.
		phone.run("tap facebookLoginButton");
		phone.run("tap Quit");
		phone.run("tap Quit");
		LBLiveGameScreen s = enter(phone, "Starter Room");
		assertTrue(phone.run("tap live_game_screen_powerup_bar").contains("toast: Sorry, PowerUps are not available"));
		phone.run("tap Buy Card");
		assertEquals("2,500", text(s, R.id.coins_value)); // the first card is free here
		String scores = UserInfo.getSharedInstance().getFacebookIdId() + "/scores";
		int before = score(scores);
		// The card's away count reaching 0 means its pattern is complete, so the claim that
		// follows is a real bingo worth 200 coins (2,500 to 2,700).
		until(phone, 30000, () -> text(s, R.id.live_game_screen_individual_card_away_value).equals("0"));
		phone.run("tap lab_checkin_bingo_notify_button");
		assertTrue(phone.top() instanceof LBLiveGamePopup);
		assertEquals("200", text(phone.top(), R.id.live_game_popup_winnings_coins));
		assertEquals("2,700", text(s, R.id.coins_value));
		// the graph post raised the player's score
		assertEquals(before + 1, score(scores));
	}

	static int score(String path) throws Exception {
		JSONArray a = new JSONObject(FacebookHelper.getSharedFacebook().request(path)).getJSONArray("data");
		// An empty data array counts as score 0, so a player who never scored still gets a
		// baseline for the before-and-after check.
		return a.length() == 0 ? 0 : a.getJSONObject(0).getInt("score");
	}

	@Test
	public void highRollerRoomThenChatAndReport() throws Exception {
		Phone phone = loggedIn("roller@mail.localhost");
		phone.run("tap center_view_image");
		phone.run("tap High Rollers");
		assertTrue(phone.top() instanceof LBConfirmPopup);
		phone.run("tap Enter");
		assertTrue(phone.top() instanceof LBLiveGameLobbyScreen); // not paid: the lobby stays
		StandInBillingService.BuyDecider unpaid = StandInBillingService.m_decider;
		StandInBillingService.m_decider = (sku, payload) -> true;
		try {
			phone.run("tap High Rollers");
			phone.run("tap Enter");
		} finally {
			StandInBillingService.m_decider = unpaid;
		}
		LBLiveGameScreen s = play(phone);
		assertEquals("15", game().getString("game_type"));

		// another player joins the room
		JSONObject other = post("user/email/newuser", "email=other@mail.localhost&device_id=dev-other").getJSONObject("data");
		// Buying cards for game type 15 as another player adds them to this room, so the count
		// label turns to "2 ..." within 5 s.
		post("game/live/cards", "game_type=15&ll_user_id=" + other.getInt("ll_user_id") + "&session_id=" + other.getString("session_id"));
		until(phone, 5000, () -> text(s, R.id.live_game_screen_player_count).startsWith("2 "));

		// an empty line is not sent; a line comes back through the room
		phone.run("tap live_chat_btn");
		// This first send has an empty text box; the exact chat text checked below proves it added
		// nothing.
		phone.run("tap send_chat_btn");
		phone.run("type chat_popup_text_box Good luck all");
		phone.run("tap send_chat_btn");
		until(phone, 5000, () -> prefs().getString("current_chat_text", "").contains("Good luck all"));
		// Chat lines are stored as HTML: the sender's name in bold, then the text and a line
		// break.
		assertEquals("<b>roller:</b> Good luck all<br />", prefs().getString("current_chat_text", ""));
		phone.run("tap report_chat_btn");
		// A report needs a player name; until one is typed the accept tap only toasts.
		assertTrue(phone.run("tap report_behavior_popup_accept_button").contains("toast: Please enter a player name."));
		phone.run("type report_behavior_text_box other");
		assertTrue(phone.run("tap report_behavior_popup_accept_button").contains("toast: Thanks, we will look into it."));
		assertTrue(phone.top() instanceof LBLiveGameScreen);
		phone.run("tap exit_chat_btn");
		// leaving room 15 asks first
		phone.run("tap Back");
		assertEquals("Leave Game?", text(phone.top(), R.id.confirm_popup_header));
	}
}
