/* Stand-in for the Facebook SDK (login): signs in a local account on this device, no Facebook app or service behind it. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** No Facebook app behind the stand-in, so no app events are logged automatically. */
    public static boolean getAutoLogAppEventsEnabled() {
        // The SDK reads this flag from the app's manifest and defaults to true.
        return false;
    }

    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }
}
