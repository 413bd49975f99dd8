/*
 * Wraps a changeGameAck payload; only PushEvent's game id and timestamp are exposed.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class NewGameMessageEvent extends PushEvent {
    public NewGameMessageEvent(JSONObject data) {
        super(data);
    }
}
