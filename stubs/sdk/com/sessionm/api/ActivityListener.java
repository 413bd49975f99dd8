// Stand-in for the SessionM SDK's activity listener.
package com.sessionm.api;

public interface ActivityListener {
	void onPresented(SessionM s);
	void onDismissed(SessionM s);
	void onUnavailable(SessionM s);
	boolean shouldAutopresentActivity(SessionM s);
}
