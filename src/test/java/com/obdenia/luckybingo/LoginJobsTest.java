/*
 * Drives the app's log-in paths on a simulated phone against a stub backend, with a spy that
 * records the ApiRequest calls the app makes. Each test first sets server or preference state
 * (posts to stub endpoints, prefs edits, a store property), then launches and taps through
 * screens. It checks the top activity, view text, the recorded requests (counted or looked up by
 * method name), the default shared preferences and the UserInfo singleton. The spy is registered
 * before each test and removed after it, and teardown clears the store property so no later test
 * inherits it.
 */
package com.obdenia.luckybingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.obdenia.network.ApiRequest;
import com.obdenia.network.ApiRequestSpy;
import com.obdenia.util.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.Phone;

/**
 * First launch, sign-up and log-in (email, password, Facebook, stored session), contact us, upgrade, log-out, push
 * registration and the install referrer; with the checks they rest on (email pattern, password length, the session
 * branches of initApplication).
 */
public class LoginJobsTest extends PhoneTest {

	/**
	 * The Robolectric application, used for preferences, broadcast checks, string resources and
	 * the secure device id.
	 */
	private final Application m_app = RuntimeEnvironment.getApplication();
	/** The backend calls the app made through ApiRequest (its own spy hook). */
	private final List<ApiRequest> m_calls = new ArrayList<>();
	/**
	 * Adds and reads all lock the same list, so a request recorded while a test is counting is
	 * neither lost nor seen half-added; the json argument is ignored.
	 */
	private final ApiRequestSpy m_spy = (request, json) -> {
		synchronized (m_calls) {
			m_calls.add(request);
		}
	};

	@Before
	public void spy() {
		// JUnit makes a new instance for each test, so m_calls starts empty and holds only the
		// requests from this test.
		ApiRequest.addApiRequestSpy(m_spy);
	}

	@After
	public void unspy() {
		// Runs even when a test fails, so this spy stops recording and the amazon store setting
		// does not leak into the next test.
		ApiRequest.removeApiRequestSpy(m_spy);
		System.clearProperty("luckybingo.store");
	}

	private int calls(String method) {
		synchronized (m_calls) {
			// Matches the method string exactly; for example, two user/facebook requests give 2,
			// and none gives 0.
			return (int) m_calls.stream().filter(r -> r.getMethod().equals(method)).count();
		}
	}

	private ApiRequest call(String method) {
		synchronized (m_calls) {
			// Returns the earliest matching request in recorded order, or null, in which case a
			// caller's getParameter throws.
			return m_calls.stream().filter(r -> r.getMethod().equals(method)).findFirst().orElse(null);
		}
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(m_app);
	}

	/**
	 * Reads from whatever activity is on top, so it throws if the id is missing there or is not a
	 * TextView.
	 */
	private static String text(Phone phone, int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	/**
	 * First launch (Amazon: the home-screen shortcut), the email check, sign-up into the tutorial, push registration
	 * and the install referrer.
	 */
	@Test
	public void firstLaunchAndEmailSignUp() throws Exception {
		// Selects the amazon store, the case in which the launch broadcasts the home-screen
		// shortcut checked below.
		System.setProperty("luckybingo.store", "amazon");
		Phone phone = launch();
		// The stored device_id must be the platform's ANDROID_ID.
		assertEquals(Settings.Secure.getString(m_app.getContentResolver(), Settings.Secure.ANDROID_ID),
				prefs().getString("device_id", null));
		assertTrue(UserInfo.getSharedInstance().getFirstLaunch());
		assertTrue(shadowOf(m_app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())
						&& i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT) != null));
		// Sent before sign-up; its utm values must reach the install_referrer request checked at
		// the end.
		phone.run("broadcast com.android.vending.INSTALL_REFERRER referrer=utm_source=mail&utm_campaign=spring");

		// Cases with no @, no dot in the domain, and an empty name before @; each must toast
		// locally, so no isknown request is made.
		for (String bad : new String[] { "eve.mail.localhost", "eve@localhost", "@mail.localhost" }) {
			phone.run("type emailLoginTextBox " + bad);
			assertTrue(bad, phone.run("tap emailLoginButton").contains("toast: Please enter a valid email address."));
		}
		assertEquals(0, calls("user/email/isknown"));

