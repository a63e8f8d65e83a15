// Stand-in for the Intercom messenger SDK (not served here): a client with no server behind it.
// It keeps only what it is told, the launcher visibility; events and user updates go nowhere.
package io.intercom.android.sdk;

import java.util.Map;

public final class Intercom {
    public enum Visibility { VISIBLE, GONE }

    private static final Intercom CLIENT = new Intercom();
    private Visibility launcherVisibility = Visibility.GONE;

    private Intercom() { }

    public static Intercom client() { return CLIENT; }

    /**
     * Does nothing in this stub, unlike the Intercom SDK, which sends the event to Intercom.
     */
    public void logEvent(String eventName, Map<String, ?> metaData) { }

    public void updateUser(UserAttributes userAttributes) { }

    public void setLauncherVisibility(Visibility visibility) { launcherVisibility = visibility; }

    public Visibility getLauncherVisibility() { return launcherVisibility; }

    public void logout() { launcherVisibility = Visibility.GONE; }
}
