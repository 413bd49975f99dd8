// Stand-in for Play's in-app billing service (the binder behind the bind intent
// "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending").
// Owned purchases are kept in memory; whether a purchase is paid is decided by m_decider (default: not paid).
// Register the binder under Robolectric, e.g.:
//   Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
//       new ComponentName("com.android.vending", StandInBillingService.class.getName()), StandInBillingService.get());
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory billing service: one owned purchase per sku until it is consumed.
 */
public class StandInBillingService extends IInAppBillingService.Stub {

	/** Decides whether the user pays for a purchase. */
	public interface BuyDecider {
		boolean pays(String sku, String developerPayload);
	}

	/** The purchase decider. The default never pays; only tests plug in a paying one. */
	public static BuyDecider m_decider = new BuyDecider() {
		public boolean pays(String sku, String developerPayload) {
			return false;
		}
	};

	private static StandInBillingService m_sharedInstance = null;

	/** sku -> {purchase JSON, signature, token} */
	private final Map<String, String[]> m_owned = new LinkedHashMap<String, String[]>();
	private int m_orderCount = 0;

	/** The one binder instance, to register for the bind intent. */
	public static synchronized StandInBillingService get() {
		if (m_sharedInstance == null)
			m_sharedInstance = new StandInBillingService();
		return m_sharedInstance;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return b;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle b = new Bundle();
		if (m_owned.containsKey(sku)) {
			b.putInt("RESPONSE_CODE", 7); // item already owned
			return b;
		}
		// Hidden framework call: fine here, the stand-in runs only under Robolectric.
		Context context = ActivityThread.currentApplication();
		Intent intent = new Intent(context, StandInBuyActivity.class);
		intent.putExtra("packageName", packageName);
		intent.putExtra("sku", sku);
		intent.putExtra("developerPayload", developerPayload);
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : m_owned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = m_owned.values().iterator(); it.hasNext();) {
			if (it.next()[2].equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8; // item not owned
	}

	/**
	 * Records a paid purchase and returns {purchase JSON, signature}.
	 */
	synchronized String[] recordPurchase(String packageName, String sku, String developerPayload) {
		m_orderCount++;
		String token = "stand-in-token-" + m_orderCount;
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", "stand-in-order-" + m_orderCount);
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("developerPayload", developerPayload == null ? "" : developerPayload);
			json.put("purchaseToken", token);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		String[] purchase = { json.toString(), "stand-in", token };
		m_owned.put(sku, purchase);
		return purchase;
	}
}
