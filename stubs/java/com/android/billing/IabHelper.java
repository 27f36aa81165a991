/*
 * Stand-in for Google Play's in-app billing helper (not served by any registry); billing is not rebuilt.
 * It answers unpaid: setup succeeds, the inventory holds no purchase and no product details, and a
 * purchase flow never completes. Only a test's own call to ownPurchase puts a purchase in the inventory.
 */
package com.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Each listener runs on the calling thread before the call returns; Google's helper answers later,
 * from the Play billing service.
 */
public class IabHelper {
	private static final List owned = new ArrayList();

	public IabHelper(Context context, String publicKey) {
	}

	/** For tests only: the store reports this purchase as owned until it is consumed. */
	public static void ownPurchase(Purchase purchase) {
		owned.add(purchase);
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void dispose() {
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (int i = 0; i < owned.size(); i++) {
			inventory.addPurchase((Purchase) owned.get(i));
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (owned.remove(purchase)) {
			listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned"));
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		listener.onIabPurchaseFinished(new IabResult(1, "Purchase of " + sku + " not completed"), null);
	}

	public int getResponseCodeFromIntent(Intent data) {
		return data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 6);
	}

	/**
	 * Always false; Google's helper handles the result of its own purchase request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
