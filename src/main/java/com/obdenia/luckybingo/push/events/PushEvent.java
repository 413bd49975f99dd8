/*
 * Base for push events: holds the payload JSON, which may be null, and reads the fields every
 * event shares.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public abstract class PushEvent {
    protected JSONObject m_json;

    public PushEvent(JSONObject data) {
        m_json = data;
    }

    public int getGameId() {
        int gameId = 0;
        // A null payload, as in ConnectionEvent, gives 0 here.
        if (m_json != null) {
            gameId = m_json.optInt("game_id");
        }
        return gameId;
    }

    public long getTimestamp() {
        long timeStamp = 0;
        if (m_json != null) {
            timeStamp = m_json.optLong("timestamp");
        }
        return timeStamp;
    }

}
