/*
 * Runs a legacy license check on a background thread and reports whether the account has paid.
 * doInBackground sends the device build fields, the default locale's country, the hardware id and
 * the account id to the service, then reads the "PaidFlag" entry from the returned map; an
 * IOException yields false.
 */
package com.v1.v1golf2.library.tasks;

import android.os.AsyncTask;
import android.os.Build;

import com.v1.v1golf2.library.LegacyAPI.LegacyLicenseCheckService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class PremiumCheck extends AsyncTask<Void, Void, Boolean> {

    private final String sHardwareId;
    private final String sAccountID;
    private LegacyLicenseCheckService v1PremiumCheckService;

    public PremiumCheck(LegacyLicenseCheckService svc, String accountID, String hardwareId) {
        sHardwareId = hardwareId;
        sAccountID = accountID;
        v1PremiumCheckService = svc;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> hmLicense;
        try {
            hmLicense = v1PremiumCheckService.doLicenseCheck(Build.PRODUCT, Build.ID, "null",
                    Locale.getDefault().getCountry(), sHardwareId, Build.SUPPORTED_ABIS[0], Build.VERSION.RELEASE,
                    0, true, sAccountID);
        } catch(IOException e) {
            return false;
        }

        // parseBoolean ignores case, so "True" or "true" give true; a missing key falls back to
        // "False", and any other text also gives false.
        return Boolean.parseBoolean(hmLicense.getOrDefault("PaidFlag", "False"));
    }

}
