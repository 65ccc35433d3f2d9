/*
 * Creates Analytics objects; every factory method ends in withContext, which wraps the given
 * context (an Activity counts as one), so the methods differ only in name.
 */
package analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Makes the Analytics for a context (the callers' spellings: withContext, build, create,
 * setContext, forActivity).
 */
public class AnalyticsBuilder {

    /**
     * A null context is accepted and gives an Analytics that skips its Firebase Analytics calls.
     */
    public Analytics withContext(Context context) {
        return new Analytics(context);
    }

    public Analytics build(Context context) {
        return withContext(context);
    }

    public Analytics create(Context context) {
        return withContext(context);
    }

    public Analytics setContext(Context context) {
        return withContext(context);
    }

    public Analytics forActivity(Activity activity) {
        return withContext(activity);
    }

    /**
     * Whether analytics collection is on (see Analytics.setCollectionEnabled).
     */
    public boolean isAvailable() {
        return Analytics.isCollectionEnabled();
    }
}
