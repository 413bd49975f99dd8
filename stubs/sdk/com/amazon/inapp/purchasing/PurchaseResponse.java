// Stand-in for Amazon in-app purchasing's purchase response.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final String m_requestId;
	private final PurchaseRequestStatus m_status;
	private final Receipt m_receipt;

	public PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
		m_requestId = requestId;
		m_status = status;
		m_receipt = receipt;
	}

	public String getRequestId() {
		return m_requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return m_status;
	}

	/** Null unless the purchase succeeded. */
	public Receipt getReceipt() {
		return m_receipt;
	}
}
