/*
 * Stand-in for a purchase record of Google Play's in-app billing helper (not served by any registry).
 * Made from the purchase JSON that the store returns: productId is the sku, purchaseToken the key
 * that the inventory files the purchase under.
 */
package com.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String originalJson;
	final String signature;
	final String sku;
	final String billingKey;

	/**
	 * Reads only productId and purchaseToken; Google's class also parses order, state, time and
	 * payload.
	 */
	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		JSONObject o = new JSONObject(originalJson);
		this.sku = o.optString("productId");
		this.billingKey = o.optString("purchaseToken");
	}

	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }
	public String getSku() { return sku; }
	public String getBillingKey() { return billingKey; }
}
