// Stand-in for Amazon in-app purchasing's PurchasingManager. Nothing is paid here: purchases are
// answered by a replaceable decider whose default says FAILED. The user id is the setting
// amazon.user. Answers are posted to the main looper, after the calling method returns.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.obdenia.util.LLLog;

import java.util.UUID;

public final class PurchasingManager {
	private static final String TAG = "PurchasingManager";

	/** Answers one purchase request. */
	public interface PurchaseDecider {
		PurchaseResponse decide(String requestId, String sku);
	}

	/** The purchase outcome; by default FAILED with no receipt. Only tests replace it. */
	public static PurchaseDecider decider = (requestId, sku) -> new PurchaseResponse(requestId, PurchaseRequestStatus.FAILED, null);

	private static volatile PurchasingObserver s_observer;

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Keeps the observer as the one that gets later answers, and tells it the SDK is available. */
	public static void registerObserver(final PurchasingObserver o) {
		s_observer = o;
		post(() -> o.onSdkAvailable(true));
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		final String userId = System.getProperty("amazon.user", "amzn-local-user");
		post(() -> {
			PurchasingObserver o = s_observer;
			if (o != null) {
				o.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdRequestStatus.SUCCESSFUL, userId));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		LLLog.d(TAG, "initiatePurchaseRequest " + sku + " -> " + requestId);
		post(() -> {
			PurchaseResponse r = decider.decide(requestId, sku);
			LLLog.d(TAG, "purchase " + requestId + ": " + r.getPurchaseRequestStatus());
			PurchasingObserver o = s_observer;
			if (o != null) {
				o.onPurchaseResponse(r);
			}
		});
		return requestId;
	}
}
