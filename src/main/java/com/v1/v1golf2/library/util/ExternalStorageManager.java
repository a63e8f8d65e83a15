/*
 * Collects storage facts for logging and for Intercom user attributes. getExternalStorageInfo
 * treats a second app-specific external files directory as a secondary volume. When it is present,
 * its total and used sizes are logged through getSize; otherwise "Unknown" is sent for free space
 * and path. In both cases it reports whether primary external storage is mounted.
 */
package com.v1.v1golf2.library.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import java.io.File;

public class ExternalStorageManager {

    /**
     * Binary units: mega is 1,048,576, giga 1,073,741,824 and tera 1,099,511,627,776 bytes.
     */
    static long kilo = 1024;
    static long mega = kilo * kilo;
    static long giga = mega * kilo;
    static long tera = giga * kilo;

    public static void getExternalStorageInfo(Context context){
        File[] allPaths = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 is the primary volume and index 1 the first secondary one; entries can be null
        // for unavailable volumes, which is why both are checked.
        if (allPaths.length > 1&&allPaths[0] != null && allPaths[1] != null) {
            Log.d("External Storage Memory","is present");
            long total = getTotalStorageInfo(allPaths[1].getPath());
            long used = getUsedStorageInfo(allPaths[1].getPath());

            Log.d("Total External Mem:",getSize(total));
            Log.d("Used External Mem:",getSize(used));
            Log.d("Storage path:",allPaths[1].getPath());

        } else {
            UserAttributes userAttributes = new UserAttributes.Builder()
                    .withCustomAttribute("Android_External_Free_Space", "Unknown")
                    .build();
            Intercom.client().updateUser(userAttributes);

            UserAttributes pathAtt = new UserAttributes.Builder()
                    .withCustomAttribute("Android_External_Storage_Path", "Unknown")
                    .build();
            Intercom.client().updateUser(pathAtt);
        }

        if (!isExternalStorageWritable()) {
            UserAttributes extWritten = new UserAttributes.Builder()
                    .withCustomAttribute("Android_External_Storage", false)
                    .build();
            Intercom.client().updateUser(extWritten);
        } else {
            UserAttributes extWritten = new UserAttributes.Builder()
                    .withCustomAttribute("Android_External_Storage", true)
                    .build();
            Intercom.client().updateUser(extWritten);
        }
    }

    public static long getTotalStorageInfo(String path) {
        StatFs stat = new StatFs(path);
        long total = stat.getTotalBytes();
        return total;
    }

    public static long getUsedStorageInfo(String path) {
        StatFs stat = new StatFs(path);
        // Used space is total minus the bytes available to the app; for example, 64 GiB total with
        // 10 GiB available gives 54 GiB.
        long used = stat.getTotalBytes() - stat.getAvailableBytes();
        return used;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the largest unit not above the size and formats it to two decimals with the default
     * locale and no unit suffix; for example, 1,572,864 bytes lands in the mega range and gives
     * 1.50, while anything under 1024 returns the raw count plus " Bytes".
     */
    public static String getSize(long size) {

        double k = size / (double) kilo;
        double m = ((size / (double) kilo) / (double) kilo);
        double g = (((size / (double) kilo) / (double) kilo) / (double) kilo);
        double t = ((((size / (double) kilo) / (double) kilo) / (double) kilo) / (double) kilo);

        if (size < kilo) {
            return size + " Bytes";
        } else if (size >= kilo && size < mega) {
            return String.format("%.2f", k);
        } else if (size >= mega && size < giga) {
            return String.format("%.2f", m);
        } else if (size >= giga && size < tera) {
            return String.format("%.2f", g);
        } else if (size >= tera) {
            return String.format("%.2f", t);
        }
        return "";
    }
}
