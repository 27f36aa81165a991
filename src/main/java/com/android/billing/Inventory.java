/*
 * Keeps product details keyed by product id and purchases keyed by billing key, both in memory.
 * Package-private add methods fill the two maps, and public lookups read them. getPurchaseKeys
 * walks every stored purchase to collect the billing keys whose sku matches.
 */
package com.android.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Inventory {
        Map skuDetailsById = new HashMap();
        Map purchasesByKey = new HashMap();

        Inventory() { }

        public ProductDetails getSkuDetails(String sku) {
            return (ProductDetails)skuDetailsById.get(sku);
        }

        /**
         * A later purchase with the same billing key replaces the earlier one.
         */
        void addPurchase(Purchase purchase) {
        	purchasesByKey.put(purchase.getBillingKey(), purchase);
        }

        /**
         * Keyed by the parsed productId, not by the sku passed to ProductDetails.
         */
        void addSkuDetails(ProductDetails sd) {
            skuDetailsById.put(sd.getProductId(), sd);
        }
        
        public Purchase getPurchase(String billingKey) {
        	return (Purchase)purchasesByKey.get(billingKey);
        }
        
        public boolean hasPurchase(String billingKey) {
        	return purchasesByKey.containsKey(billingKey);
        }
        
        /**
         * This is a linear scan. The list is empty when nothing matches, and keys come in the
         * HashMap's unspecified order.
         */
        public List getPurchaseKeys(String sku) {
        	List keys = new ArrayList();
        	Collection purchases = purchasesByKey.values();
        	for(Iterator it = purchases.iterator(); it.hasNext();) {
        		Purchase purchase = (Purchase)it.next();
        		if(purchase.getSku().equals(sku))
        			keys.add(purchase.getBillingKey());
        	}
        	
        	return keys;
        }
    }
