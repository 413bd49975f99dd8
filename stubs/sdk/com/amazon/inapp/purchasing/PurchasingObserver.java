// Stand-in for Amazon in-app purchasing's observer interface.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onSdkAvailable(boolean isSandboxMode);
	void onGetUserIdResponse(GetUserIdResponse r);
	void onPurchaseResponse(PurchaseResponse r);
}
