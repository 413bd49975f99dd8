package com.obdenia.luckybingo.push;

import android.content.Context;
import android.os.Handler;

import com.obdenia.luckybingo.push.events.PushEvent;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public abstract class PushService {
    public class Event {
        //Incoming events
        public static final String AUTH_ACK = "authAck";
        public static final String BALL_CALL = "ball_call";
        public static final String MESSAGE = "chatMessage";
        public static final String NEW_GAME = "changeGameAck";
        public static final String GAME_OVER = "game_over";
        public static final String GAME_OVER_REMINDER = "game_over_reminder";
        public static final String BINGO = "bingo";
        public static final String NUM_USERS_UPDATE = "num_users_update";
        public static final String REAUTHORIZE = "reauthorize";
        public static final String ERROR = "error";
    }

	private final Set<PushServiceListener> m_listeners = new HashSet<PushServiceListener>();
    private Handler m_handler;
    protected Context m_context;
	
	/**
	 * Subscribe to a channel, such as the gameId.
	 * @param channel The channel to subscribe to
     * @return true if channel was able to be subscribed to
	 */
	public abstract boolean subscribe(String channel);

    /**
     * Unsubscribe from a channel
     * @param channel The channel to unsubscribe from
     */
	public abstract void unSubscribe(String channel);

    /**
     * Unsubscribe from all channels
     */
	public abstract void unSubscribeAllChannels();

	/**
	 * Begins the connection with the push service.
 	 */
	public void connect(Context context) {
        m_context = context;
		m_handler = new Handler();
	}

    /**
	 * Disconnects and cleans up with the push service.
	 */
	public abstract void disconnect();
	
	/**
	 * Broadcasts a push event.
	 * @param event The event to send out to listeners
	 */
	public void broadcast(final PushEvent event) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
                for(PushServiceListener listener : m_listeners) {
                    listener.onPushEvent(event);
                }
			}
		});
	}
	
	/**
	 * Emits an event on Socket.IO
	 * @param event_name The name of the Socket.IO event to emit
	 * @param data The JSON data.
	 */
	public abstract void emit(String event_name, JSONObject data);
	
	/**
	 * Adds a listener to listen for updates
	 * @param listener The listener to add
	 */
	public void addListener(PushServiceListener listener) {
		m_listeners.add(listener);
	}
	
	/**
	 * Removes a listener
	 * @param listener The listener to remove
	 */
	public void removeListener(PushServiceListener listener) {
		m_listeners.remove(listener);
	}
	
	/**
	 * Removes all listeners
	 */
	public void removeAllListeners() {
		m_listeners.clear();
	}
}
