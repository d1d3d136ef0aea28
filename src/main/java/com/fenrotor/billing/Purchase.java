/*
 * Parses the fields the helper needs from a purchase JSON while keeping the exact string, since
 * the signature covers it byte for byte.
 */
package com.fenrotor.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item: the purchase JSON exactly as the store signed it, and its signature. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	/**
	 * Invalid JSON throws JSONException, which IabHelper turns into a bad-response result.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives an empty string, never null, for a missing key, so these getters never
		// return null.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getToken() {
		return mToken;
	}

	/** The purchase JSON as the store signed it. */
	@Override
	public String toString() {
		return mOriginalJson;
	}
}
