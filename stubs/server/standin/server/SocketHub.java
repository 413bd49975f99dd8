// Stand-in for the game backend's socket.io push server of live games. It speaks the protocol fixed between
// the app's io.socket stand-in and this server: plain TCP, one JSON object per line each way,
// {"event":"<name>","args":[<json object>,...]}.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static standin.server.Replies.o;

/**
 * The socket channel. Clients send auth {socket_auth_id, ...} (answered by authAck, or reauthorize for an
 * unknown id), changeGame {new_game_id} (changeGameAck, and game_over_reminder when that game is over) and
 * sendChatMessage {message} (chatMessage to every socket of the game, the sender's too). The live rooms send ball_call,
 * bingo, num_users_update and game_over to every socket that joined the game.
 */
final class SocketHub {

	private final class Conn {
		final Socket sock;
		final Writer out;
		int user;
		int game;

		Conn(Socket sock) throws IOException {
			this.sock = sock;
			out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
		}
	}

	private final GameServer m_s;
	private final List<Conn> m_conns = new CopyOnWriteArrayList<>();
	/** Writes lines in order, off the callers' threads (which may hold the world lock). */
	private final ExecutorService m_out = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "standin-socket-out");
		t.setDaemon(true);
		return t;
	});
	private ServerSocket m_server;

	SocketHub(GameServer s) {
		m_s = s;
	}

	void start(int port) throws IOException {
		m_server = new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new java.net.InetSocketAddress(port));
		Thread t = new Thread(() -> {
			while (!m_server.isClosed()) {
				try {
					Conn c = new Conn(m_server.accept());
					m_conns.add(c);
					Thread r = new Thread(() -> read(c), "standin-socket-in");
					r.setDaemon(true);
					r.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "standin-socket-accept");
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return m_server.getLocalPort();
	}

	void stop() {
		try {
			m_server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Conn c : m_conns) {
			close(c);
		}
		m_out.shutdownNow();
	}

	/** Sends the event to every socket that joined gameId, except those of exceptUser (0 = none). */
	void broadcast(int gameId, String event, JSONObject args, int exceptUser) {
		for (Conn c : m_conns) {
			if (c.game == gameId && c.user != 0 && c.user != exceptUser) {
				send(c, event, args);
			}
		}
	}

	private void send(Conn c, String event, JSONObject args) {
		String line = o("event", event, "args", new JSONArray().put(args)).toString();
		m_out.execute(() -> {
			try {
				c.out.write(line + "\n");
				c.out.flush();
			} catch (IOException e) {
				close(c);
			}
		});
	}

	private void read(Conn c) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.sock.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					JSONObject msg = new JSONObject(line);
					JSONArray args = msg.optJSONArray("args");
					JSONObject a = args != null && args.optJSONObject(0) != null ? args.optJSONObject(0) : new JSONObject();
					synchronized (m_s.m_world) {
						handle(c, msg.optString("event"), a);
					}
				}
			}
		} catch (Exception e) {
			// disconnected or a bad line: the socket is dropped
		}
		close(c);
	}

	private void handle(Conn c, String event, JSONObject a) throws Exception {
		World w = m_s.m_world;
		System.out.println("socket " + event + " " + a);
		if (event.equals("auth")) {
			Integer user = w.socketAuth.get(a.optString("socket_auth_id"));
			if (user == null) {
				send(c, "reauthorize", o("game_id", c.game, "timestamp", w.stamp()));
				return;
			}
			c.user = user;
			send(c, "authAck", o("ll_user_id", user, "timestamp", w.stamp()));
			if (a.has("game_id")) {
				changeGame(c, a.optInt("game_id"));
			}
		} else if (c.user == 0) {
			send(c, "reauthorize", o("game_id", c.game, "timestamp", w.stamp()));
		} else if (event.equals("changeGame")) {
			changeGame(c, a.optInt("new_game_id"));
		} else if (event.equals("sendChatMessage")) {
			broadcast(c.game, "chatMessage", o("game_id", c.game, "timestamp", w.stamp(),
					"subject", w.users.get(c.user).name + ":", "message", a.optString("message")), 0);
		}
	}

	private void changeGame(Conn c, int gameId) {
		c.game = gameId;
		send(c, "changeGameAck", o("game_id", gameId, "timestamp", m_s.m_world.stamp()));
		JSONObject reminder = m_s.m_live.subscribed(c.user, gameId);
		if (reminder != null) {
			send(c, "game_over_reminder", reminder);
		}
	}

	private void close(Conn c) {
		if (!m_conns.remove(c)) {
			return;
		}
		try {
			c.sock.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (m_s.m_world) {
			for (Conn o : m_conns) {
				if (o.user == c.user) {
					return;
				}
			}
			if (c.user != 0) {
				m_s.m_live.leave(c.user);
			}
		}
	}
}