		phone.run("type emailLoginTextBox eve@mail.localhost");
		phone.run("tap emailLoginButton");
		assertTrue(phone.top() instanceof LBNewUserLoginPopup);
		// a second tap before the reply starts no second sign-up
		View create = phone.top().findViewById(R.id.confirm_popup_accept_button);
		// Two clicks before the reply arrives; the count below shows the second click starts no
		// sign-up.
		create.performClick();
		create.performClick();
		phone.run("screen");
		assertEquals(1, calls("user/email/newuser"));
		assertTrue(phone.top() instanceof LBLiveGameTutorialScreen);
		assertTrue(UserInfo.getSharedInstance().getUserId() > 0);
		// The stub hands out ids with a gcm- prefix, so this shows push registration finished and
		// was stored.
		assertTrue(prefs().getString("registration_id", "").startsWith("gcm-"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(m_app));
		ApiRequest referrer = call("install_referrer");
		assertEquals("mail", referrer.getParameter("utm_source"));
		assertEquals("spring", referrer.getParameter("utm_campaign"));
	}

	/**
	 * Contact us, then an email known from another phone (device_unknown_for_email) into the password popup (1 to 20
	 * characters, wrong password), the password reset and the log-in.
	 */
	@Test
	public void passwordLoginOnNewPhone() throws Exception {
		String email = "fay@mail.localhost";
		// Exactly 20 characters, the longest allowed; adding "1" below makes 21 and triggers the
		// maximum-length message.
		String password = "12345678901234567890";
		// Creates the account under another device id, so this phone reaches the existing-user
		// password popup instead of sign-up.
		post("user/email/newuser", "email=" + email + "&device_id=fay-old-phone");
		post("stub/password", "email=" + email + "&password=" + password);
		Phone phone = launch();
		assertTrue(phone.run("tap contact_us_text").contains("android.intent.action.CHOOSER"));

		phone.run("type emailLoginTextBox " + email);
		phone.run("tap emailLoginButton");
		assertTrue(phone.top() instanceof LBExistingUserEmailPasswordPopup);
		// Accepting with an empty box shows the minimum-length message.
		phone.run("tap existing_email_user_dialog_accept_button");
		assertEquals(m_app.getString(R.string.existing_email_user_password_min_chars_text),
				text(phone, R.id.existing_email_user_dialog_top_textview));
		phone.run("type existing_email_user_dialog_password_textbox " + password + "1");
		phone.run("tap existing_email_user_dialog_accept_button");
		assertEquals(m_app.getString(R.string.existing_email_user_password_max_chars_text),
				text(phone, R.id.existing_email_user_dialog_top_textview));
		// Neither length error reached the server.
		assertEquals(0, calls("user/email/password"));
		// Same length as the real password but with a different last character, so only the server
		// can reject it.
		phone.run("type existing_email_user_dialog_password_textbox 1234567890123456789X");
		phone.run("tap existing_email_user_dialog_accept_button");
		assertEquals(m_app.getString(R.string.existing_email_user_invalid_password_text),
				text(phone, R.id.existing_email_user_dialog_top_textview));

		// Cancel sends the reset request, whose email parameter is checked next.
		assertTrue(phone.run("tap existing_email_user_dialog_cancel_button").contains("Emailing your login information to " + email));
		assertEquals(email, call("user/email/resetpassword").getParameter("email"));
		phone.run("type existing_email_user_dialog_password_textbox " + password);
		phone.run("tap existing_email_user_dialog_accept_button");
		// The top being neither the popup nor the login screen shows that log-in got past both.
		assertFalse(phone.top() instanceof LBExistingUserEmailPasswordPopup || phone.top() instanceof LBLoginScreen);
		assertEquals(email, new JSONObject(prefs().getString("user_info", "{}")).getString("email"));
	}

	/** Log-out from Settings, then the emails used on this phone (accept with none picked toasts). */
	@Test
	public void logOutAndBackInWithPreviousEmail() throws Exception {
		String email = "gus@mail.localhost";
		Phone phone = loggedIn(email);
		int id = UserInfo.getSharedInstance().getUserId();
		String device = prefs().getString("device_id", null);
		phone.run("tap Settings");
		phone.run("tap Log Out");
		phone.run("tap confirm_popup_accept_button");
		assertTrue(phone.top() instanceof LBLoginScreen);
		// Log-out clears the user id and session but keeps device_id, which the previous-emails
		// list relies on.
		assertEquals(0, prefs().getInt("ll_user_id", 0));
		assertNull(prefs().getString("session_id", null));
		assertEquals(device, prefs().getString("device_id", null));
		assertFalse(GCMRegistrar.isRegisteredOnServer(m_app));

		phone.run("tap login_screen_other_emails_button");
		// Accept with nothing picked only toasts; the popup stays on top.
		assertTrue(phone.run("tap confirm_popup_accept_button").contains("toast: Please select an email address to log in with."));
		assertTrue(phone.top() instanceof LBLoginPreviousEmailsPopup);
		phone.run("tap " + email);
		phone.run("tap confirm_popup_accept_button");
		assertEquals(email, call("user/email/isknown").getParameter("email"));
		assertTrue(phone.top() instanceof LBMainScreen);
		assertEquals(id, UserInfo.getSharedInstance().getUserId());
	}

