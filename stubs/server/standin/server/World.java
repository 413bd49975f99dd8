// Stand-in for the game backend's player store: users, sessions, devices, settings and the day clock
// of the stand-in game server. Everything lives in memory; callers lock on the one instance.
package standin.server;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * The server's shared state. Area state (PSB games, live rooms, instant cards) sits in the area classes,
 * but all of it is guarded by this object's monitor.
 */
final class World {

	/** One player. */
	static final class User {
		final int id;
		String email;
		String name;
		String password;
		long fbId;
		int coins;
		int xp;
		int level = 1;
		int autoDaub;
		int labAutoDaub;
		boolean tutorialDone;
		int age;
		String gender = "";
		String country = "";
		final Set<String> sessions = new LinkedHashSet<>();
		final Set<String> devices = new HashSet<>();
		/** Pending user bonuses, each {user_bonus_id, bonus_title, bonus_message, bonus_image_url, coins}. */
		final List<JSONObject> bonuses = new ArrayList<>();
		/** The daily scratch ticket while it is pending, the day it was given, and the extra ticket. */
		JSONObject ticket;
		int ticketDay = Integer.MIN_VALUE;
		JSONObject extraTicket;
		int extraCredits;
		final List<Gift> inbox = new ArrayList<>();
		final Set<Integer> giftedToday = new HashSet<>();
		int giftDay = Integer.MIN_VALUE;
		final Set<Integer> friends = new HashSet<>();
		final Set<String> charms = new HashSet<>();
		final Set<String> nonces = new HashSet<>();
		boolean offerBought;
		final Set<String> invites = new HashSet<>();
		int inviteDay = Integer.MIN_VALUE;
		int instantWon;

		User(int id) {
			this.id = id;
		}
	}

	/** A gift in a recipient's inbox. */
	static final class Gift {
		int id;
		int from;
		String fromName;
		int coins;
		boolean collected;
	}

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, User> byEmail = new HashMap<>();
	final Map<Long, User> byFacebook = new HashMap<>();
	/** device_id to the user who last logged in on it. */
	final Map<String, Integer> byDevice = new HashMap<>();
	final Set<String> installs = new HashSet<>();
	final Map<String, Integer> socketAuth = new HashMap<>();
	final Map<String, String> settings = new TreeMap<>();
	final Random rnd = new Random();
	int dayOffset;
	private int m_nextUser = 1;
	private int m_nextId = 100;
	private long m_lastStamp;

	World(int port) {
		settings.put("ball_ms", "8000");
		settings.put("next_game_ms", "10000");
		settings.put("socket_port", Integer.toString(port + 1));
		settings.put("upgrade", "none");
		settings.put("start_coins", "2500");
		settings.put("asl_incentive_frequency", "-1");
		for (String k : System.getProperties().stringPropertyNames()) {
			if (k.startsWith("standin.")) {
				settings.put(k.substring(8), System.getProperty(k));
			}
		}
	}

	String setting(String name) {
		return settings.get(name);
	}

	int intSetting(String name, int def) {
		try {
			return Integer.parseInt(settings.get(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** A switch is on unless it is missing, empty, "0", "off", "false" or "none". */
	boolean on(String name) {
		String v = settings.get(name);
		return v != null && !v.isEmpty() && !v.equals("0") && !v.equalsIgnoreCase("off")
				&& !v.equalsIgnoreCase("false") && !v.equalsIgnoreCase("none");
	}

	/** Today's day number: the local date plus the days that /stub/psb/nextday added. */
	int today() {
		return (int) LocalDate.now().toEpochDay() + dayOffset;
	}

	long msToNextDay() {
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime midnight = now.toLocalDate().plusDays(1).atStartOfDay();
		ZoneId z = ZoneId.systemDefault();
		return Math.max(1, midnight.atZone(z).toInstant().toEpochMilli() - now.atZone(z).toInstant().toEpochMilli());
	}

	String date(int day) {
		return LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
	}

	/** A fresh id for cards, gifts and bonuses. */
	int nextId() {
		return m_nextId++;
	}

	/** A timestamp that grows with every call, for socket events and live game snapshots. */
	long stamp() {
		m_lastStamp = Math.max(System.currentTimeMillis(), m_lastStamp + 1);
		return m_lastStamp;
	}

	String token() {
		return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE) + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
	}

	/** A new user with the start coins and a random password; name from the email's local part. */
	User newUser(String email) {
		User u = new User(m_nextUser++);
		u.email = email;
		String base = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
		u.name = base;
		for (User o : users.values()) {
			if (o.name.equalsIgnoreCase(base)) {
				u.name = base + u.id;
			}
		}
		u.password = Integer.toString(100000 + rnd.nextInt(900000));
		u.coins = intSetting("start_coins", 2500);
		users.put(u.id, u);
		byEmail.put(email.toLowerCase(), u);
		return u;
	}

	String newSession(User u) {
		String s = token();
		u.sessions.add(s);
		return s;
	}

	/** Marks the device as one the user has logged in on. */
	void knowDevice(User u, String deviceId) {
		if (deviceId != null && !deviceId.isEmpty()) {
			u.devices.add(deviceId);
			byDevice.put(deviceId, u.id);
		}
	}

	/**
	 * The Facebook id for a token: the token itself when it is a number, the number before "-" in a token of the
	 * Facebook stand-in ("<id>-<random>"), else a number made from it.
	 */
	static long facebookId(String token) {
		String id = token.replaceFirst("-.*", "");
		return id.matches("\\d{1,18}") ? Long.parseLong(id) : (token.hashCode() & 0x7fffffffL) + 100000000L;
	}

	static int xpForLevel(int level) {
		return 100 * level;
	}

	/** Adds xp (xp counts within the current level) and returns the coins credited by level-ups. */
	int addXp(User u, int xp) {
		int bonus = 0;
		u.xp += Math.max(0, xp);
		while (u.xp >= xpForLevel(u.level)) {
			u.xp -= xpForLevel(u.level);
			u.level++;
			bonus += 100 * u.level;
		}
		u.coins += bonus;
		return bonus;
	}
}
