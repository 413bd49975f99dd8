// Stand-in for a person using a phone: one Robolectric session that runs the app's launcher activity and
// takes commands (tap, type, back, wait, push, alarms, ...), printing what the screen shows after each.
package standin.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The device session, started by {@link Device#main}: a JUnit class so that Robolectric hosts it. Its one test
 * is the command loop; the command file (system property {@code standin.commands}) comes first, then standard
 * input when there is no file or {@code standin.stdin} is set.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {

	@Test
	public void run() throws Exception {
		Phone phone = Phone.launch();
		String file = System.getProperty("standin.commands");
		if (file != null) {
			try (BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
				if (!loop(phone, in)) {
					return;
				}
			}
		}
		if (file == null || Boolean.getBoolean("standin.stdin")) {
			loop(phone, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		}
	}

	/** Runs the commands of in; false after quit. */
	private static boolean loop(Phone phone, BufferedReader in) throws Exception {
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.equals("quit")) {
				Phone.out("> quit");
				return false;
			}
			phone.run(line);
		}
		return true;
	}
}
