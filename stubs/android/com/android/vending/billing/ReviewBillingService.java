// Stand-in for the billing service that charges an account for swing reviews at an academy (the
// payment service is not rebuilt): it answers unpaid for every account. Only a test's own call to
// markPaid makes an account paid at an academy; nothing in the app calls it.
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class ReviewBillingService {
    /** "account/academy" of the accounts marked paid. */
    private static final Set<String> paid = new HashSet<>();

    private ReviewBillingService() { }

    /** Whether the account has paid for swing reviews at the academy. */
    public static synchronized boolean isPaid(String accountId, String academyId) {
        return paid.contains(accountId + "/" + academyId);
    }

    /** For tests only: the account has paid at the academy, as after a payment. */
    public static synchronized void markPaid(String accountId, String academyId) {
        paid.add(accountId + "/" + academyId);
    }
}
