/*
 * Tests that drive a logged-in phone through three social flows: inviting device contacts by
 * email, inviting Facebook friends, and connecting Facebook for a coin bonus. Each test checks the
 * screen on top, then reads the server's record of the player through `stub/state`. `profile`
 * writes the Facebook profile as JSON into the `facebook.profile` system property, and the
 * `@After` method clears it.
 */
package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.obdenia.account.FacebookHelper;
import com.obdenia.account.InviteContactsActivity;
import com.obdenia.account.InviteFriendsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.device.Phone;

/** Invite contacts, invite Facebook friends, connect Facebook for the bonus; with their selection rules. */
public class SocialJobsTest extends PhoneTest {

	@After
	public void defaultProfile() {
		// Clearing the property after every test keeps one test's Facebook profile from carrying
		// into the next one.
		System.clearProperty("facebook.profile");
	}

	/** The Facebook stand-in's profile: id, and friends F1..Fn with uids id*100+i. */
	private static void profile(long id, int friends) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 1; i <= friends; i++) {
			// Friend uids are id*100+i, so `profile(5001, 12)` gives 500101 through 500112.
			list.put(new JSONObject().put("uid", String.valueOf(id * 100 + i)).put("name", "Friend " + i).put("first_name", "F" + i));
		}
		System.setProperty("facebook.profile", new JSONObject().put("id", String.valueOf(id)).put("name", "Pro File")
				.put("first_name", "Pro").put("email", id + "@mail.localhost").put("friends", list).toString());
	}

	/** The server's record of the player with this email. */
	private static JSONObject user(String email) throws Exception {
		// Posting an empty body to `stub/state` returns every player, and the loop returns the
		// first one whose email matches exactly.
		JSONArray users = post("stub/state", "").getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("email").equals(email)) {
				return users.getJSONObject(i);
			}
		}
		// Callers dereference the result directly, so a player the server lacks ends the test with
		// an exception instead of a failed assertion.
		return null;
	}

	@Test
	public void inviteContactsByEmail() throws Exception {
		Phone phone = loggedIn("inviter@mail.localhost");
		phone.run("tap invite_contacts_btn");
		assertTrue(phone.top() instanceof InviteContactsActivity);
		ListView list = phone.top().findViewById(android.R.id.list);
		// All three people from the device's contacts provider start checked.
		assertEquals(3, list.getCheckedItemCount());
		// the invite button is disabled while no contact is checked
		phone.run("tap uncheck_all_button");
		assertFalse(phone.top().findViewById(R.id.invite_button).isEnabled());
		phone.run("tap Ben Baker");
		assertTrue(phone.top().findViewById(R.id.invite_button).isEnabled());
		String out = phone.run("tap invite_button");
		// After "uncheck all" and one tap, only Ben's address is in the BCC extra of the SEND
		// intent.
		assertTrue(out, out.contains("android.intent.action.SEND android.intent.extra.BCC=[ben@mail.localhost]"));
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals("[\"ben@mail.localhost\"]", user("inviter@mail.localhost").getJSONArray("invites").toString());
	}

	@Test
	public void inviteFacebookFriends() throws Exception {
		profile(5001, 12);
		// a player who connected Facebook earlier: the stored session is restored at launch
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("fb_access_token", "5001-a1").putLong("fb_access_expires", 0).commit();
		Phone phone = loggedIn("fbinviter@mail.localhost");
		phone.run("tap invite_facebook_friends_button");
		assertTrue(phone.top() instanceof InviteFriendsActivity);
		ListView list = phone.top().findViewById(android.R.id.list);
		assertEquals(12, list.getCount());
		assertEquals(10, list.getCheckedItemCount());
		// none checked: invite disabled; all twelve checked: more than 10 toasts and nothing is sent
		phone.run("tap facebook_invite_uncheck_all_button");
		assertFalse(phone.top().findViewById(R.id.facebook_invite_button).isEnabled());
		// Tapping the same button a second time checks every friend, as the count of 12 on the
		// next line shows.
		phone.run("tap facebook_invite_uncheck_all_button");
		assertEquals(12, list.getCheckedItemCount());
		assertTrue(phone.run("tap facebook_invite_button").contains("toast: You can pick up to 10 friends."));
		assertTrue(phone.top() instanceof InviteFriendsActivity);
		// one friend: the apprequests dialog, then user/facebook/invite
		phone.run("tap facebook_invite_uncheck_all_button");
		phone.run("tap Friend 2");
		assertTrue(phone.run("tap facebook_invite_button").contains("toast: Invitations sent."));
		assertTrue(phone.top() instanceof LBMainScreen);
		// The server records 500102, which is 5001*100+2 for "Friend 2".
		assertEquals("[\"500102\"]", user("fbinviter@mail.localhost").getJSONArray("invites").toString());
	}

	@Test
	public void connectFacebookForBonus() throws Exception {
		profile(6001, 0);
		Phone phone = loggedIn("connect@mail.localhost");
		phone.run("tap connect_with_facebook_button");
		phone.run("tap connect_with_facebook_btn");
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals(6001, user("connect@mail.localhost").getLong("facebook_id"));
		assertEquals(3500, user("connect@mail.localhost").getInt("coins"));
		// the message dialog, without logout; the session is kept
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) d.findViewById(R.id.text)).getText().toString().contains("1000 coins"));
		assertFalse(d.findViewById(R.id.error_dialog_logout).isShown());
		// The session is still valid after the bonus, unlike the logout path in the last test.
		assertTrue(FacebookHelper.getSharedFacebook().isSessionValid());
	}

	@Test
	public void facebookAlreadyKnownOffersLogout() throws Exception {
		profile(7001, 0);
		// Linking Facebook id 7001 from another device first makes the second account's connect
		// attempt find the id already taken.
		post("user/facebook", "facebook_token=7001&device_id=dev-known");
		Phone phone = loggedIn("second@mail.localhost");
		phone.run("tap connect_with_facebook_button");
		String out = phone.run("tap connect_with_facebook_btn");
		assertTrue(out, out.contains("This Facebook account is already connected."));
		assertTrue(phone.top() instanceof FacebookIncentiveActivity);
		// logout: the Facebook session is ended and the popup closes
		phone.run("tap error_dialog_logout");
		assertTrue(phone.top() instanceof LBMainScreen);
		assertFalse(FacebookHelper.getSharedFacebook().isSessionValid());
		// A `facebook_id` of 0 shows the second account was not linked to the taken id.
		assertEquals(0, user("second@mail.localhost").getLong("facebook_id"));
	}
}
