/*
 * Typed view of a game_over payload; each getter returns 0 when its key is missing or not numeric.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class GameOverEvent extends PushEvent {
    public GameOverEvent(JSONObject data) {
        super(data);
    }

    public int getMaxBingos() {
        return m_json.optInt("max_bingos");
    }

    public int getBingosLeft() {
        return m_json.optInt("bingos_left");
    }

    public int getBallsLeft() {
        return m_json.optInt("balls_left");
    }

    /**
     * Counted in seconds, unlike the millisecond timing on ball calls.
     */
    public int getSecondsUntilNextGame() {
        return m_json.optInt("seconds_until_next_game");
    }
}
