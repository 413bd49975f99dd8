/*
 * Parses the purchase JSON once in the constructor and keeps the sku, token and payload alongside
 * the raw text and signature in final fields. A reply without productId is refused with
 * JSONException.
 */
package com.obdenia.luckybingo.market;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON Play returns (INAPP_PURCHASE_DATA) and its signature.
 */
public class Purchase {
	private final String m_originalJson;
	private final String m_signature;
	private final String m_sku;
	private final String m_token;
	private final String m_developerPayload;

	public Purchase(String originalJson, String signature) throws JSONException {
		// Null text is parsed as empty text, which also fails with JSONException like other
		// unreadable data.
		JSONObject json = new JSONObject(originalJson == null ? "" : originalJson);
		m_originalJson = originalJson;
		m_signature = signature;
		m_sku = json.getString("productId");
		// Unlike productId, a missing token or payload does not fail, since optString returns an
		// empty string.
		m_token = json.optString("purchaseToken");
		m_developerPayload = json.optString("developerPayload");
	}

	public String getSku() {
		return m_sku;
	}

	public String getToken() {
		return m_token;
	}

	public String getDeveloperPayload() {
		return m_developerPayload;
	}

	public String getOriginalJson() {
		return m_originalJson;
	}

	public String getSignature() {
		return m_signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + m_originalJson;
	}
}
