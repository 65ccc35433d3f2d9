/*
 * Routes analytics calls to Firebase Analytics, exception reports to PluginLog, and push id and
 * topic calls to the Firebase instance-id and messaging singletons. The FirebaseAnalytics instance
 * is looked up from the stored context on every call, so each analytics method does nothing when
 * that context is null. The log, track, report and logException methods add no behaviour of their
 * own: they forward to logEvent or reportException.
 */
package analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;

/**
 * The app's analytics: events, screens and user properties go to Firebase Analytics, reported
 * exceptions to the app's debug trace log; also the push id and push topics of this app instance. Made by
 * AnalyticsBuilder; without a context only exceptions, the push id and topics can be used.
 */
public class Analytics {
    /**
     * Static and volatile, so a change made through one instance on any thread is what
     * isCollectionEnabled reports for all of them; it starts true.
     */
    private static volatile boolean collectionEnabled = true;

    /**
     * May be null; firebase() then yields null and the analytics calls are skipped.
     */
    private final Context context;

    Analytics(Context context) {
        this.context = context;
    }

    static boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    private FirebaseAnalytics firebase() {
        return context != null ? FirebaseAnalytics.getInstance(context) : null;
    }

    public void logEvent(String name, Bundle params) {
        FirebaseAnalytics firebase = firebase();
        if (firebase != null) {
            firebase.logEvent(name, params);
        }
    }

    public void log(String name, Bundle params) {
        logEvent(name, params);
    }

    public void track(String name, Bundle params) {
        logEvent(name, params);
    }

    public void trackScreen(Activity activity, String screenName, String screenClass) {
        FirebaseAnalytics firebase = firebase();
        if (firebase != null) {
            firebase.setCurrentScreen(activity, screenName, screenClass);
        }
    }

    public void setProperty(String name, String value) {
        FirebaseAnalytics firebase = firebase();
        if (firebase != null) {
            firebase.setUserProperty(name, value);
        }
    }

    /**
     * The shared flag is set first, so it changes even when this instance has no context and
     * Firebase is never told.
     */
    public void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        FirebaseAnalytics firebase = firebase();
        if (firebase != null) {
            firebase.setAnalyticsCollectionEnabled(enabled);
        }
    }

    public void reportException(Throwable throwable) {
        PluginLog.logIfEnabled("Reported exception", throwable);
    }

    public void report(Throwable throwable) {
        reportException(throwable);
    }

    public void logException(Throwable throwable) {
        reportException(throwable);
    }

    public String getPushId() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public void subscribe(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public void unsubscribe(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
