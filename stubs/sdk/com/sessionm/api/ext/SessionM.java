// Stand-in for the SessionM SDK's extended SessionM: holds the one shared instance.
package com.sessionm.api.ext;

public class SessionM extends com.sessionm.api.SessionM {
	private static SessionM s_instance;

	protected SessionM() {
	}

	public static synchronized SessionM getInstance() {
		if (s_instance == null) {
			s_instance = new SessionM();
		}
		return s_instance;
	}
}
