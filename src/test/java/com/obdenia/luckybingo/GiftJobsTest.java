package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.obdenia.luckybingo.gift.GiftInboxActivity;
import com.obdenia.luckybingo.gift.SendGiftActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;

/**
 * Free gifts between four players on one server (so one test: the suggested recipient is the newest
 * other player): send a free gift, then the inbox's collect and gift-back states.
 */
public class GiftJobsTest extends PhoneTest {

	/** A player made on the server: "ll_user_id=..&session_id=..". */
	private static String player(String email) throws Exception {
		JSONObject d = post("user/email/newuser", "email=" + email + "&device_id=dev-" + email).getJSONObject("data");
		return "ll_user_id=" + d.getInt("ll_user_id") + "&session_id=" + d.getString("session_id");
	}

	private static JSONArray inbox(String who) throws Exception {
		return post("user/gifts", who).getJSONObject("data").getJSONArray("inbox");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void sendGiftThenCollectAndGiftBack() throws Exception {
		String ben = player("ben@mail.localhost");
		String carl = player("carl@mail.localhost");
		Phone phone = loggedIn("ann@mail.localhost");
		int ann = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("ll_user_id", 0);
		post("user/gifts/send", ben + "&recipient_ll_user_id=" + ann);

		// the newest other player is suggested; sending brings the fresh gift info (ben's gift)
		phone.run("tap gifts_btn");
		assertTrue(phone.top() instanceof SendGiftActivity);
		assertTrue(text(phone.top(), R.id.send_gift_recipient).contains("carl"));
		phone.run("tap send_gift_button");
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals("ann", inbox(carl).getJSONObject(0).getString("giver_ll_user_name"));

		// collect flips the row to gift back and credits the coins
		phone.run("tap gifts_btn");
		assertTrue(phone.top() instanceof GiftInboxActivity);
		assertTrue(phone.top().findViewById(R.id.collect_button).isShown());
		assertFalse(phone.top().findViewById(R.id.gift_back_button).isShown());
		phone.run("tap collect_button");
		assertTrue(phone.top().findViewById(R.id.gift_back_button).isShown());
		assertFalse(phone.top().findViewById(R.id.collect_button).isShown());
		assertEquals("0", text(phone.top(), R.id.gift_inbox_counter));
		// gift back removes the row; with nobody left to gift the inbox toasts and closes
		String out = phone.run("tap gift_back_button");
		assertTrue(out, out.contains("toast: You can't send a gift right now."));
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals("2,600", text(phone.top(), R.id.coins_value));
		assertEquals("ann", inbox(ben).getJSONObject(0).getString("giver_ll_user_name"));
		assertTrue(phone.run("tap gifts_btn").contains("toast: You can't send a gift right now."));

		// no recipient cached (as from the inbox's "Send a Gift"): the popup shows once user/gifts answers
		String dave = player("dave@mail.localhost");
		String shown = phone.run("start SendGiftActivity");
		assertTrue(shown, phone.top().findViewById(R.id.send_gift_popup_root_view).isShown());
		assertTrue(text(phone.top(), R.id.send_gift_recipient).contains("dave"));
		phone.run("tap send_gift_button");
		assertEquals(1, inbox(dave).length());
		// nobody left to gift: once user/gifts answers without a recipient the popup closes
		phone.run("start SendGiftActivity");
		assertFalse(phone.top() instanceof SendGiftActivity);
	}
}
