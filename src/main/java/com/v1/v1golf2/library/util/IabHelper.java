package com.v1.v1golf2.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

/**
 * In-app billing (version 3) helper: sets up the connection to the billing service, queries the
 * items the user owns, and starts purchases. The billing service here is the stand-in
 * InAppBillingService, which sells nothing: purchases end unpaid and the inventory holds only
 * what a test itself marked bought.
 *
 * Listener calls come on the main thread.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * InAppBillingService.requestPurchase's code is passed through unchanged; only 7 gets its own
     * message.
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    boolean mDebugLog = false;
    /**
     * Set only when billing is supported; every operation except startSetup needs it.
     */
    boolean mSetupDone = false;
    boolean mDisposed = false;

    // Only one asynchronous operation at a time
    final Object mAsyncInProgressLock = new Object();
    /**
     * Guarded by mAsyncInProgressLock. True from flagStartAsync until flagEndAsync.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The key verifies the signatures a store puts on its purchase data. The billing stand-in
     * sells nothing and signs nothing, so nothing is verified against it and nothing is passed
     * by it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an operation is asked for while another asynchronous one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Connects to the billing service and reports whether in-app billing is there. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // After dispose, this helper cannot be set up again; a new one is needed.
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        logDebug("Starting in-app billing setup.");
        IabResult result;
        // When billing is unsupported, mSetupDone stays false. startSetup may then be called
        // again, and other operations throw IllegalStateException. The listener is called before
        // this method returns, on the caller's thread.
        if (InAppBillingService.isBillingSupported()) {
            mSetupDone = true;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available.");
        }
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    /** Reads the user's purchases and their listings in the background. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                // Each owned entry is {sku, token}, and a listing is {title, description, price}.
                // An owned item without a listing still appears as a purchase.
                for (String[] owned : InAppBillingService.getPurchases()) {
                    inv.addPurchase(new Purchase(owned[0], owned[1]));
                    String[] details = InAppBillingService.getSkuDetails(owned[0]);
                    if (details != null) {
                        inv.addSkuDetails(new SkuDetails(owned[0], details[0], details[1], details[2]));
                    }
                }
                // The flag is cleared before the callback is posted, so the listener may start the
                // next operation at once.
                flagEndAsync();
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // A result that arrives after dispose is dropped.
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(
                                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the billing service to sell the item. A store would open its buy screen and report
     * through handleActivityResult; the stand-in opens none and answers at once, and its answer
     * is never a sale, so the listener hears the refusal and no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // The async flag is held only for this call, so a purchase started again from the listener
        // is not refused.
        int response = InAppBillingService.requestPurchase(sku);
        flagEndAsync();
        logDebug("Purchase of " + sku + " answered " + response);
        if (listener != null) {
            // The purchase passed to the listener is always null.
            listener.onIabPurchaseFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                    ? "Item already owned." : "Item is not for sale."), null);
        }
    }

    /**
     * Returns whether the activity result belonged to a purchase flow. No buy screen is ever
     * opened (see launchPurchaseFlow), so none does.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the helper; refused while an asynchronous operation runs. */
    public void dispose() throws IabAsyncInProgressException {
        // Only an operation already flagged blocks disposal.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation ("
                        + mAsyncOperation + ") is in progress.");
            }
        }
        logDebug("Disposing.");
        // Clearing mSetupDone makes later operations throw IllegalStateException.
        mSetupDone = false;
        mDisposed = true;
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The check and the set share one lock, so two threads cannot both start an operation.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
        }
    }

    void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            mAsyncOperation = "";
            mAsyncInProgress = false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("V1", "IabHelper: " + msg);
    }
}
