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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.Phone;
import standin.server.GameServer;

/**
 * Base of the jobs' tests: one stand-in game server per test class (a free port, and the next one for the
 * live-game socket), and the phone that runs the app from its launcher. The phone prints nothing to standard
 * output; {@link Phone#run} answers what it would print.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

	private static GameServer s_server;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		do {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
		} while (port > 65000);
		s_server = GameServer.start(port);
		System.setProperty("luckybingo.server", "http://localhost:" + port + "/");
		Phone.s_echo = false;
	}

	@AfterClass
	public static void stopServer() {
		s_server.stop();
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