	/** Facebook log-in; then a launch with a stale session of a Facebook user: user/facebook, the same account. */
	@Test
	public void facebookLoginAndStaleSession() throws Exception {
		Phone phone = launch();
		phone.run("tap facebookLoginButton");
		int id = UserInfo.getSharedInstance().getUserId();
		// Finds the stub's facebook_id for the user the tap logged in.
		JSONArray users = post("stub/state", "").getJSONArray("users");
		long fbId = 0;
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getInt("ll_user_id") == id) {
				fbId = users.getJSONObject(i).getLong("facebook_id");
			}
		}
		assertEquals(100001L, fbId);
		assertTrue(phone.top() instanceof LBLiveGameTutorialScreen);

		// A bad session with the Facebook user still stored; restarting the login screen must log
		// in through user/facebook again, making 2 calls, and keep the same user id.
		prefs().edit().putString("session_id", "stale").commit();
		phone.run("start LBLoginScreen");
		assertEquals(2, calls("user/facebook"));
		assertEquals(id, UserInfo.getSharedInstance().getUserId());
		assertNotEquals("stale", UserInfo.getSharedInstance().getSessionID());
	}

	/**
	 * A launch with a stale session of an email user: initApplication_invalid_email_session, user/device, main
	 * screen.
	 */
	@Test
	public void staleEmailSessionResumesThroughDevice() throws Exception {
		JSONObject data = post("user/email/newuser", "email=hal@mail.localhost&device_id=hal-phone").getJSONObject("data");
		// Stored like an earlier install of this device with the tutorial done, so the resume
		// through user/device lands on the main screen, not the tutorial.
		prefs().edit().putString("device_id", "hal-phone").putInt("ll_user_id", data.getInt("ll_user_id"))
				.putString("session_id", "stale").putBoolean("lab_tutorial_complete", true).commit();
		Phone phone = launch();
		assertEquals(1, calls("user/device"));
		assertTrue(phone.top() instanceof LBMainScreen);
		assertNotEquals("stale", UserInfo.getSharedInstance().getSessionID());
	}

	/** A forced upgrade (accept opens the store, decline closes the app), then an optional one declined. */
	@Test
	public void upgradeForcedAndOptional() throws Exception {
		// The finally block resets the upgrade mode, so a failing assert here does not leave later
		// tests facing an upgrade popup.
		post("stub/set", "upgrade=force");
		try {
			Phone phone = launch();
			assertTrue(phone.top() instanceof LBUpgradePopup);
			assertEquals(m_app.getString(R.string.confirm_exit_label), text(phone, R.id.upgrade_popup_cancel_button));
			// Accept opens the store page and the popup remains; another email attempt shows it
			// again, and the exit-labelled cancel closes the app, leaving no top activity.
			assertTrue(phone.run("tap upgrade_popup_accept_button").contains("market://details?id=com.obdenia.luckybingo"));
			phone.run("type emailLoginTextBox ivy@mail.localhost");
			phone.run("tap emailLoginButton");
			phone.run("tap upgrade_popup_cancel_button");
			assertNull(phone.top());

			post("stub/set", "upgrade=optional");
			phone.run("start LBLoginScreen");
			phone.run("type emailLoginTextBox ivy@mail.localhost");
			phone.run("tap emailLoginButton");
			phone.run("tap Create Account");
			// In optional mode the cancel button reads "later" and lets sign-up go on to the
			// tutorial.
			assertEquals(m_app.getString(R.string.confirm_later_label), text(phone, R.id.upgrade_popup_cancel_button));
			phone.run("tap upgrade_popup_cancel_button");
			assertTrue(phone.top() instanceof LBLiveGameTutorialScreen);
		} finally {
			post("stub/set", "upgrade=none");
		}
	}
}
