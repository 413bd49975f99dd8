// Stand-in for the SessionM SDK's extended activity listener.
package com.sessionm.api.ext;

public interface ActivityListener extends com.sessionm.api.ActivityListener {
	void onUserTapped(SessionM s);
}
