// Stand-in for the Cast Companion Library's DataCastManager (Google Cast is not served): no Cast
// device is ever found here, so the manager is never connected and refuses to send.
package com.google.android.libraries.cast.companionlibrary.cast;

public class DataCastManager {
    private static DataCastManager instance;

    /**
     * The library throws here until initialized.
     */
    public static synchronized DataCastManager getInstance() {
        if (instance == null) instance = new DataCastManager();
        return instance;
    }

    public boolean isConnected() {
        return false;
    }

    public void sendDataMessage(String message, String namespace) {
        throw new IllegalStateException("No Cast device is connected");
    }
}
