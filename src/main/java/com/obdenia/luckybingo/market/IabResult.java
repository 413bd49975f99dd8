package com.obdenia.luckybingo.market;

/**
 * Outcome of an in-app billing operation: a response code (0 is success; Play codes are positive,
 * IabHelper's own errors negative) and a message.
 */
public class IabResult {
	private final int m_response;
	private final String m_message;

	public IabResult(int response, String message) {
		m_response = response;
		m_message = message;
	}

	public int getResponse() {
		return m_response;
	}

	public String getMessage() {
		return m_message;
	}

	public boolean isSuccess() {
		return m_response == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + m_message + " (response " + m_response + ")";
	}
}
