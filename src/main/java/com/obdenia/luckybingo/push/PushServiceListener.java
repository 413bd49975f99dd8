/*
 * Callback for anything that wants the PushEvents a PushService broadcasts.
 */
package com.obdenia.luckybingo.push;

import com.obdenia.luckybingo.push.events.PushEvent;

public interface PushServiceListener {
	public void onPushEvent(PushEvent event);
}
