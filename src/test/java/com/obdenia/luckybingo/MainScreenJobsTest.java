package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.aarki.AarkiOfferActivity;
import com.obdenia.util.UserInfo;
import com.tapjoy.TJCOffersWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.device.Phone;

/** The main screen: its pages, the start-up queue, the rate prompt, free coins and quit. */
public class MainScreenJobsTest extends PhoneTest {

	private static final int RATE_THIS_GAME = 7932;

	/**
	 * A fresh process: the queue gate is static (a popup left open by an earlier test must not hold this
	 * one's queue), and so is Tapjoy's connection (made with an earlier test's app).
	 */
	@Before
	public void freshStatics() throws Exception {
		set(LBMainScreen.class, null, "m_activityCurrentlyDisplayed", false);
		set(com.tapjoy.TapjoyConnect.class, null, "s_instance", null);
	}

	/** Every start-up switch of the server off, then the given ones. */
	private static void server(String on) throws Exception {
		post("stub/set", "user_bonus=0&billboard=0&rate_prompt=0&asl_incentive_frequency=-1&sessionm=0&currency_sale=0"
				+ "&new_player_offer=0&aarki=0&tapjoy_publisher=0");
		post("stub/set", on);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static Object get(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Class<?> c, Object o, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	private static String text(Phone phone, int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	/** The server's account_info of the stored session. */
	private static JSONObject account() throws Exception {
		return post("user/refreshaccount", "ll_user_id=" + prefs().getInt("ll_user_id", 0) + "&session_id="
				+ prefs().getString("session_id", "")).getJSONObject("account_info");
	}

	/**
	 * With every start-up item on, the queue shows billboard, user bonus, new-player offer,
	 * currency sale and the ASL incentive in that order, then SessionM (unavailable) and stops empty.
	 */
	@Test
	public void startUpQueueRunsEachItemInOrder() throws Exception {
		server("user_bonus=1&billboard=offer_wall&aarki=1&new_player_offer=1&currency_sale=1&asl_incentive_frequency=100&sessionm=1");
		Phone phone = loggedIn("queue@mail.localhost");
		List<String> shown = new ArrayList<>();
		// the billboard's target offer_wall opens the Aarki offer wall (on with aarki)
		shown.add(phone.top().getClass().getSimpleName() + ":" + text(phone, R.id.generic_header_title));
		phone.run("tap generic_accept_btn");
		assertTrue(phone.top() instanceof AarkiOfferActivity);
		phone.run("tap Close");
		// the user bonus: bonus/collect credits its coins
		shown.add(phone.top().getClass().getSimpleName() + ":" + text(phone, R.id.generic_header_title));
		int coins = account().getInt("coins");
		phone.run("tap generic_accept_btn");
		assertEquals(coins + 250, account().getInt("coins"));
		shown.add(phone.top().getClass().getSimpleName());
		phone.run("tap No Thanks");
		shown.add(phone.top().getClass().getSimpleName());
		phone.run("tap No Thanks");
		shown.add(phone.top().getClass().getSimpleName());
		// the ASL incentive: a wrong age is refused; a full answer is posted to user/info_asl and pays 500
		phone.run("tap radio_btn_female");
		phone.run("type age_edit_text 0");
		phone.run("tap incentive_asl_accept_btn");
		assertTrue(phone.top() instanceof LBIncentiveASL);
		phone.run("type age_edit_text 33");
		phone.run("type country_edit_text Ireland");
		phone.run("tap incentive_asl_accept_btn");
		assertEquals(coins + 750, account().getInt("coins"));
		assertTrue(UserInfo.getSharedInstance().getASLIncentiveComplete());
		assertEquals("[LBGenericSplashScreen:Today's special, LBGenericSplashScreen:Welcome back!, LBNewPlayerOfferPopup,"
				+ " LBCurrencySalePopup, LBIncentiveASL]", shown.toString());
		LBMainScreen main = (LBMainScreen) phone.top();
		assertEquals(String.format("%,d", coins + 750), text(phone, R.id.coins_value));
		// SessionM answered unavailable: the queue is empty and not held
		assertTrue(((List<?>) get(LBMainScreen.class, main, "activityManagerList")).isEmpty());
		assertFalse((Boolean) get(LBMainScreen.class, null, "m_activityCurrentlyDisplayed"));
	}

	/**
	 * The header shows the server's account_info; each page opens its lobby; free coins opens the
	 * offer wall the server turns on (Aarki, else Tapjoy).
	 */
	@Test
	public void pagesOpenLobbiesAndFreeCoinsOpensOfferWall() throws Exception {
		server("aarki=1");
		Phone phone = loggedIn("pages@mail.localhost");
		JSONObject a = account();
		assertEquals(String.format("%,d", a.getInt("coins")), text(phone, R.id.coins_value));
		assertEquals(Integer.toString(a.getInt("level")), text(phone, R.id.level_value));
		assertEquals(a.getInt("xp") + "/" + a.getInt("xp_to_next_level"), text(phone, R.id.xp_value));
		phone.run("tap left_view_image");
		assertTrue(phone.top() instanceof LBPsbGameLobbyScreen);
		phone.run("back");
		phone.run("tap right_view_image");
		assertTrue(phone.top() instanceof LBInstantGameScreen);
		phone.run("back");
		phone.run("tap Free LuckyCoins");
		assertTrue(phone.top() instanceof AarkiOfferActivity);
		phone.run("tap Close");
		// the live lobby's reply brings the new dashboard: Tapjoy instead of Aarki
		server("tapjoy_publisher=1");
		phone.run("tap center_view_image");
		assertTrue(phone.top() instanceof LBLiveGameLobbyScreen);
		phone.run("back");
		phone.run("tap Free LuckyCoins");
		assertTrue(phone.top() instanceof TJCOffersWebView);
		phone.run("back");
		assertTrue(phone.top() instanceof LBMainScreen);
	}

	/** Back asks to quit; Quit makes the main screen finish with its kill flag set (System.exit in onDestroy). */
	@Test
	public void quitEndsTheApp() throws Exception {
		server("");
		Phone phone = loggedIn("quit@mail.localhost");
		LBMainScreen main = (LBMainScreen) phone.top();
		phone.run("back");
		Activity confirm = phone.top();
		assertTrue(confirm instanceof LBConfirmPopup);
		// Quit, and its result delivered as the device would, short of destroying the screen (that exits)
		confirm.findViewById(R.id.confirm_popup_accept_button).performClick();
		ShadowActivity s = shadowOf(confirm);
		assertEquals(Activity.RESULT_OK, s.getResultCode());
		Method result = LBMainScreen.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(main, 7942, s.getResultCode(), s.getResultIntent());
		assertTrue(main.isFinishing());
		assertTrue((Boolean) get(com.obdenia.util.LuckyFragment.class, main, "m_killApp"));
		set(com.obdenia.util.LuckyFragment.class, main, "m_killApp", false);
	}

	/**
	 * After the daily ticket the rate prompt appears; "Later" on the last allowed prompt offers "stop
	 * asking", and accepting that ends the prompts.
	 */
	@Test
	public void ratePromptAfterTheDailyTicket() throws Exception {
		server("rate_prompt=1");
		// two earlier "Later"s: the next prompt is the last one allowed (LB_max_prompts_to_rate_game 3)
		prefs().edit().putInt(key(R.string.APP_RATE_ME_LATER_COUNT), 2).commit();
		Phone phone = loggedIn("rate@mail.localhost");
		assertTrue(phone.top() instanceof LBScratchTicketPopup);
		// the ticket, once played (see ScratchJobsTest), closes with RESULT_OK, as its prize popup's accept does
		phone.top().setResult(Activity.RESULT_OK);
		phone.top().finish();
		phone.run("screen");
		assertEquals(key(R.string.main_screen_rate_us_header), text(phone, R.id.confirm_popup_header));
		phone.run("tap " + key(R.string.main_screen_rate_us_later_label));
		assertEquals(key(R.string.main_screen_rate_us_never_again_header), text(phone, R.id.confirm_popup_header));
		phone.run("tap " + key(R.string.main_screen_rate_us_never_again_confirm_label));
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals(3, prefs().getInt(key(R.string.APP_RATE_ME_LATER_COUNT), 0));
		assertFalse(prompts((LBMainScreen) phone.top()));
	}

	/** Calls handleRateThisGame; answers whether it opened the rate prompt (the screen is not let to open). */
	private static boolean prompts(LBMainScreen main) throws Exception {
		Method m = LBMainScreen.class.getDeclaredMethod("handleRateThisGame");
		m.setAccessible(true);
		m.invoke(main);
		set(LBMainScreen.class, null, "m_activityCurrentlyDisplayed", false);
		ShadowActivity.IntentForResult i = shadowOf(main).getNextStartedActivityForResult();
		return i != null && i.requestCode == RATE_THIS_GAME;
	}

	/**
	 * The rate prompt's conditions with the server's rate_prompt values: not rated, below the maximum of
	 * "Later"s, the feature on; a first prompt by user id (or more daily bonuses than the delay), a later one by
	 * the spacing. Rate Now records the rating and opens the store.
	 */
	@Test
	public void ratePromptConditions() throws Exception {
		server("rate_prompt=1");
		Phone phone = loggedIn("conditions@mail.localhost");
		phone.run("back"); // the daily ticket left unplayed: no prompt
		LBMainScreen main = (LBMainScreen) phone.top();
		String later = key(R.string.APP_RATE_ME_LATER_COUNT);
		String rated = key(R.string.APP_RATED_BY_USER);
		SharedPreferences.Editor e = prefs().edit();
		assertTrue(prompts(main)); // user id below LB_max_user_id_to_first_prompt_to_rate_no_delay
		e.putInt(later, 1).commit();
		assertTrue(prompts(main)); // a later prompt: the server's spacing -1
		e.putString("LB_days_played_between_prompts_to_rate_game", "14").commit();
		assertFalse(prompts(main));
		e.putInt(later, 3).commit();
		assertFalse(prompts(main));
		e.putInt(later, 0).putString("LB_max_user_id_to_first_prompt_to_rate_no_delay",
				Integer.toString(prefs().getInt("ll_user_id", 0))).commit();
		assertFalse(prompts(main));
		e.putInt(key(R.string.APP_DAILY_BONUS_COUNT), 15).commit();
		assertTrue(prompts(main));
		e.putString("LB_prompt_user_to_rate_game", "0").commit();
		assertFalse(prompts(main));
		e.putString("LB_prompt_user_to_rate_game", "1").putBoolean(rated, true).commit();
		assertFalse(prompts(main));
		// Rate Now: the prompt's OK result records the rating and opens the store page
		e.putBoolean(rated, false).commit();
		Method result = LBMainScreen.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(main, RATE_THIS_GAME, Activity.RESULT_OK, null);
		assertTrue(prefs().getBoolean(rated, false));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("com.obdenia.luckybingo"));
	}
}
