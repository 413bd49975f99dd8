// Stand-in for Amazon in-app purchasing's BasePurchasingObserver: default callbacks only log.
package com.amazon.inapp.purchasing;

import android.content.Context;

import com.obdenia.util.LLLog;

public abstract class BasePurchasingObserver implements PurchasingObserver {
	private static final String TAG = "BasePurchasingObserver";

	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
		LLLog.d(TAG, "onSdkAvailable " + isSandboxMode);
	}

	public void onGetUserIdResponse(GetUserIdResponse r) {
		LLLog.d(TAG, "onGetUserIdResponse " + r.getUserIdRequestStatus());
	}

	public void onPurchaseResponse(PurchaseResponse r) {
		LLLog.d(TAG, "onPurchaseResponse " + r.getPurchaseRequestStatus());
	}
}
