// Stand-in for Google Play's in-app billing service (the Play Store app that sells in-app items is
// not on these devices and is not rebuilt): an in-process billing service that sells nothing. It
// says billing is there, so the app's billing code runs, but every purchase request ends unpaid
// and the user owns nothing. Only a test's own call to markBought makes an item owned; nothing in
// the app calls it.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {
    /** Response codes, by the numbers the Play billing service sends. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** Owned items: product id to {token, title, description, price}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    private InAppBillingService() { }

    /** The service answers, so the billing code may go on to ask it. */
    public static boolean isBillingSupported() {
        return true;
    }

    /** The owned items as {product id, purchase token} pairs. */
    public static synchronized List<String[]> getPurchases() {
        List<String[]> purchases = new ArrayList<>();
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            purchases.add(new String[] {e.getKey(), e.getValue()[0]});
        }
        return purchases;
    }

    /** {title, description, price} of an owned item, or null: the service lists nothing else. */
    public static synchronized String[] getSkuDetails(String productId) {
        String[] item = owned.get(productId);
        return item == null ? null : new String[] {item[1], item[2], item[3]};
    }

    /** A buy request: nothing is for sale here, so it never ends paid. */
    public static synchronized int requestPurchase(String productId) {
        // Play would answer RESULT_OK with a purchase flow; this never does.
        return owned.containsKey(productId) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE;
    }

    /** For tests only: makes the user own the item, as a store would after a payment. */
    public static synchronized String markBought(String productId, String title, String description, String price) {
        String token = UUID.randomUUID().toString();
        // Held in memory only: ownership ends with the process, unlike Play's account-bound
        // purchases.
        owned.put(productId, new String[] {token, title, description, price});
        return token;
    }

    /** For tests only: the user owns nothing again. */
    public static synchronized void clear() {
        owned.clear();
    }
}
