/*
 * Loads the five native libraries in array order through System.loadLibrary, logging each name
 * before it loads.
 */
package com.v1.v1golf2.library.util;

import android.util.Log;

public class SharedObjects {

    // Loaded in the order listed
    static final String[] libs = new String[] {
            "avutil",
            "swresample",
            "avcodec",
            "avformat",
            "V1Analysis"
    };

    public static void loadAnalysisSo() {
        // Locking on the shared array means concurrent callers load the list one after another
        // rather than at the same time.
        synchronized (libs) {

            for (int i = 0; i < libs.length; i++) {

                Log.d("V1JNI", "Loading shared object " + libs[i] + "...");

                System.loadLibrary(libs[i]);
            }
        }
    }
}
