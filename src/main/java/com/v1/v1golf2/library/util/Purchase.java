package com.v1.v1golf2.library.util;

/**
 * An in-app item the user owns, as the billing service reports it.
 */
public class Purchase {
    String mSku;
    /**
     * Kept exactly as passed in; nothing here checks it.
     */
    String mToken;

    public Purchase(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
