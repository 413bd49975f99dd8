/*
 * Typed view of a bingo payload, read from the JSON given to the constructor.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class BingoEvent extends PushEvent {
    public BingoEvent(JSONObject data) {
        super(data);
    }

    public int getMaxBingos() {
        return m_json.optInt("max_bingos");
    }

    public int getBingosLeft() {
        return m_json.optInt("bingos_left");
    }

    public String getUserName() {
        // Empty string when the name is absent.
        return m_json.optString("bingo_ll_user_name");
    }
}
