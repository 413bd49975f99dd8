// Stand-in for Amazon in-app purchasing's user-id response.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String m_requestId;
	private final GetUserIdRequestStatus m_status;
	private final String m_userId;

	public GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
		m_requestId = requestId;
		m_status = status;
		m_userId = userId;
	}

	public String getRequestId() {
		return m_requestId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return m_status;
	}

	public String getUserId() {
		return m_userId;
	}
}
