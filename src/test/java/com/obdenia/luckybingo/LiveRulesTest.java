package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.obdenia.luckybingo.push.events.BallCallEvent;
import com.obdenia.luckybingo.push.events.ConnectionEvent;
import com.obdenia.luckybingo.push.events.NumUsersUpdateEvent;
import com.obdenia.luckybingo.push.events.ReauthorizeEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import standin.device.Phone;

/**
 * The client rules of a live game, with the room's game waiting (no balls from the server) and ball calls
 * given to the screen as its socket would: early events held back, daub states, autodaub, the power-up meter.
 */
public class LiveRulesTest extends PhoneTest {

	private final boolean[] m_called = new boolean[76];

	@Before
	public void waitingGames() throws Exception {
		post("stub/set", "next_game_ms=600000");
	}

	/** A ball_call event of game g at time ts: ball n and the ones called before it. */
	private BallCallEvent ball(int g, long ts, int n) throws Exception {
		m_called[n] = true;
		JSONObject balls = new JSONObject();
		int left = 75;
		for (int i = 1; i <= 75; i++) {
			balls.put(Integer.toString(i), m_called[i] ? 1 : 0);
			left -= m_called[i] ? 1 : 0;
		}
		return new BallCallEvent(new JSONObject().put("game_id", g).put("timestamp", ts)
				.put("current_ball", "BINGO".charAt((n - 1) / 15) + ":" + n).put("balls_called", balls)
				.put("balls_left", left).put("max_live_balls_called", 75).put("milliseconds_to_next_ball_call", 600000));
	}

	@Test
	public void eventsBeforeTheSnapshotAreHeldBack() throws Exception {
		Phone phone = loggedIn("early@mail.localhost");
		LBLiveGameScreen s = LiveJobsTest.enter(phone, "Sunny Side");
		int g = LiveJobsTest.game().getInt("game_id");
		long t = LiveJobsTest.game().getLong("timestamp");
		// a new connection asks a new snapshot: game events until it comes wait, then only newer ones of the game count
		s.onPushEvent(new ConnectionEvent(ConnectionEvent.Type.CONNECTION_SUCCEEDED));
		s.onPushEvent(ball(g, t + 100000, 40));
		m_called[40] = false;
		s.onPushEvent(ball(g, t - 1, 5));
		m_called[5] = false;
		s.onPushEvent(ball(g + 1, t + 200000, 20));
		assertEquals(" ", LiveJobsTest.text(s, R.id.game_screen_ball_number_large));
		phone.run("screen");
		assertEquals("40", LiveJobsTest.text(s, R.id.game_screen_ball_number_large));
		JSONObject balls = LiveJobsTest.game().getJSONObject("balls_called");
		assertEquals(1, balls.getInt("40"));
		assertEquals(0, balls.getInt("5"));
		assertEquals(0, balls.getInt("20"));
		// with the snapshot in, events are handled at once
		s.onPushEvent(new NumUsersUpdateEvent(new JSONObject().put("game_id", g).put("timestamp", t)
				.put("max_bingos", 3).put("bingos_left", 3).put("player_count", 7)));
		assertEquals("7 Players", LiveJobsTest.text(s, R.id.live_game_screen_player_count));
		// reauthorize: a new socket/auth and connection, whose snapshot replaces what the events said
		s.onPushEvent(new ReauthorizeEvent(new JSONObject()));
		LiveJobsTest.until(phone, 5000, () -> LiveJobsTest.game().getJSONObject("balls_called").getInt("40") == 0);
		assertEquals(" ", LiveJobsTest.text(s, R.id.game_screen_ball_number_large));
	}

	private int state(String card, int cell) throws Exception {
		return new JSONObject(LiveJobsTest.prefs().getString("live_game_daub_info", "{}")).getJSONObject("2")
				.getJSONObject("daub_info").getJSONObject(card).getInt(Integer.toString(cell));
	}

