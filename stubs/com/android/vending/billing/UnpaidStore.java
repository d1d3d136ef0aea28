// Stand-in for the app store's billing service: a store that nobody pays. It sells the products
// of its catalogue (the details JSON of each, with productId) for item type "inapp". A purchase
// ends as canceled by the user (1), an unknown product as unavailable (4), an owned one as
// already owned (7). Only a test's own call to payWith makes it paid: from then on a purchase is
// recorded as owned, signed SHA1withRSA with that key, and answered with a BUY_INTENT that
// carries the purchase as the store's purchase screen returns it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class UnpaidStore extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
	/** Owned purchases by product id: {purchase JSON, signature, purchase token}. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private PrivateKey mSigningKey;
	private int mOrders;

	public UnpaidStore(Context context, String... skuDetails) throws JSONException {
		mContext = context;
		for (String details : skuDetails) {
			mCatalogue.put(new JSONObject(details).getString("productId"), details);
		}
	}

	/** For tests only: somebody pays from now on, and purchases are signed with this key. */
	public synchronized void payWith(PrivateKey signingKey) {
		mSigningKey = signingKey;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only type inapp at API 3 or later is supported, so subs fails here, while the Play
		// store's service supports subscriptions on devices that have them.
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : 3;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) {
				details.add(mCatalogue.get(sku));
			}
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalogue.containsKey(sku)) {
			return answer(RESULT_ITEM_UNAVAILABLE);
		} else if (mOwned.containsKey(sku)) {
			return answer(RESULT_ITEM_ALREADY_OWNED);
		} else if (mSigningKey == null) {
			// Without payWith the answer has no BUY_INTENT at all; the Play store's service
			// returns one with code 0 and reports a cancel only when its purchase screen closes.
			return answer(RESULT_USER_CANCELED);
		}
		try {
			String token = packageName + ".token." + (++mOrders);
			String json = new JSONObject().put("orderId", "order." + mOrders).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(mSigningKey);
			signer.update(json.getBytes(StandardCharsets.UTF_8));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			mOwned.put(sku, new String[] { json, signature, token });

			Intent result = new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
					.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
			Bundle answer = answer(RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders, result, 0));
			return answer;
		} catch (JSONException | GeneralSecurityException e) {
			return answer(6);
		}
	}

	/** Everything owned, in one page. */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// type and continuationToken are not read, so the in-app and subscription lists are the
		// same here, unlike the Play store's service, which lists each type apart.
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
