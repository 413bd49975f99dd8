/*
 * Wraps a game_over_reminder payload, adding no getters beyond PushEvent's.
 */
package com.obdenia.luckybingo.push.events;

import org.json.JSONObject;

public class GameOverReminderEvent extends PushEvent {
    public GameOverReminderEvent(JSONObject data) {
        super(data);
    }
}
