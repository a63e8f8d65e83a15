/*
 * Reports whether the active network uses cellular, Wi-Fi or Ethernet transport. It returns false
 * for a null context, a missing connectivity service, no active network, or any other transport,
 * and never tests whether the network actually reaches the internet.
 */
package com.v1.v1golf2.library.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class NetworkConnectionUtils {
    /**
     * getActiveNetwork and getNetworkCapabilities exist from API 23; the annotation suppresses the
     * lint warning for them.
     */
    @SuppressLint("NewApi")
    public static boolean isOnline(Context context) {
        boolean networkOnline = false;

        if (context == null) {
            return false;
        }

        ConnectivityManager mConnMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (mConnMan == null) {
            return false;
        }

        NetworkCapabilities capabilities = mConnMan.getNetworkCapabilities(mConnMan.getActiveNetwork());

        if (capabilities == null) {
            return false;
        }

        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            // network is CELLULAR
            networkOnline =  true;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            networkOnline =  true;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            networkOnline =  true;
        }

        return networkOnline;
    }
}
