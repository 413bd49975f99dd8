/*
 * Wraps a reauthorize payload with no extra getters beyond PushEvent's.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class ReauthorizeEvent extends PushEvent {
    public ReauthorizeEvent(JSONObject data) {
        super(data);
    }
}
