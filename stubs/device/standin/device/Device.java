// Stand-in for the phone that runs the app: starts the stand-in game server, then the device session
// (Robolectric) with the manifest's launcher activity, commands from a file or standard input.
package standin.device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.server.GameServer;

/**
 * The start of the program: {@code java standin.device.Device [commands.txt [-]]} from the project root (see
 * stubs/start). The server listens on the system property {@code luckybingo.port} (default 8642), and the app
 * reaches it through {@code luckybingo.server}. With a command file the session ends after it, or reads standard
 * input next when "-" follows.
 */
public final class Device {

	private static volatile boolean s_ended;

	private Device() {
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("luckybingo.port", 8642);
		GameServer server = GameServer.start(port);
		System.setProperty("luckybingo.server", "http://localhost:" + port + "/");
		if (args.length > 0) {
			System.setProperty("standin.commands", args[0]);
			System.setProperty("standin.stdin", String.valueOf(args.length > 1 && args[1].equals("-")));
		}
		// the app may end the process itself (System.exit when it quits)
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!s_ended) {
				System.out.println("== the app ended");
			}
			server.stop();
		}));
		Result r = new JUnitCore().run(Session.class);
		for (Failure f : r.getFailures()) {
			System.out.println("!! the session failed: " + f.getTrace());
		}
		s_ended = true;
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
