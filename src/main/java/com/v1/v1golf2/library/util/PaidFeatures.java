/*
 * Decides whether the user has plus or premium paid features, caching each answer in default
 * shared preferences under its own flag and timestamp for 24 hours. While an answer is fresh the
 * stored flag is returned; otherwise a network check runs as an AsyncTask on the thread pool and
 * the caller blocks on get() for its result. The premium check first looks for an unlocker app,
 * then asks the legacy license service with the device ANDROID_ID and Google account. The plus
 * check picks a JSON or legacy service by build flag.
 */
package com.v1.v1golf2.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.v1.v1golf2.library.API.V1PlusCheck;
import com.v1.v1golf2.library.API.V1PlusCheckService;
import com.v1.v1golf2.library.BuildConfig;
import com.v1.v1golf2.library.LegacyAPI.LegacyLicenseCheckService;
import com.v1.v1golf2.library.LegacyAPI.LegacyV1PlusCheckService;
import com.v1.v1golf2.library.models.User;
import com.v1.v1golf2.library.tasks.PremiumCheck;
import com.v1.v1golf2.library.tasks.V1GolfPlus;

import java.util.concurrent.ExecutionException;

public class PaidFeatures {
    public static final String VALUE_KEY_PREMIUM = "PremiumFlag";
    public static final String VALUE_KEY_PLUS = "PaidFlag";
    public static final String CACHE_KEY_PREMIUM = "PremiumFlagUpdatedAt";
    public static final String CACHE_KEY_PLUS = "PlusFlagUpdatedAt";
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    protected static long timeout = 1000 * 60 * 60 * 24;

    /**
     * Reads only the stored flags from the preferences passed in and starts no check.
     */
    public static boolean hasPaidFeaturesCached(SharedPreferences userPreferences) {
        boolean hasPaidFeaturesLocalPaidFeatures = userPreferences.getBoolean(VALUE_KEY_PLUS, false);
        boolean hasPaidFeaturesLocalPremiumFeatures = userPreferences.getBoolean(VALUE_KEY_PREMIUM, false);
        return hasPaidFeaturesLocalPaidFeatures || hasPaidFeaturesLocalPremiumFeatures;
    }

    public static boolean hasPaidFeatures(Context context, User user) {
        // Plus is tested first, and short-circuiting means the premium check, possibly a network
        // call, runs only when plus is false.
        return hasPlusFeatures(context, user) || hasPremiumFeatures(context, user);
    }

    public static boolean hasPremiumFeatures(Context context, User user) {
        return hasPremiumFeatures(context, user, false);
    }

    public static boolean hasPremiumFeatures(Context context, User user, boolean forceRecheck) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTimeUpdated = sharedPreferences.getLong(CACHE_KEY_PREMIUM, 0);
        // A missing timestamp defaults to 0, so the first call always rechecks; after an update at
        // time T, the cached flag is used while the current time is at most T plus 86,400,000.
        if (forceRecheck || lastTimeUpdated + timeout < System.currentTimeMillis()) {
            boolean isUnlockerInstalled = Utils.checkForUnlocker(context);
            // An installed unlocker settles premium as true without any network call, and that
            // answer is cached for a day.
            if (isUnlockerInstalled) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(CACHE_KEY_PREMIUM, System.currentTimeMillis());
                editor.putBoolean(VALUE_KEY_PREMIUM, true);
                editor.apply();
                return true;
            }
            String androidHardwareId = "";
            try {
                // A failure to read ANDROID_ID is ignored and the check still runs.
                androidHardwareId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {

            }
            boolean isUserPaid = doPremiumCheck(androidHardwareId, user.getGoogleAccount());

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(CACHE_KEY_PREMIUM, System.currentTimeMillis());
            // The result is cached even when false, including a false from a failed check, so it
            // is not retried until the day passes or forceRecheck is set.
            editor.putBoolean(VALUE_KEY_PREMIUM, isUserPaid);
            editor.apply();

            return isUserPaid;
        } else {
            return sharedPreferences.getBoolean(VALUE_KEY_PREMIUM, false);
        }
    }

    public static boolean hasPlusFeatures(Context context, User user) {
        return hasPlusFeatures(context, user, false);
    }

    public static boolean hasPlusFeatures(Context context, User user, boolean forceRecheck) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTimeUpdated = sharedPreferences.getLong(CACHE_KEY_PLUS, 0);
        if (forceRecheck || lastTimeUpdated + timeout < System.currentTimeMillis()) {
            // Sends the login id with type "0" and empty token and package name.
            boolean isUserPaid = doPlusCheck(user.getLoginId(), "0", "", "");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(CACHE_KEY_PLUS, System.currentTimeMillis());
            editor.putBoolean(VALUE_KEY_PLUS, isUserPaid);
            editor.apply();

            return isUserPaid;
        } else {
            return sharedPreferences.getBoolean(VALUE_KEY_PLUS, false);
        }
    }

    protected static boolean doPremiumCheck(String androidHardwareId, String googleAccount) {
        LegacyLicenseCheckService apiService = new LegacyLicenseCheckService();
        PremiumCheck premiumCheck = new PremiumCheck(apiService, googleAccount, androidHardwareId);

        boolean isPremium = false;
        try {
            // get() blocks the calling thread until the task ends; ExecutionException or
            // InterruptedException leave the answer false.
            isPremium = premiumCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (ExecutionException | InterruptedException ignored) {

        }
        return isPremium;
    }

    public static boolean doPlusCheck(String accountId, String type, String token, String packageName) {
        V1PlusCheckService v1PlusCheckService = getV1PlusCheckService();
        V1GolfPlus v1GolfPlus = new V1GolfPlus(v1PlusCheckService, accountId, type, token, packageName);

        boolean hasPlus = false;
        try {
            hasPlus = v1GolfPlus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (ExecutionException | InterruptedException ignored) {

        }

        return hasPlus;
    }

    private static V1PlusCheckService getV1PlusCheckService() {
        // The build flag decides which plus-check service is used: the JSON one when set, the
        // legacy one otherwise.
        if (BuildConfig.useJsonApi) {
            return new V1PlusCheck();
        }

        return new LegacyV1PlusCheckService();
    }
}
