/*
 * Wraps one product's JSON description, keeping the raw text for toString and extracting the
 * productId, type, price, title and description fields once in the constructor.
 */
package com.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    String sku;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    /**
     * Malformed JSON throws JSONException. A missing key leaves its field as the empty string,
     * because optString defaults to it.
     */
    public ProductDetails(String sku, String json) throws JSONException {
    	this.sku = sku;
        this.json = json;
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getProductId() { return this.productId; }
    public String getPrice() { return this.price; }

    @Override
    public String toString() {
        return "SkuDetails:" + this.json;
    }
}
