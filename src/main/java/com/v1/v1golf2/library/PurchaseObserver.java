package com.v1.v1golf2.library;

import android.app.Activity;
import android.os.Handler;

import com.v1.v1golf2.library.BillingService.RequestPurchase;
import com.v1.v1golf2.library.BillingService.RestoreTransactions;
import com.v1.v1golf2.library.Consts.PurchaseState;
import com.v1.v1golf2.library.Consts.ResponseCode;

/**
 * Receives the answers of the older Market billing (BillingService). Purchase state changes are
 * posted to the handler given here, so a screen gets them on its own thread; the other answers
 * come on the caller's thread.
 */
public abstract class PurchaseObserver {
    private final Handler mHandler;

    /**
     * Only the handler is kept. The activity is not stored.
     */
    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    /** Whether the billing service is there. */
    public abstract void onBillingSupported(boolean supported);

    /** An item was bought, cancelled or refunded. */
    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
            long purchaseTime, String developerPayload);

    /** The billing service's answer to a purchase request. */
    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    /** The billing service's answer to a restore-transactions request. */
    public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

    /**
     * Package-private, so only billing code in this package can call it. It is the one callback
     * moved onto the handler's thread.
     */
    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
            final long purchaseTime, final String developerPayload) {
        // Runs later on the handler's thread, so onPurchaseStateChange may touch views. The
        // arguments are final so the Runnable can capture them.
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
