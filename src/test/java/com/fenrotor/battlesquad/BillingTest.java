/*
 * Runs MainActivity's billing path end to end against a fake store that is bound in place of the
 * billing service, reading answers back from UnityLog. Each test starts with eleven products and
 * passes the last one as InitBilling's third argument, then waits until both initialize callbacks
 * have arrived. A key pair made for each test instance signs purchases once the store is told to
 * pay with its private key, and its public half is given to InitBilling, so signature checks pass
 * only for that key.
 */
package com.fenrotor.battlesquad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.UnpaidStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Prefix of every purchase answer; tests compare whole messages against it.
	 */
	private static final String PURCHASE = "BillingManager.PurchaseCallback_Google: ";
	private final KeyPair keys = keyPair();
	private UnpaidStore store;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static List<String> initialized() {
		List<String> messages = new ArrayList<String>();
		for (String message : UnityLog.sent()) {
			// Strips the 35-character "BillingManager.InitializeCallback: " prefix and keeps only
			// the batch.
			if (message.startsWith("BillingManager.InitializeCallback: ")) messages.add(message.substring(35));
		}
		return messages;
	}

	@Before
	public void startWithElevenProducts() throws Exception {
		String[] catalogue = new String[11];
		StringBuilder skus = new StringBuilder("sku0");
		for (int i = 0; i < catalogue.length; i++) {
			catalogue[i] = "{\"productId\":\"sku" + i + "\",\"price\":\"$" + i + ".99\",\"title\":\"Item " + i + "\"}";
			// Builds "sku0|sku1|...|sku10", eleven ids in the order the catalogue lists them.
			if (i > 0) skus.append("|sku").append(i);
		}
		store = new UnpaidStore(RuntimeEnvironment.getApplication(), catalogue);
		// Any bind for the billing intent now connects to the fake store.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.InitBilling(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), skus.toString(), "sku10");
		// Polls for up to 500 times 10 ms, idling the main looper so that posted billing answers
		// run, until two initialize batches have been logged.
		for (int i = 0; i < 500 && initialized().size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	/** Buys sku as the store's purchase screen would; returns the purchase JSON and its signature. */
	private String[] buy(int requestCode, String sku, String tid) {
		activity.doPurchase(requestCode, sku, tid);
		// The last intent sender started must be the store's buy intent for this request code.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(requestCode, request.requestCode);
		// Takes the result intent that the fake store packed into its pending intent and feeds it
		// back as the purchase screen's RESULT_OK answer.
		Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		activity.onActivityResult(requestCode, Activity.RESULT_OK, result);
		return new String[] { result.getStringExtra("INAPP_PURCHASE_DATA"), result.getStringExtra("INAPP_DATA_SIGNATURE") };
	}

	private int owned() {
		// Asks the fake store directly, bypassing MainActivity, how many items it still holds as
		// owned.
		return store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size();
	}

	@Test
	public void initBillingSendsTheProductsInBatchesOfTen() {
		List<String> batches = initialized();
		// Eleven products arrive as two batches: ten joined by "|", then the single details JSON
		// of sku10.
		assertEquals(2, batches.size());
		assertEquals(10, batches.get(0).split("\\|").length);
		assertEquals("{\"productId\":\"sku10\",\"price\":\"$10.99\",\"title\":\"Item 10\"}", batches.get(1));
	}

	@Test
	public void anUnpaidPurchaseFailsAndNothingIsOwned() throws Exception {
		// The store has not been told to pay, so the purchase fails and no owned item is reported
		// afterwards.
		activity.doPurchase(1001, "sku0", "tid-1");
		assertEquals(PURCHASE + "failed", UnityLog.await(PURCHASE));
		activity.doCheckPurchase("");
		assertEquals(PURCHASE + "empty", UnityLog.await(PURCHASE));
	}

	@Test
	public void paidPurchasesAreConsumedOrKeptAndOwnedOnesGoThroughTheCheck() throws Exception {
		// From here the store signs with the key whose public half MainActivity checks.
		store.payWith(keys.getPrivate());
		String[] consumable = buy(1001, "sku0", "tid-1");
		assertEquals(PURCHASE + consumable[0] + "|" + consumable[1], UnityLog.await(PURCHASE));
		// sku0 is consumed after it is reported, so the store keeps nothing.
		assertEquals(0, owned());

		String[] kept = buy(1002, "sku10", "tid-2");
		assertEquals(PURCHASE + kept[0] + "|" + kept[1], UnityLog.await(PURCHASE));
		// sku10, the product given as InitBilling's third argument, is reported but stays owned.
		assertEquals(1, owned());

		activity.doPurchase(1003, "sku10", "tid-3");
		// Buying the owned sku10 again answers with the purchase already held.
		assertEquals(PURCHASE + kept[0] + "|" + kept[1], UnityLog.await(PURCHASE));
		activity.doCheckPurchase("sku10");
		assertEquals(PURCHASE + "empty", UnityLog.await(PURCHASE));
	}

	@Test
	public void purchasesSignedWithAnotherKeyFailAndAreLeftOut() throws Exception {
		// A fresh key signs the purchase, so verification against the configured key fails and the
		// unverified item is left out of the check.
		store.payWith(keyPair().getPrivate());
		buy(1001, "sku0", "tid-1");
		assertEquals(PURCHASE + "failed", UnityLog.await(PURCHASE));
		activity.doCheckPurchase("");
		assertEquals(PURCHASE + "empty", UnityLog.await(PURCHASE));
	}

	@Test
	public void aPurchaseForAnotherPayloadFails() throws Exception {
		store.payWith(keys.getPrivate());
		activity.doPurchase(1001, "sku0", "tid-1");
		// A correctly signed answer whose product and payload differ from the request (sku0,
		// tid-1) must still be refused.
		String json = "{\"productId\":\"sku10\",\"developerPayload\":\"tid-0\",\"purchaseToken\":\"t\"}";
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json, keys.getPrivate())));
		assertEquals(PURCHASE + "failed", UnityLog.await(PURCHASE));
	}

	/**
	 * Signs as the store would, so verifyPurchase accepts it: SHA1withRSA over the UTF-8 bytes,
	 * Base64 without line breaks.
	 */
	private static String sign(String data, PrivateKey key) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}
}
