/*
 * Event carrying optional message and subject text, each empty when its key is absent.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class SocketErrorEvent extends PushEvent {
    public SocketErrorEvent(JSONObject data) {
        super(data);
    }

    public String getMessage() {
        return m_json.optString("message");
    }

    public String getSubject() {
        return m_json.optString("subject");
    }
}
