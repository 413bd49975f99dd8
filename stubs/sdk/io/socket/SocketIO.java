// Stand-in for socket.io-java-client's SocketIO. It talks to the stand-in game server over a
// plain TCP socket, one JSON object per line each way: {"event":"<name>","args":[<json>,...]}.
package io.socket;

import com.obdenia.util.LLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SocketIO {
	private static final String TAG = "SocketIO";

	private Socket m_socket;
	private Writer m_out;
	private volatile boolean m_connected;
	private volatile boolean m_closed;
	/** Writes lines in order, off the caller's thread. */
	private final ExecutorService m_writer = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "SocketIO-emit");
		t.setDaemon(true);
		return t;
	});

	public SocketIO() {
	}

	/** Parses http://host:port, then connects and reads events on a new thread. */
	public void connect(String url, final IOCallback cb) throws MalformedURLException {
		URL u = new URL(url);
		// Only http URLs are taken here, unlike socket.io-java-client, which also connects over
		// https.
		if (!"http".equals(u.getProtocol()) || u.getHost().isEmpty()) {
			throw new MalformedURLException("not an http://host:port url: " + url);
		}
		final String host = u.getHost();
		final int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
		Thread reader = new Thread(() -> run(host, port, cb), "SocketIO-read");
		reader.setDaemon(true);
		reader.start();
	}

	private void run(String host, int port, IOCallback cb) {
		try {
			Socket socket = new Socket(host, port);
			synchronized (this) {
				if (m_closed) {
					socket.close();
					return;
				}
				m_socket = socket;
				m_out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			}
			cb.setSocket(this);
			m_connected = true;
			cb.onConnect();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					dispatch(line, cb);
				}
			}
			m_connected = false;
			cb.onDisconnect();
		}
		catch (IOException e) {
			m_connected = false;
			if (m_closed) {
				cb.onDisconnect();
			}
			else {
				cb.onError(new SocketIOException(e.getMessage(), e));
			}
		}
	}

	/** One line from the server: an event goes to on(name, null, args...), anything else to onMessage. */
	private void dispatch(String line, IOCallback cb) {
		try {
			JSONObject json = new JSONObject(line);
			if (!json.has("event")) {
				cb.onMessage(json, null);
				return;
			}
			JSONArray arr = json.optJSONArray("args");
			Object[] args = new Object[arr == null ? 0 : arr.length()];
			for (int i = 0; i < args.length; i++) {
				args[i] = arr.get(i);
			}
			// Every event gets a null ack here; socket.io-java-client passes one when the server
			// asks for an acknowledgement.
			cb.on(json.getString("event"), null, args);
		}
		catch (JSONException e) {
			LLLog.e(TAG, "bad line: " + line, e);
		}
		catch (RuntimeException e) {
			LLLog.e(TAG, "callback failed on: " + line, e);
		}
	}

	/** Sends {"event":event,"args":[...]} as one line. */
	public void emit(String event, Object... args) {
		final String line;
		try {
			JSONArray arr = new JSONArray();
			for (Object a : args) {
				arr.put(a == null ? JSONObject.NULL : a);
			}
			line = new JSONObject().put("event", event).put("args", arr).toString();
		}
		catch (JSONException e) {
			LLLog.e(TAG, "emit " + event, e);
			return;
		}
		try {
			m_writer.execute(() -> write(event, line));
		}
		catch (RejectedExecutionException e) {
			LLLog.w(TAG, "emit " + event + ": disconnected");
		}
	}

	private synchronized void write(String event, String line) {
		// A line emitted before the socket opens is logged and dropped here; socket.io-java-client
		// buffers it until the connection is up.
		if (m_out == null || m_closed) {
			LLLog.w(TAG, "emit " + event + ": not connected");
			return;
		}
		try {
			m_out.write(line + "\n");
			m_out.flush();
		}
		catch (IOException e) {
			LLLog.e(TAG, "emit " + event, e);
		}
	}

	public void disconnect() {
		synchronized (this) {
			m_closed = true;
			m_connected = false;
			if (m_socket != null) {
				try {
					m_socket.close();
				}
				catch (IOException e) {
					LLLog.e(TAG, "disconnect", e);
				}
			}
		}
		m_writer.shutdown();
	}

	public boolean isConnected() {
		return m_connected;
	}
}
