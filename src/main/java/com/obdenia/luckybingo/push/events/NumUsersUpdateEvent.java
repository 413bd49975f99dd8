/*
 * Typed view of a num_users_update payload: bingo counts plus the player count, each 0 when
 * absent.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class NumUsersUpdateEvent extends PushEvent {
    public NumUsersUpdateEvent(JSONObject data) {
        super(data);
    }

    public int getMaxBingos() {
        return m_json.optInt("max_bingos");
    }

    public int getBingosLeft() {
        return m_json.optInt("bingos_left");
    }

    public int getPlayerCount() {
        return m_json.optInt("player_count");
    }
}
