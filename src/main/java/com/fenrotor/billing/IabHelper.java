/*
 * Wraps the store's billing service for one app. startSetup binds the service and keeps it only
 * when in-app billing is supported, and every later call reads that binding and reports "not set
 * up" without it. Inventory queries and consumption run their blocking calls on a fresh worker
 * thread and post answers to the main thread. A purchase is a two-step exchange:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult matches them,
 * checks the returned signature and clears them. The volatile mDisposed flag, set by dispose(),
 * silences every answer that has not yet been delivered.
 */
package com.fenrotor.billing;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper: talks to the store's billing service (API version 3, item type "inapp")
 * and checks each purchase's signature (SHA1withRSA, base64) against the app's public key.
 * Asynchronous calls work off the main thread and answer on it; after dispose() no listener is
 * called.
 */
public class IabHelper {
	static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, so they never collide with the store's non-negative
	 * response codes.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mBase64PublicKey;
	/**
	 * Every asynchronous answer goes through this handler, so listeners run on the main thread
	 * whatever thread did the work.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * Volatile because worker threads and posted runnables read it while the main thread sets it
	 * in dispose().
	 */
	private volatile boolean mDisposed;
	/**
	 * Non-null only after setup found billing supported and until a disconnect or dispose();
	 * callers copy it to a local first because another thread may clear it.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Together with mPurchaseListener this holds the single pending purchase flow; a new launch
	 * overwrites an earlier one that never answered.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Holds the application context so the binding does not depend on the lifetime of any one
		// activity.
		mContext = context.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the store's billing service; the listener learns whether in-app billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The platform calls these methods on the main thread, after bindService has returned.
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose() is ignored and the setup listener is
				// never called.
				if (mDisposed) return;
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				// Stays "billing unavailable" when the binder gives no service interface.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (service != null) {
						response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only a supported answer stores the service; any other code leaves mService null,
				// so later calls report that billing is not set up.
				if (response == BILLING_RESPONSE_RESULT_OK) {
					mService = service;
				}
				logDebug("Billing setup finished: " + response);
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding is refused the listener is called at once, on the caller's thread, and no
		// connection is kept for dispose() to unbind.
		if (mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			mServiceConn = connection;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service; no listener is called after this. */
	public void dispose() {
		// Set before unbinding so that answers already posted and late connections are dropped.
		mDisposed = true;
		if (mServiceConn != null) {
			// Unbinds only a connection whose bind succeeded.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Every owned purchase whose signature matches the key, following the store's continuation
	 * token, and, when asked, the details of moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		IInAppBillingService service = mService;
		if (service == null) {
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."));
		}
		Inventory inventory = new Inventory();
		String packageName = mContext.getPackageName();
		try {
			String continuationToken = null;
			// The first page is asked for with a null token; the loop repeats while the store
			// hands back a non-empty continuation token.
			do {
				Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
				checkResponse(owned, "Error refreshing inventory (querying owned items).");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Purchase data and signatures are parallel lists matched by index.
				for (int i = 0; i < data.size(); i++) {
					// A purchase whose signature fails is left out of the inventory rather than
					// failing the whole query.
					if (verifyPurchase(data.get(i), signatures.get(i))) {
						inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
					} else {
						logDebug("Purchase signature verification failed: " + data.get(i));
					}
				}
				// A missing token reads as null, which ends the loop.
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuationToken));

			// Details are fetched only when asked for and the list holds at least one product.
			if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
				Bundle query = new Bundle();
				// The service takes an ArrayList in the bundle, so the caller's list is copied
				// into one.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
				Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				checkResponse(details, "Error refreshing inventory (querying prices of items).");
				for (String skuDetails : details.getStringArrayList("DETAILS_LIST")) {
					inventory.addSkuDetails(skuDetails);
				}
			}
		} catch (RemoteException e) {
			// Either failure ends the query; purchases gathered so far are not returned.
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
		}
		return inventory;
	}

	/**
	 * Runs queryInventory on a new thread and posts the outcome; on failure the listener gets the
	 * exception's result and a null inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				answerOnMainThread(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the store for the item's buy intent and starts it for requestCode; the answer comes
	 * through handleActivityResult. Any other answer of the store goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		IInAppBillingService service = mService;
		// Used as is when no service is bound.
		IabResult failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
		try {
			if (service != null) {
				Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
				int response = buyIntentBundle.getInt("RESPONSE_CODE");
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Stored before the screen starts, so handleActivityResult can match the
					// answer to this flow.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					// An empty fill-in intent and zero flags start the store's buy intent
					// unchanged.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				// Any other store code, such as 7 for an item already owned, goes straight to the
				// listener.
				failure = new IabResult(response, "Unable to buy item " + sku + ".");
			}
		} catch (IntentSender.SendIntentException e) {
			// The screen never started, so the listener stored above is cleared and no later
			// activity result is matched to it.
			mPurchaseListener = null;
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		logDebug(failure.toString());
		// Failures reach the listener synchronously, on the caller's thread, not through the main
		// handler.
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Hands the purchase screen's answer to the purchase flow's listener. Returns false for
	 * another request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Returning false leaves results for other request codes, or arriving when no flow is
		// pending, to the activity.
		if (listener == null || requestCode != mRequestCode) {
			return false;
		}
		// Cleared before answering, so a second result for the same code returns false.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as success; missing data counts as a bad response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Chooses the failure code: a cancel gives -1005, RESULT_OK with store code 7 gives 7, and
		// any other result code with response 0 gives -1006; RESULT_OK with 0 is replaced below by
		// success or a verification failure.
		IabResult result = new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED
				: response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase failed.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// A missing field counts the same as a signature that does not match.
				if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
				} else {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase finished: " + result);
		// After dispose() the listener is skipped, but the result still counts as handled.
		if (!mDisposed) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The service is read on the calling thread, before the worker starts.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The store consumes by the purchase token, not by product id.
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult finalResult = result;
				answerOnMainThread(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Decodes the public key on every call; any decoding or key error counts as a failed check and
	 * is never thrown.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT))));
			// The signature covers the UTF-8 bytes of the exact JSON string, which is why Purchase
			// keeps it unchanged.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Turns a non-success RESPONSE_CODE into an IabException; a bundle without the key reads as 0
	 * and passes.
	 */
	private static void checkResponse(Bundle answer, String message) throws IabException {
		int response = answer.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(new IabResult(response, message));
		}
	}

	/**
	 * mDisposed is checked when the answer runs, not when it is posted, so dispose() between the
	 * two still drops it.
	 */
	private void answerOnMainThread(final Runnable answer) {
		mMainHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) answer.run();
			}
		});
	}

	private void logDebug(String message) {
		if (mDebugLog) Log.d(TAG, message);
	}
}
