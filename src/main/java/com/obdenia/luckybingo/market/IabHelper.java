/*
 * Wraps Play's billing service: startSetup binds it and checks in-app support, and the query,
 * purchase and consume calls answer ERROR_NOT_READY at once until that check succeeds. Queries and
 * consumes make the blocking service call on a new thread and post the outcome to the main-thread
 * handler, where the in-progress counter is lowered and the listener runs. A purchase spans two
 * calls: launchPurchaseFlow stores the request code and listener and opens Play's screen, and
 * handleActivityResult, which must be given the activity's result, matches that code, clears the
 * stored state and reports the outcome.
 */
package com.obdenia.luckybingo.market;

import java.util.ArrayList;

import org.json.JSONException;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.obdenia.util.LLLog;

/**
 * Google Play in-app billing (billing API v3) for the purchase screens. It binds Play's billing
 * service, lists owned purchases, runs the purchase flow and consumes purchases. Listeners are
 * called on the main thread.
 *
 * Signatures are not verified here (the public key is only a placeholder): the game server checks
 * every purchase (a_market/verify) before it is credited and consumed.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * Zero and the positive codes mirror replies from Play's billing service; the negative codes
	 * are made only in this class, so the two ranges never collide.
	 */
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int ERROR_REMOTE = -1;
	public static final int ERROR_BAD_RESPONSE = -2;
	public static final int ERROR_SEND_INTENT = -3;
	public static final int ERROR_USER_CANCELLED = -4;
	public static final int ERROR_NOT_READY = -5;

	/**
	 * Passed with every service call; setup fails when isBillingSupported rejects this version for
	 * in-app items.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase, String dataSignature);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context m_context;
	/** Kept for reference only; see the class comment. */
	private final String m_publicKey;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_debugLog = false;
	/**
	 * Set only after isBillingSupported returns OK; every operation checks it before using the
	 * service.
	 */
	private boolean m_setupDone = false;
	/**
	 * Set on connect and cleared on disconnect; the async operations copy it into a local first,
	 * so the worker thread keeps the instance that was checked.
	 */
	private IInAppBillingService m_service;
	private ServiceConnection m_connection;

	/** Number of operations still running (queries, consumes, the purchase flow). */
	private int m_asyncInProgress = 0;

	/** The purchase flow waiting for its activity result, if any. */
	private int m_purchaseRequestCode;
	/**
	 * Non-null exactly while a purchase flow waits for its result; it also serves as the busy flag
	 * that refuses a second purchase.
	 */
	private OnIabPurchaseFinishedListener m_purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context keeps the bound connection from holding on to the calling
		// activity.
		m_context = context.getApplicationContext();
		m_publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		m_debugLog = enable;
	}

	/**
	 * Example: one running inventory query plus an open purchase screen make the counter 2, and
	 * this stays true until both have finished.
	 */
	public boolean getAsyncInProgress() {
		return m_asyncInProgress > 0;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items. The listener gets a
	 * failure when the service cannot be bound or billing is unsupported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		m_connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				m_service = IInAppBillingService.Stub.asInterface(binder);
				// A reconnect after setup only refreshes m_service, so the listener hears about
				// setup once.
				if (m_setupDone)
					return;
				if (m_service == null) {
					listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
							"No billing service to bind."));
					return;
				}
				try {
					int response = m_service.isBillingSupported(API_VERSION, m_context.getPackageName(),
							ITEM_TYPE_INAPP);
					// Play's code, e.g. 3 for billing unavailable, is passed on unchanged so the
					// listener sees why setup failed.
					if (response != RESPONSE_OK) {
						listener.onIabSetupFinished(new IabResult(response,
								"In-app items are not supported by the billing service."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(ERROR_REMOTE,
							"Billing service failed during setup."));
					return;
				}
				m_setupDone = true;
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Billing ready."));
			}

			public void onServiceDisconnected(ComponentName name) {
				m_service = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package means only its service can answer this
		// action.
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			// bindService can throw SecurityException; it is treated as a failed bind. When
			// binding fails, onServiceConnected never runs, so the listener is told here instead.
			bound = m_context.bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound)
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
					"No billing service to bind."));
	}

	/**
	 * Lists the owned in-app items on a background thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final IInAppBillingService service = m_service;
		if (!m_setupDone || service == null) {
			listener.onQueryInventoryFinished(notReady(), null);
			return;
		}
		// Raised on the calling thread and lowered in the runnable posted to the main thread,
		// after the worker finishes.
		m_asyncInProgress++;
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(service, inventory);
				m_handler.post(new Runnable() {
					public void run() {
						m_asyncInProgress--;
						logDebug("Inventory query finished: " + result);
						// The inventory goes out only on success; a failed query gives null even
						// if some purchases were already added.
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) {
		try {
			// A single call with a null continuation token, so only the first page of owned items
			// is read.
			Bundle owned = service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = responseCode(owned);
			if (response != RESPONSE_OK)
				return new IabResult(response, "Could not list owned items.");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// All three lists must be present; the item list is only checked, the sku comes from
			// each purchase's JSON.
			if (owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST") == null || data == null || signatures == null)
				return new IabResult(ERROR_BAD_RESPONSE, "Owned items reply lacks its lists.");
			// Purchase data and signatures are paired by index.
			for (int i = 0; i < data.size(); i++)
				inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			return new IabResult(RESPONSE_OK, "Owned items listed.");
		} catch (RemoteException e) {
			return new IabResult(ERROR_REMOTE, "Billing service failed while listing owned items.");
		} catch (JSONException e) {
			// One unreadable purchase fails the whole query.
			return new IabResult(ERROR_BAD_RESPONSE, "Unreadable purchase data.");
		}
	}

	/**
	 * Starts the purchase of an in-app item. extraData becomes the purchase's developerPayload.
	 * The result comes back through handleActivityResult, which calls the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (!m_setupDone || m_service == null) {
			listener.onIabPurchaseFinished(notReady(), null, null);
			return;
		}
		// A second purchase is refused with ERROR_NOT_READY while one is open; the running flow is
		// left untouched.
		if (m_purchaseListener != null) {
			listener.onIabPurchaseFinished(new IabResult(ERROR_NOT_READY,
					"A purchase is already running."), null, null);
			return;
		}
		IabResult failure;
		try {
			Bundle buy = m_service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, ITEM_TYPE_INAPP,
					extraData);
			int response = responseCode(buy);
			PendingIntent pendingIntent = buy == null ? null : (PendingIntent) buy.getParcelable("BUY_INTENT");
			// Example: an OK reply without BUY_INTENT becomes ERROR_BAD_RESPONSE, so a failure is
			// never reported with code 0; a null bundle already gives ERROR_BAD_RESPONSE through
			// responseCode.
			if (response != RESPONSE_OK || pendingIntent == null) {
				failure = new IabResult(response == RESPONSE_OK ? ERROR_BAD_RESPONSE : response,
						"The billing service refused the purchase.");
			} else {
				logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
				// The state is stored before the screen opens so handleActivityResult can match
				// the result; if sending fails, the catch below clears the listener and lowers the
				// counter again.
				m_purchaseRequestCode = requestCode;
				m_purchaseListener = listener;
				m_asyncInProgress++;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			m_purchaseListener = null;
			m_asyncInProgress--;
			failure = new IabResult(ERROR_SEND_INTENT, "Could not start the purchase screen.");
		} catch (RemoteException e) {
			// getBuyIntent threw before any state was stored, so nothing needs undoing.
			failure = new IabResult(ERROR_REMOTE, "Billing service failed while starting the purchase.");
		}
		listener.onIabPurchaseFinished(failure, null, null);
	}

	/**
	 * Hands the purchase flow's activity result to its listener. Returns false when the result
	 * belongs to something else.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or arriving when no flow is open, are left to the
		// caller.
		if (m_purchaseListener == null || requestCode != m_purchaseRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		// Cleared before the listener runs, so the listener may start another purchase straight
		// away.
		m_purchaseListener = null;
		m_asyncInProgress--;

		IabResult result;
		Purchase purchase = null;
		String signature = null;
		// A missing RESPONSE_CODE extra counts as OK, while null data counts as a bad response.
		int response = data == null ? ERROR_BAD_RESPONSE : responseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
			signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), signature);
				result = new IabResult(RESPONSE_OK, "Purchased.");
			} catch (JSONException e) {
				result = new IabResult(ERROR_BAD_RESPONSE, "Unreadable purchase data.");
			}
		} else if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED) {
			result = new IabResult(ERROR_USER_CANCELLED, "User cancelled.");
		} else {
			// Example: RESULT_OK with Play's code 7 reports 7, while an unexpected result code
			// with an OK response reports ERROR_BAD_RESPONSE.
			result = new IabResult(response == RESPONSE_OK ? ERROR_BAD_RESPONSE : response,
					"Purchase failed.");
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase, signature);
		return true;
	}

	/**
	 * Consumes a purchase on a background thread, so the item can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = m_service;
		if (!m_setupDone || service == null) {
			listener.onConsumeFinished(purchase, notReady());
			return;
		}
		m_asyncInProgress++;
		new Thread(new Runnable() {
			public void run() {
				IabResult r;
				try {
					int response = service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.getToken());
					// Play's reply code is kept as is, so only 0 counts as a successful consume.
					r = new IabResult(response, response == RESPONSE_OK ? "Consumed "
							+ purchase.getSku() : "Could not consume " + purchase.getSku());
				} catch (RemoteException e) {
					r = new IabResult(ERROR_REMOTE, "Billing service failed while consuming.");
				}
				final IabResult result = r;
				m_handler.post(new Runnable() {
					public void run() {
						m_asyncInProgress--;
						logDebug("Consume finished: " + result);
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** RESPONSE_CODE of a billing reply; a missing code means OK. */
	private static int responseCode(Bundle b) {
		if (b == null)
			return ERROR_BAD_RESPONSE;
		// Accepting any Number covers a code stored as Integer or as Long.
		Object o = b.get("RESPONSE_CODE");
		if (o == null)
			return RESPONSE_OK;
		// Example: an Integer 7 gives 7, a String value gives ERROR_BAD_RESPONSE.
		return (o instanceof Number) ? ((Number) o).intValue() : ERROR_BAD_RESPONSE;
	}

	private static IabResult notReady() {
		return new IabResult(ERROR_NOT_READY, "Billing is not set up.");
	}

	private void logDebug(String msg) {
		// Only logs after enableDebugLogging(true).
		if (m_debugLog)
			LLLog.d(TAG, msg);
	}
}
