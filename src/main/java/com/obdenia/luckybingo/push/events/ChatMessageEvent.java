/*
 * Typed view of a chatMessage payload; absent text fields read as empty strings.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class ChatMessageEvent extends PushEvent {
    public ChatMessageEvent(JSONObject data) {
        super(data);
    }

    public String getMessage() {
        return m_json.optString("message");
    }

    public String getSubject() {
        return m_json.optString("subject");
    }
}
