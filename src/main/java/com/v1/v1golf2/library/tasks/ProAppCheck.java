/*
 * Asks the pro-app service, off the UI thread, whether the caller is authorized, and returns the
 * authorized, lock and notify values as strings in a three-slot array.
 */
package com.v1.v1golf2.library.tasks;

import android.os.AsyncTask;

import com.v1.v1golf2.library.API.AuthenticationException;
import com.v1.v1golf2.library.API.ProAppCheckService;
import com.v1.v1golf2.library.models.ProAppCheckResult;

import java.net.SocketTimeoutException;

public class ProAppCheck extends AsyncTask<String, Void, String[]> {

    private ProAppCheckService mProAppCheck;

    public ProAppCheck(ProAppCheckService proAppCheck) {
        mProAppCheck = proAppCheck;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        // Every exception is caught below, so after a failure the array still comes back with all
        // three entries null, and callers must handle that.
        String[] results = new String[3];

        try {
            // The order is reversed: the second task argument is passed first and the first is
            // passed second.
            ProAppCheckResult r = mProAppCheck.checkProApp(urls[1], urls[0]);

            results[0] = r.getAuthorizedAsString();
            results[1] = r.getLockFlagAsString();
            results[2] = r.getNotifyFlagAsString();

        } catch (AuthenticationException ae) {
            ae.printStackTrace();
        } catch (SocketTimeoutException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }
}
