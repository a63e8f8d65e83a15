package com.v1.v1golf2.library;

import com.android.vending.billing.InAppBillingService;
import com.v1.v1golf2.library.Consts.PurchaseState;
import com.v1.v1golf2.library.Consts.ResponseCode;

/**
 * The older Market billing: purchase and restore-transactions requests, answered to a
 * PurchaseObserver. The billing service it asks is the stand-in InAppBillingService, in process,
 * so this is a plain object rather than an Android service. The stand-in sells nothing: a
 * purchase request is refused, and a restore reports only what a test itself marked bought.
 */
public class BillingService {
    private final PurchaseObserver mObserver;

    public BillingService(PurchaseObserver observer) {
        mObserver = observer;
    }

    /** A request to buy one item. */
    public static class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
    }

    /** A request to report again every item the user owns. */
    public static class RestoreTransactions {
    }

    public void checkBillingSupported() {
        // The answer goes straight to the observer, on the caller's thread.
        mObserver.onBillingSupported(InAppBillingService.isBillingSupported());
    }

    public void requestPurchase(String productId, String developerPayload) {
        RequestPurchase request = new RequestPurchase(productId, developerPayload);
        // The service's number maps to a ResponseCode by position; a number outside the enum
        // becomes RESULT_ERROR.
        mObserver.onRequestPurchaseResponse(request, ResponseCode.valueOf(InAppBillingService.requestPurchase(productId)));
    }

    public void restoreTransactions() {
        long now = System.currentTimeMillis();
        for (String[] owned : InAppBillingService.getPurchases()) {
            // Each owned entry's first element is the product ID. Every item is reported with
            // quantity 1, the same timestamp and no developer payload.
            mObserver.postPurchaseStateChange(PurchaseState.PURCHASED, owned[0], 1, now, null);
        }
        // Sent only after every owned item has been posted, so the observer sees the restore
        // finish last.
        mObserver.onRestoreTransactionsResponse(new RestoreTransactions(), ResponseCode.RESULT_OK);
    }
}
