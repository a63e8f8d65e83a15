package com.v1.v1golf2.library.util;

/**
 * The billing service's listing of an in-app item: title, description and formatted price.
 */
public class SkuDetails {
    String mSku;
    String mTitle;
    String mDescription;
    /**
     * Kept as the text the billing service gave. No getter exposes mSku; Inventory reads it
     * directly.
     */
    String mPrice;

    public SkuDetails(String sku, String title, String description, String price) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
