// Stand-in for the game's backend servers (game, login, user management, user acquisition, transaction,
// push registration and remote log), which cannot be had: one JDK HTTP server on this machine that answers
// every call of ref/backend-protocol.md from its own in-memory state, plus the live games' socket channel.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The stand-in game server. Every method path sits at the root ("/initApplication", "/game/user/cards/buy"),
 * push registration at "/push/register" and the remote log at "/log/write". Each request's query string and
 * body (form-urlencoded, multipart or JSON) are merged into one parameter map; every answer is HTTP 200 with a
 * JSON object. Admin calls live under "/stub/".
 */
public final class GameServer {

	/** One request: its path, its merged parameters and the base URL it came in on. */
	static final class Req {
		final GameServer s;
		final String path;
		final Map<String, String> p;
		final String base;
		/** The caller, once user() or a login call has found it. */
		World.User m_user;

		Req(GameServer s, String path, Map<String, String> p, String base) {
			this.s = s;
			this.path = path;
			this.p = p;
			this.base = base;
		}

		String str(String k) {
			return p.get(k);
		}

		int num(String k, int def) {
			try {
				return (int) Double.parseDouble(p.get(k).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		/** A parameter that holds JSON object text, or null. */
		JSONObject json(String k) {
			try {
				return new JSONObject(p.get(k));
			} catch (Exception e) {
				return null;
			}
		}

		/** The caller from ll_user_id; a wrong session_id (when one is sent) is refused too. */
		World.User user() {
			if (m_user == null) {
				World.User u = s.m_world.users.get(num("ll_user_id", 0));
				if (u == null) {
					throw new Fail("Unknown player. Please log in again.");
				}
				String sid = str("session_id");
				if (sid != null && !sid.isEmpty() && !u.sessions.contains(sid)) {
					throw new Fail("Your session has expired. Please log in again.");
				}
				m_user = u;
			}
			return m_user;
		}
	}

	/** One backend call. */
	interface Handler {
		JSONObject handle(Req q) throws Exception;
	}

	/** A failure answered as {"error":{"error_message":...}}. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String msg) {
			super(msg);
		}
	}

	final World m_world;
	final int m_port;
	final SocketHub m_hub;
	final PsbApi m_psb;
	final LiveApi m_live;
	final InstantApi m_instant;
	final BonusApi m_bonus;
	final GiftApi m_gift;
	final StoreApi m_store;
	private final Map<String, Handler> m_routes = new HashMap<>();
	private final Map<String, byte[]> m_images = new HashMap<>();
	private final HttpServer m_http;
	private final ExecutorService m_pool;

	private GameServer(int port) throws IOException {
		m_port = port;
		m_world = new World(port);
		m_hub = new SocketHub(this);
		m_psb = new PsbApi(this);
		m_live = new LiveApi(this);
		m_instant = new InstantApi(this);
		m_bonus = new BonusApi(this);
		m_gift = new GiftApi(this);
		m_store = new StoreApi(this);
		new LoginApi(this).register(m_routes);
		new LobbyApi(this).register(m_routes);
		m_psb.register(m_routes);
		m_live.register(m_routes);
		m_instant.register(m_routes);
		m_bonus.register(m_routes);
		m_gift.register(m_routes);
		m_store.register(m_routes);
		new MiscApi(this).register(m_routes);
		m_http = HttpServer.create(new InetSocketAddress(port), 0);
		m_pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		m_http.setExecutor(m_pool);
		m_http.createContext("/", this::serve);
	}

	/** Starts the HTTP server on port and the socket channel on the socket_port setting. */
	public static GameServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		GameServer s = new GameServer(port);
		s.m_hub.start(s.m_world.intSetting("socket_port", port + 1));
		s.m_http.start();
		return s;
	}

	public void stop() {
		m_http.stop(0);
		m_live.stop();
		m_hub.stop();
		m_pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("luckybingo.port", 8642);
		start(port);
		System.out.println("stand-in game server on http://localhost:" + port + "/");
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		byte[] out;
		String type = "application/json; charset=utf-8";
		String note;
		try {
			Map<String, String> p = params(ex);
			String host = ex.getRequestHeaders().getFirst("Host");
			Req q = new Req(this, path, p, "http://" + (host != null ? host : "localhost:" + m_port) + "/");
			JSONObject r;
			if (path.startsWith("stub/") && path.endsWith(".png")) {
				out = image(path);
				type = "image/png";
				r = null;
			} else {
				synchronized (m_world) {
					r = path.startsWith("stub/") ? admin(q) : call(q);
				}
				out = r.toString().getBytes(StandardCharsets.UTF_8);
			}
			note = r == null ? "png" : r.has("error") ? "error: " + r.getJSONObject("error").optString("error_message")
					: r.optString("data_type", r.optString("status", "ok"));
			if (q.m_user != null) {
				note += " (user " + q.m_user.id + ")";
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = Replies.error("Server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
			note = "exception " + e;
		}
		System.out.println(path + " -> " + note);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private JSONObject call(Req q) throws Exception {
		Handler h = m_routes.get(q.path);
		if (h == null) {
			return Replies.error("Unknown call: " + q.path);
		}
		try {
			return h.handle(q);
		} catch (Fail f) {
			return Replies.error(f.getMessage());
		}
	}

	/** stub/set (name=value pairs), stub/psb/nextday [days=N], stub/state, stub/password (email, password). */
	private JSONObject admin(Req q) throws Exception {
		switch (q.path) {
		case "stub/set":
			m_world.settings.putAll(q.p);
			return Replies.o("status", "ok", "settings", new JSONObject(m_world.settings));
		case "stub/psb/nextday":
			m_world.dayOffset += Math.max(1, q.num("days", 1));
			m_psb.update();
			return Replies.o("status", "ok", "day", m_world.date(m_world.today()), "psb", m_psb.state());
		case "stub/password":
			World.User u = m_world.byEmail.get(String.valueOf(q.str("email")).toLowerCase());
			if (u == null || q.str("password") == null) {
				return Replies.error("need a known email and a password");
			}
			u.password = q.str("password");
			return Replies.o("status", "ok");
		case "stub/state":
			JSONArray users = new JSONArray();
			for (World.User x : m_world.users.values()) {
				users.put(Replies.o("ll_user_id", x.id, "email", x.email, "ll_user_name", x.name, "coins", x.coins,
						"level", x.level, "xp", x.xp, "facebook_id", x.fbId, "sessions", x.sessions.size(), "nonces", new JSONArray(x.nonces),
						"invites", new JSONArray(x.invites)));
			}
			return Replies.o("status", "ok", "day", m_world.date(m_world.today()), "settings",
					new JSONObject(m_world.settings), "users", users, "psb", m_psb.state(), "live", m_live.state());
		default:
			return Replies.error("Unknown admin call: " + q.path);
		}
	}

	/** A small generated PNG (one colour per name). */
	private synchronized byte[] image(String path) throws IOException {
		byte[] b = m_images.get(path);
		if (b == null) {
			BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x30 + (path.hashCode() & 0x7f), 0x60, 0xc0));
			g.fillRect(0, 0, 320, 180);
			g.setColor(Color.YELLOW);
			g.fillOval(110, 40, 100, 100);
			g.setColor(Color.WHITE);
			g.drawString(path.substring(5, path.length() - 4), 12, 168);
			g.dispose();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(img, "png", os);
			b = os.toByteArray();
			m_images.put(path, b);
		}
		return b;
	}

	/** Query string and body merged; JSON nested values as their JSON text. */
	private static Map<String, String> params(HttpExchange ex) throws Exception {
		Map<String, String> p = new LinkedHashMap<>();
		form(ex.getRequestURI().getRawQuery(), p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.UTF_8);
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		if (ct.contains("multipart/form-data") && ct.contains("boundary=")) {
			multipart(text, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim(), p);
		} else if (ct.contains("json") || text.trim().startsWith("{")) {
			JSONObject j = new JSONObject(text.trim());
			for (Iterator<String> it = j.keys(); it.hasNext();) {
				String k = it.next();
				p.put(k, String.valueOf(j.get(k)));
			}
		} else {
			form(text, p);
		}
		return p;
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (pair.isEmpty()) {
				continue;
			}
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void multipart(String text, String boundary, Map<String, String> p) {
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			p.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
		}
	}
}
