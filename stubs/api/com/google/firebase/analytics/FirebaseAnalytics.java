// Stand-in for com.google.firebase:firebase-analytics's FirebaseAnalytics (Google's Maven only): records
// the events, screens and user properties it is given in memory, where tests can read them
// (getLoggedEvents); while collection is turned off, nothing is recorded.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private static final List<Event> events = new ArrayList<>();
    private static final Map<String, String> userProperties = new HashMap<>();
    private static boolean collectionEnabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            if (collectionEnabled) {
                // No check of the event name or parameters here, where Firebase drops names that
                // are reserved or too long.
                events.add(new Event(name, params != null ? new Bundle(params) : null));
            }
        }
    }

    public void setUserProperty(String name, String value) {
        synchronized (events) {
            if (collectionEnabled) {
                userProperties.put(name, value);
            }
        }
    }

    /**
     * The activity is ignored and the screen is logged at once from any thread, where Firebase
     * requires the main thread.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride);
        logEvent("screen_view", params);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        synchronized (events) {
            collectionEnabled = enabled;
        }
    }

    /** The events recorded so far, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
