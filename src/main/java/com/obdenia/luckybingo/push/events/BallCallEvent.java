/*
 * Typed view of a ball_call payload; missing numeric fields read as 0.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class BallCallEvent extends PushEvent {
    public BallCallEvent(JSONObject data) {
        super(data);
    }

    public String getCurrentBall() {
        // Returns null, not an empty string, when current_ball is absent.
        return m_json.optString("current_ball", null);
    }

    public JSONObject getBallsCalled() {
        // Null when balls_called is missing or not an object.
        return m_json.optJSONObject("balls_called");
    }

    public int getBallsLeft() {
        return m_json.optInt("balls_left");
    }

    public int getMaxLiveBallsCalled() {
        return m_json.optInt("max_live_balls_called");
    }

    public long getMillisecondsToNextBallCall() {
        return m_json.optLong("milliseconds_to_next_ball_call");
    }
}
