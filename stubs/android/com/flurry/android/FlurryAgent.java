// Stand-in for Flurry Analytics' FlurryAgent in the older API the app calls (the served Flurry
// releases no longer have these members): analytics that record nothing and send nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    private FlurryAgent() { }

    public static void onStartSession(Context context, String apiKey) { }

    public static void onEndSession(Context context) { }

    public static void onPageView() { }

    public static void onEvent(String eventId) { }

    public static void onEvent(String eventId, Map<String, String> parameters) { }
}