	@Test
	public void daubAutodaubAndPowerupRules() throws Exception {
		post("stub/set", "start_coins=6000");
		Phone phone = loggedIn("daubs@mail.localhost");
		LBLiveGameScreen s = LiveJobsTest.enter(phone, "Sunny Side");
		phone.run("tap Buy Card");
		JSONObject card = LiveJobsTest.game().getJSONArray("card_info").getJSONObject(0);
		String id = Integer.toString(card.getInt("card_id"));
		int g = LiveJobsTest.game().getInt("game_id");
		long t = LiveJobsTest.game().getLong("timestamp");
		View frame = s.findViewById(R.id.game_screen_bingo_card_frame);
		int[] value = new int[26];
		for (int c = 1; c <= 25; c++) {
			value[c] = card.getJSONObject("card_cells").getJSONObject(Integer.toString(c)).getInt("value");
		}
		// an empty meter does nothing
		phone.run("tap live_game_screen_powerup_bar");
		assertNotEquals("Cooling down...", LiveJobsTest.text(s, R.id.live_game_screen_powerup_text));

		// a called number: daubed (3, pays and fills the meter), undaubed (2), daubed again (3, no pay)
		s.onPushEvent(ball(g, ++t, value[1]));
		phone.run("screen");
		int[] states = new int[3];
		for (int i = 0; i < 3; i++) {
			frame.findViewWithTag("daub_1").performClick();
			states[i] = state(id, 1);
		}
		assertEquals("[3, 2, 3]", java.util.Arrays.toString(states));
		assertEquals(1, LiveJobsTest.powerups().getInt("powerup_daub_count"));
		// a number not called: marked (1) and unmarked (0); marked cells are daubed when autodaub meets the ball
		frame.findViewWithTag("daub_2").performClick();
		assertEquals(1, state(id, 2));
		frame.findViewWithTag("daub_2").performClick();
		assertEquals(0, state(id, 2));
		frame.findViewWithTag("daub_2").performClick();
		// everlasting autodaub, thanked, then on
		phone.run("tap live_game_screen_auto_daub_checkbox");
		phone.run("tap radio_btn_2");
		phone.run("tap Buy");
		assertTrue(phone.top() instanceof LBContinuePopup);
		phone.run("tap OK");
		assertTrue(((CheckBox) s.findViewById(R.id.live_game_screen_auto_daub_checkbox)).isChecked());
		assertEquals("975", LiveJobsTest.text(s, R.id.coins_value));
		s.onPushEvent(ball(g, ++t, value[2]));
		phone.run("screen");
		assertEquals(3, state(id, 2));
		assertEquals(0, state(id, 3));

		// autodaub fills the meter to 10; the power-up cools down 10 s, daubs meanwhile don't count
		for (int c = 3; c <= 10; c++) {
			s.onPushEvent(ball(g, ++t, value[c]));
			phone.run("screen");
		}
		assertEquals(10, LiveJobsTest.powerups().getInt("powerup_daub_count"));
		phone.run("tap live_game_screen_powerup_bar");
		assertEquals("Cooling down...", LiveJobsTest.text(s, R.id.live_game_screen_powerup_text));
		assertFalse(s.findViewById(R.id.live_game_screen_powerup_bar).isEnabled());
		JSONObject p = LiveJobsTest.powerups();
		assertEquals(0, p.getInt("powerup_daub_count"));
		// one power-up was picked; a doubling one sets its multiplier
		JSONArray list = p.getJSONArray("powerup_list");
		int n = 0;
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			n += u.getInt("powerup_count");
			if (u.getInt("powerup_count") > 0 && u.getString("powerup_type").startsWith("powerup_2x_")) {
				assertEquals(2, p.getInt(u.getString("powerup_type").endsWith("xp") ? "xp_multiplier" : "payout_multiplier"));
			}
		}
		assertEquals(1, n);
		s.onPushEvent(ball(g, ++t, value[14]));
		View bar = s.findViewById(R.id.live_game_screen_powerup_bar);
		LiveJobsTest.until(phone, 30000, bar::isEnabled);
		assertEquals(0, LiveJobsTest.powerups().getInt("powerup_daub_count"));
	}
}
