/*
 * Keeps a Socket.IO push connection to the game server and turns its events into typed PushEvents
 * for listeners. connect runs GetSocketTask against the socket/auth API. On success, connectSocket
 * opens the socket, and onConnect posts emitAuthToken to m_handler to send the auth event.
 * LLPushServiceIOCallback.on maps named events to event classes and broadcasts them, while
 * connection outcomes go out as ConnectionEvents. Alongside this, a handler-driven health check
 * starts 10 s after connect and repeats every 2.5 s while the socket reports connected.
 */
package com.obdenia.luckybingo.push;

import android.content.Context;
import android.os.Handler;

import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.push.events.BallCallEvent;
import com.obdenia.luckybingo.push.events.BingoEvent;
import com.obdenia.luckybingo.push.events.ChatMessageEvent;
import com.obdenia.luckybingo.push.events.ConnectionEvent;
import com.obdenia.luckybingo.push.events.GameOverEvent;
import com.obdenia.luckybingo.push.events.GameOverReminderEvent;
import com.obdenia.luckybingo.push.events.NewGameMessageEvent;
import com.obdenia.luckybingo.push.events.NumUsersUpdateEvent;
import com.obdenia.luckybingo.push.events.ReauthorizeEvent;
import com.obdenia.luckybingo.push.events.SocketErrorEvent;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.LLLog;
import com.obdenia.util.UserInfo;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LLPushService extends PushService {
    private static final String TAG = "LLPushService";
	
	//How long before initially making sure the connection is healthy
	private static final long INITIAL_HEALTH_CHECK_AFTER_CONNECTION_MS = 10 * 1000;
	//How long after checking that connection is healthy before rechecking
	protected static final long RECHECK_HEALTHY_CONNECTION_AFTER_MS = 5 * 500;

	//Joined channels
	private final Set<String> m_subscribedChannels = new HashSet<String>();
	
	//Socket.IO object
	private SocketIO m_socket;
	private String m_authId;

	//The task to ask the LuckyBingo server for the Socket.IO server
	private GetSocketTask m_getSocketTask;
	
	private Handler m_handler;

	/**
	 * Parses the channel as a game id and emits changeGame, so "42" sends {"new_game_id":42}. A
	 * non-integer name is logged and returns false without being recorded. With no socket, emit
	 * sends nothing, yet the name is still recorded and true is returned.
	 */
	@Override
	public boolean subscribe(String channelName) {
        boolean didSubscribe = false;
		try {
			JSONObject json = new JSONObject()
            .put("new_game_id", Integer.parseInt(channelName));
			emit("changeGame", json);
            m_subscribedChannels.add(channelName);
            didSubscribe = true;
		} catch (NumberFormatException e) {
            LLLog.e(TAG, e);
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
        return didSubscribe;
	}

	/**
	 * Only edits the local set; nothing is sent to the server. A name that is not in the set is
	 * logged and otherwise ignored.
	 */
	@Override
    public void unSubscribe(String channelName) {
		if (m_subscribedChannels.contains(channelName)) {
            m_subscribedChannels.remove(channelName);
		} else {
            LLLog.e(TAG, "Un-subscribing from channel " + channelName + " when not subscribed");
		}
	}
	
	@Override
    public void unSubscribeAllChannels() {
        //Iterate over a copy, since unSubscribe removes from the set
        for(String channelName : new HashSet<String>(m_subscribedChannels)) {
            unSubscribe(channelName);
        }
    }
	
	/**
	 * super.connect must run first because it sets m_context, which GetSocketTask's constructor
	 * reads. cancel() is called on any earlier lookup before it is replaced. The first health
	 * check is queued 10 s out whatever the lookup's outcome.
	 */
	@Override
	public void connect(Context context) {
        super.connect(context);
		m_handler = new Handler();
		
		if (null != m_getSocketTask) {
			m_getSocketTask.cancel();
		}
		m_getSocketTask = new GetSocketTask();
		m_getSocketTask.execute();
		doHealthCheckAfter(INITIAL_HEALTH_CHECK_AFTER_CONNECTION_MS);
	}

	/**
	 * Nulling m_socket turns later emit calls into no-ops and makes a health check or
	 * emitAuthToken see no socket.
	 */
	@Override
	public void disconnect() {
		if (null != m_getSocketTask) {
			m_getSocketTask.cancel();
			m_getSocketTask = null;
		}
		if (m_socket != null) {
			m_socket.disconnect();
			m_socket = null;
		}
		stopHealthCheck();
	}

	/**
	 * Emits an event on Socket.IO for the game server
	 * @param event_name The name of the Socket.IO event to emit
	 * @param data The JSON data.
	 */
	@Override
	public void emit(String event_name, JSONObject data) {
		// With no socket the event is dropped silently. A failure while pretty-printing for the
		// log skips only the log line, and the emit still happens.
		if (m_socket != null) {
			try {
				LLLog.d(TAG, "emitting " + event_name + ": " + data.toString(4));
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
			m_socket.emit(event_name, data);
		}
	}
	
	/**
	 * Creates the Socket.IO connection to the servers with the given auth ID
	 * @param authId The auth ID given by the LuckyBingo server
	 * @param server_ip The IP of the Socket.IO server
	 * @param server_port The port of the Socket.IO server
	 */
	private void connectSocket(String authId, String server_ip, String server_port) {
		if (null != m_socket) {
			m_socket.disconnect();
		}
		
		m_socket = new SocketIO();
		m_authId = authId;
		
		IOCallback ioCallback = new LLPushServiceIOCallback();
		ioCallback.setSocket(m_socket);
		
		try {
			String fullAddress = String.format("http://%s:%s", server_ip, server_port);
			m_socket.connect(fullAddress, ioCallback);
		} catch (MalformedURLException e) {
			// m_socket keeps the new unconnected object, so the next health check finds it not
			// connected.
			broadcast(new ConnectionEvent(ConnectionEvent.Type.CONNECTION_FAILED));
			LLLog.e(TAG, e);
		}
	}
	
	/**
	 * Sends the 'auth' event to the Game Server with the user's auth info
	 */
	private void emitAuthToken() {
		// Runs on m_handler's thread after onConnect. A user id of 0 skips the emit.
		// CONNECTION_SUCCEEDED is broadcast as soon as auth is emitted, not on authAck, which on
		// ignores. Any path without an emit, including a JSONException or a null socket,
		// broadcasts CONNECTION_FAILED and calls disconnect.
		boolean emitAttempted = false;
		
		int userId = UserInfo.getSharedInstance().getUserId();
		String deviceAccessToken = Consts.getChatAccessKey();
		
		if (0 != userId) {
			try {
				JSONObject data = new JSONObject();
				data.put("ll_user_id", userId)
					.put("access_key", deviceAccessToken)
					.put("platform", Consts.getPlatform())
					.put("api_version", Consts.getBingoAPIVersion())
					.put("socket_auth_id", m_authId)
					.put("connection_type", "all");
				
				if (m_socket != null) {
					m_socket.emit("auth", data);
					broadcast(new ConnectionEvent(ConnectionEvent.Type.CONNECTION_SUCCEEDED));
					emitAttempted = true;
				}
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}
		
		if (!emitAttempted) {
			broadcast(new ConnectionEvent(ConnectionEvent.Type.CONNECTION_FAILED));
			disconnect();
		}
	}
	
	/**
	 * Removing itself first leaves at most one queued copy. A missing or disconnected socket only
	 * broadcasts a SocketErrorEvent with null data and ends the cycle, since nothing reschedules
	 * it; no reconnect is made here. A healthy socket is rechecked after 5 * 500 = 2500 ms.
	 */
	private final Runnable m_checkHealth = new Runnable() {

		@Override
		public void run() {
			m_handler.removeCallbacks(m_checkHealth);
			if (null == m_socket || !m_socket.isConnected()) {
                LLLog.d(TAG, "socketio health check, socket is bad, reconnecting");
				broadcast(new SocketErrorEvent(null));
			} else {
                LLLog.d(TAG, "socketio health check, socket is ok");
                doHealthCheckAfter(RECHECK_HEALTHY_CONNECTION_AFTER_MS);
			}
		}
		
	};
	
	private void stopHealthCheck() {
		m_handler.removeCallbacks(m_checkHealth);
	}
	
	/**
	 * Replacing any queued check keeps a single pending one, so repeated connect calls do not
	 * stack checks.
	 */
	private void doHealthCheckAfter(long ms) {
		//Remove any previous callbacks
		m_handler.removeCallbacks(m_checkHealth);
		m_handler.postDelayed(m_checkHealth, ms);
	}
	
	/**
	 * Task to get the Socket.IO server to connect to from the LBServer
	 */
	private class GetSocketTask extends LBApiTask {

		public GetSocketTask() {
			super(LLPushService.this.m_context, "socket/auth");
			m_toastMessageAutomatically = false;
		}

		/**
		 * Needs data.socket_auth_id, data.socket_server_ip and data.socket_server_port; a numeric
		 * port such as 3000 reads as "3000". If data or any of those keys is missing, no socket is
		 * opened and CONNECTION_FAILED is broadcast.
		 */
		@Override
		protected void processSuccessOnMainThread(JSONObject jsonObj) {
			super.processSuccessOnMainThread(jsonObj);
			
			boolean attemptedConnection = false;
			JSONObject dataObj = jsonObj.optJSONObject("data");
			if (null != dataObj) {
				String authId = dataObj.optString("socket_auth_id", null);
				String serverIp = dataObj.optString("socket_server_ip", null);
				String server_port = dataObj.optString("socket_server_port", null);
				
				if (authId != null && serverIp != null && server_port != null) {
					connectSocket(authId, serverIp, server_port);
					attemptedConnection = true;
				}
			}
			
			if (!attemptedConnection) {
				broadcast(new ConnectionEvent(ConnectionEvent.Type.CONNECTION_FAILED));
			}
		}
	}
	
	/**
	 * The Socket.IO listener
	 */
	private class LLPushServiceIOCallback implements IOCallback {
		@Override
		public void setSocket(SocketIO socket) {
		}

		/**
		 * Reads the outer field, so it returns whichever socket connectSocket created last;
		 * setSocket above does nothing.
		 */
		@Override
		public SocketIO getSocket() {
            return m_socket;
		}

		/**
		 * m_socket is left in place; the health check notices the drop through isConnected.
		 */
		@Override
		public void onDisconnect() {
            LLLog.d(TAG, "socketio ioCallback onDisconnect");
			broadcast(new ConnectionEvent(ConnectionEvent.Type.DISCONNECTED));
		}
	
		/**
		 * Posting moves emitAuthToken, and any disconnect it triggers, onto the thread that called
		 * connect instead of the thread delivering this callback.
		 */
		@Override
		public void onConnect() {
            LLLog.d(TAG, "socketio ioCallback onConnect");
            m_handler.post(new Runnable() {
				@Override
				public void run() {
					emitAuthToken();
				}
			});
		}
	
		@Override
		public void onMessage(String data, IOAcknowledge ack) {
            LLLog.d(TAG, "socketio ioCallback onMessage, string: " + data);
		}
	
		@Override
		public void onMessage(JSONObject json, IOAcknowledge ack) {
			try {
                LLLog.d(TAG, "socketio ioCallback onMessage, json: " + json.toString(4));
			} catch (JSONException e) {
                LLLog.d(TAG, "socketio ioCallback onMessage", e);
			}
		}
	
		/**
		 * Only the first argument is parsed, through its toString, as a JSON object. With no
		 * arguments or unparsable text, data stays null and the events are still built with it.
		 * authAck, error and any unlisted name broadcast nothing; NEW_GAME matches
		 * "changeGameAck".
		 */
		@Override
		public void on(String eventName, IOAcknowledge ack, Object... args) {
            JSONObject data = null;
            if (args.length > 0) {
                try {
                    data = new JSONObject(args[0].toString());
                } catch (JSONException e) {
                    LLLog.e(TAG, e);
                }
            }
            LLLog.d(TAG, "socketio ioCallback onEvent: event:" + eventName + " data: " + (args.length > 0 ? args[0].toString() : "{}"));
			if(Event.AUTH_ACK.equals(eventName)) {
				//Do nothing
			} else if (Event.BALL_CALL.equals(eventName)) {
			    broadcast(new BallCallEvent(data));
            } else if (Event.MESSAGE.equals(eventName)) {
                broadcast(new ChatMessageEvent(data));
			} else if (Event.NEW_GAME.equals(eventName)) {
				broadcast(new NewGameMessageEvent(data));
			} else if (Event.GAME_OVER.equals(eventName)) {
				broadcast(new GameOverEvent(data));
			} else if (Event.GAME_OVER_REMINDER.equals(eventName)) {
				broadcast(new GameOverReminderEvent(data));
			} else if (Event.BINGO.equals(eventName)) {
                broadcast(new BingoEvent(data));
			} else if (Event.NUM_USERS_UPDATE.equals(eventName)) {
                broadcast(new NumUsersUpdateEvent(data));
			} else if (Event.REAUTHORIZE.equals(eventName)) {
				broadcast(new ReauthorizeEvent(data));
			} else if (Event.ERROR.equals(eventName)) {
				//Do nothing
			}
		}
	
		/**
		 * Broadcasts a ConnectionEvent of type ERROR carrying the exception.
		 */
		@Override
		public void onError(SocketIOException socketIOException) {
            LLLog.d(TAG, "ioCallback onError");
			LLLog.e(TAG, socketIOException);
            broadcast(new ConnectionEvent(socketIOException));
		}
	}
}
