/*
 * Runs a single V1PlusCheckService.checkPlus call off the UI thread with the account id, type,
 * token and package name given at construction, and yields its Boolean as the task result, which
 * PaidFeatures waits for with get().
 */
package com.v1.v1golf2.library.tasks;

import android.os.AsyncTask;

import com.v1.v1golf2.library.API.V1PlusCheckService;

public class V1GolfPlus extends AsyncTask<Void, Void, Boolean> {

    private final String packageName;
    private final String token;
    private final String type;
    private final String accountId;

    private V1PlusCheckService v1PlusCheckService = null;

    public V1GolfPlus(V1PlusCheckService service, String accountId, String type, String token, String packageName) {
        this.packageName = packageName;
        this.token = token;
        this.type = type;
        this.accountId = accountId;
        v1PlusCheckService = service;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        return v1PlusCheckService.checkPlus(accountId, type, token, packageName);
    }
}
