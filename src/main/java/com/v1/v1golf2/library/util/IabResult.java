package com.v1.v1golf2.library.util;

/**
 * The outcome of an in-app billing operation: the billing service's response code and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only code 0 counts as success; ITEM_ALREADY_OWNED (7) is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * For example "IabResult: Setup successful. (response 0)".
     */
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
