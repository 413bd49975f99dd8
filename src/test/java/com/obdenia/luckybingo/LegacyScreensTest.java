package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdenia.luckybingo.market.LBAccountPopup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;

/**
 * The screens of the older version, each started by an explicit intent after a login: the PSB lobby and game
 * screen (check-in, daub, card, invite, bingo, archive), the splash screen and the legal and notify popups.
 * The server turns analytics on (its dashboard stores "localytics" as text, as the current code does).
 */
public class LegacyScreensTest extends PhoneTest {

	@BeforeClass
	public static void analyticsOn() throws Exception {
		post("stub/set", "dashboard.localytics=1");
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The stored JSON of the selected game. */
	private static JSONObject game() throws Exception {
		return new JSONObject(prefs().getString(prefs().getString("game_selected", ""), "{}"));
	}

	private static int coins() throws Exception {
		return new JSONObject(prefs().getString("account_info", "{}")).getInt("coins");
	}

	private static ViewGroup list(Phone phone, int id) {
		return (ViewGroup) phone.top().findViewById(id);
	}

	/** A logged-in player who has done both tutorials opens the lobby by its intent (after the current lobby when seen). */
	private Phone lobby(String email, boolean seen) throws Exception {
		Phone phone = loggedIn(email);
		prefs().edit().putBoolean("psb_lobby_tutorial_complete", true).putBoolean("psb_tutorial_complete", true).commit();
		if (seen) {
			phone.run("tap left_view_image");
			phone.run("back");
		}
		phone.run("start LBGameLobbyScreen");
		assertTrue(((LBGameLobbyScreen) phone.top()).mBound);
		return phone;
	}

	/** The games listed by the current lobby; the dashboard values stay as it stored them. */
	@Test
	public void lobbyOpensGameForCheckInDaubCardAndInvite() throws Exception {
		Phone phone = lobby("legacy-play@mail.localhost", true);
		assertEquals(3, list(phone, R.id.home_screen_my_games_linear_layout).getChildCount());
		phone.run("tap overlay_text");
		assertTrue(phone.top() instanceof LBGameScreen);
		assertTrue(((LBGameScreen) phone.top()).mBound);
		assertTrue(game().getInt("number_days_not_checked_in") > 0);

		phone.run("tap game_screen_checkin_bingo_notify_button");
		assertEquals(0, game().getInt("number_days_not_checked_in"));
		assertFalse(phone.top().findViewById(R.id.game_screen_bingo_card_overlay).isShown());

		phone.run("tap game_screen_bingo_card_text_1");
		assertEquals(1, game().getJSONArray("card_info").getJSONObject(0).getJSONObject("card_cells").getJSONObject("1").getInt("daubed") % 2);

		int coins = coins();
		phone.run("tap Buy Cards");
		assertEquals(2, game().getJSONArray("card_info").length());
		assertEquals(coins - 100, coins());
		// a second tap while the purchase runs buys nothing more
		View buy = phone.top().findViewById(R.id.game_screen_get_more_cards_button);
		buy.performClick();
		buy.performClick();
		phone.run("screen");
		assertEquals(3, game().getJSONArray("card_info").length());
		assertEquals(coins - 200, coins());

		phone.run("tap game_screen_invite_friend_button");
		assertTrue(phone.top() instanceof LBGetMoreCardsPopup);
		phone.run("type get_more_cards_email_text_box pal@mail.localhost");
		assertTrue(phone.run("tap Invite").contains("toast: Invitation sent to pal@mail.localhost."));

		phone.run("tap Get Coins");
		assertTrue(phone.top() instanceof LBAccountPopup);
		phone.run("back");

		// back in the lobby, the checked-in game opens from its bubble
		phone.run("back");
		assertTrue(phone.top() instanceof LBGameLobbyScreen);
		phone.run("tap home_screen_games_bubble_root_view");
		assertTrue(phone.top() instanceof LBGameScreen);
		phone.run("back");
		phone.run("tap home_screen_psb_logo_bar");
		assertTrue(phone.top() instanceof LBMainScreen);
	}

	/** A new player's lobby tutorial goes one step further with each tap. */
	@Test
	public void lobbyTutorialMovesOn() throws Exception {
		Phone phone = loggedIn("legacy-tutorial@mail.localhost");
		prefs().edit().putBoolean("psb_tutorial_complete", true).commit();
		phone.run("start LBGameLobbyScreen");
		TextView text = (TextView) phone.top().findViewById(R.id.tutorial_text);
		assertEquals(phone.top().getString(R.string.game_lobby_screen_tutorial_text_1), text.getText().toString());
		phone.run("tap tutorial_next_button");
		assertEquals(phone.top().getString(R.string.game_lobby_screen_tutorial_text_2), text.getText().toString());
	}

	@Test
	public void bingoWinsAndEndedGameIsArchived() throws Exception {
		post("stub/set", "start_coins=10000");
		Phone phone = lobby("legacy-bingo@mail.localhost", false);
		phone.run("tap home_screen_refresh_button");
		post("stub/set", "start_coins=2500");
		phone.run("tap overlay_text");
		phone.run("tap Buy Cards");
		phone.run("back");

		// 60 days on: the check-in pays for the missed days, then a complete card's pattern is daubed
		phone.run("nextday days=60");
		phone.run("tap home_screen_refresh_button");
		phone.run("tap overlay_text");
		phone.run("tap game_screen_checkin_bingo_notify_button");
		phone.run("tap confirm_popup_accept_button");
		assertEquals(0, game().getInt("number_days_not_checked_in"));
		int card = game().getJSONArray("card_info").getJSONObject(0).getInt("number_away") == 0 ? 0 : 1;
		phone.run("tap Card " + (card + 1));
		JSONObject cells = game().getJSONArray("card_info").getJSONObject(card).getJSONObject("card_cells");
		for (int i = 1; i <= 25; i++) {
			if (i != 13 && cells.getJSONObject("" + i).getInt("pattern") == 1 && cells.getJSONObject("" + i).getInt("daubed") % 2 == 0) {
				phone.run("tap game_screen_bingo_card_text_" + i);
			}
		}
		int coins = coins();
		phone.run("tap game_screen_checkin_bingo_notify_button");
		assertTrue(game().getJSONArray("card_info").getJSONObject(card).getBoolean("bingo_already_verified"));
		assertTrue(coins() > coins);
		assertTrue(phone.top() instanceof LBConfirmPopup);
		phone.run("tap Go to Lobby");
		assertTrue(phone.top() instanceof LBGameLobbyScreen);

		// the next day the game is over: it is listed under past games and archived
		phone.run("nextday");
		phone.run("tap home_screen_refresh_button");
		assertEquals(1, list(phone, R.id.home_screen_my_past_games_linear_layout).getChildCount());
		phone.run("tap home_screen_bubble_remove_game_trash_icon");
		phone.run("tap confirm_popup_accept_button");
		assertEquals(0, list(phone, R.id.home_screen_my_past_games_linear_layout).getChildCount());
		assertEquals(0, new JSONArray(prefs().getString("past_games_info", "")).length());
	}

	@Test
	public void splashLegalAndNotifyOpenAndClose() throws Exception {
		Phone phone = loggedIn("legacy-popups@mail.localhost");
		phone.run("start LBSplashScreen");
		LBSplashScreen splash = (LBSplashScreen) phone.top();
		assertTrue(splash.mBound);
		phone.run("back");
		assertTrue(splash.isDestroyed());

		phone.run("start LBLegalPopup");
		assertTrue(phone.top() instanceof LBLegalPopup);
		assertTrue(phone.run("tap Terms of Service").contains("android.intent.action.VIEW http://company.example/tos"));
		phone.run("tap Cancel");
		assertFalse(phone.top() instanceof LBLegalPopup);

		phone.run("start LBNotifyPopup header=Notice message=Welcome! ok_label=Great");
		View popup = phone.top().findViewById(R.id.notify_popup_root_view);
		assertEquals("Welcome!", ((TextView) popup.findViewById(R.id.confirm_popup_top_textview)).getText().toString());
		phone.run("tap Great");
		assertFalse(phone.top() instanceof LBNotifyPopup);
	}
}
