// Stand-in for the Facebook SDK (com.facebook; the served AAR needs the vendor app id and its servers, so it cannot start here): SDK settings, kept in memory.
package com.facebook;

public final class FacebookSdk {

    private static boolean initialized;
    private static boolean autoInitEnabled;
    private static boolean autoLogAppEventsEnabled;
    private static boolean advertiserIDCollectionEnabled;

    private FacebookSdk() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static synchronized void fullyInitialize() {
        initialized = true;
    }

    public static synchronized void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static synchronized void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }
}
