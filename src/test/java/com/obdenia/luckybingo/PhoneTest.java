package com.obdenia.luckybingo;

import java.net.ServerSocket;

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
}
