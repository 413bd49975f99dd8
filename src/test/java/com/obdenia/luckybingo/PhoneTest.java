package com.obdenia.luckybingo;

import android.preference.PreferenceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Phone;
import standin.server.GameServer;

/**
 * Base of the app's flow tests: one stand-in game server per test class (a free port, and the next one for the
 * live-game socket), and the phone that runs the app from its launcher. The phone prints nothing to standard
 * output; {@link Phone#run} answers what it would print.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

	private static GameServer s_server;

	@BeforeClass
	public static void startServer() throws Exception {
		int port = 0;
		while (port == 0) {
			// a free port whose next one (the live-game socket) is free too
			try (ServerSocket s = new ServerSocket(0); ServerSocket next = new ServerSocket(s.getLocalPort() + 1)) {
				port = s.getLocalPort();
			} catch (Exception taken) {
				// try another
			}
		}
		s_server = GameServer.start(port);
		System.setProperty("luckybingo.server", "http://localhost:" + port + "/");
		Phone.s_echo = false;
	}

	@AfterClass
	public static void stopServer() {
		s_server.stop();
	}

	/**
	 * Each test is a new start of the app, but Robolectric keeps the classes (and their static state) between
	 * tests: forget what a killed process would forget (open-screen counters, shared singletons, the Facebook
	 * session in memory).
	 */
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(com.obdenia.util.LuckyActivity.class, "m_numActivities", 0);
		ReflectionHelpers.setStaticField(com.obdenia.util.LuckyFragment.class, "m_numActivities", 0);
		ReflectionHelpers.setStaticField(com.obdenia.account.FacebookHelper.class, "m_facebook", null);
		ReflectionHelpers.setStaticField(com.obdenia.account.FacebookHelper.class, "m_asyncRunner", null);
		ReflectionHelpers.setStaticField(com.obdenia.util.KontagentHelper.class, "sessionStarted", false);
		ReflectionHelpers.setStaticField(LBMainScreen.class, "m_activityCurrentlyDisplayed", false);
		ReflectionHelpers.setStaticField(LBMainScreen.class, "m_returnedFromTutorial", false);
		com.obdenia.account.FacebookHelper.releaseSharedFriendsGetProfilePics();
		com.obdenia.util.UserInfo.releaseSharedInstance();
		com.obdenia.util.Dashboard.releaseSharedInstance();
		com.obdenia.util.MusicPlayer.releaseSharedInstance();
		com.obdenia.luckybingo.gift.GiftInfo.releaseSharedInstance();
	}

	/** Opens the app from its launcher. */
	protected Phone launch() throws Exception {
		return Phone.launch();
	}

	/**
	 * A player that signed up on this phone earlier and finished the tutorial: the account is made on the server,
	 * the app keeps its session; the app opens at the main screen through the stored session (initApplication).
	 */
	protected Phone loggedIn(String email) throws Exception {
		String device = "test-device-" + email;
		JSONObject reply = post("user/email/newuser", "email=" + URLEncoder.encode(email, "UTF-8") + "&device_id=" + device);
		JSONObject data = reply.getJSONObject("data");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("device_id", device).putInt("ll_user_id", data.getInt("ll_user_id"))
				.putString("session_id", data.getString("session_id")).putString("email", email)
				.putBoolean("lab_tutorial_complete", true).commit();
		return launch();
	}

	/** Posts a form to the stand-in server; answers its JSON reply. */
	protected static JSONObject post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("luckybingo.server") + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Opens the app, signs a new player up with email and leaves the first-run tutorial: the main screen. */
	protected Phone signUp(String email) throws Exception {
		Phone phone = launch();
		phone.run("type emailLoginTextBox " + email);
		phone.run("tap emailLoginButton");
		phone.run("tap Create Account");
		phone.run("tap Quit");
		phone.run("tap Quit");
		return phone;
	}
}
