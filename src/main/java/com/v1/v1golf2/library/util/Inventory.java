package com.v1.v1golf2.library.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the user's purchases and the listings of those items, by SKU.
 */
public class Inventory {
    /**
     * Keyed by SKU. A second purchase or listing for the same SKU replaces the first.
     */
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    /** The purchase of this SKU, or null if the user does not own it. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** The listing of this SKU, or null if the query did not return one. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    /**
     * SkuDetails has no SKU getter, so its package field is read.
     */
    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.mSku, d);
    }
}
