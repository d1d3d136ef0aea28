/*
 * Collects the results of one inventory query, which IabHelper fills through the package-private
 * add methods.
 */
package com.fenrotor.billing;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** What one inventory query found: the owned purchases and the details of the products asked for. */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();
	private final List<String> mSkuDetails = new ArrayList<String>();

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	void addSkuDetails(String skuDetailsJson) {
		mSkuDetails.add(skuDetailsJson);
	}

	/** A new list of the owned purchases, which the caller may change. */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}

	/** The details JSON of each product, in the store's order, joined by "|". */
	public String getAllSkuDetails() {
		return TextUtils.join("|", mSkuDetails);
	}
}
