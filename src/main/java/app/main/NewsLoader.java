/*
 * Loads the number of unread news items and delivers it as an Integer, or 0 while the news
 * subscription preference is off. The constructor schedules a state check through
 * NewsIntentService. onStartLoading builds the repository, registers for preference changes and
 * news data changes, then forces a load. onForceLoad starts an asynchronous unread check whose
 * callback, onResult, delivers the count, and onReset releases all of it.
 */
package app.main;

import app.loader.ValueLoader;
import app.news.NewsDatabaseHelper;
import app.news.NewsRepository;
import app.news.ResultListener;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torvibex.tcplugins_ntfs_rp.news.NewsIntentService;

public class NewsLoader extends ValueLoader<Integer> implements ResultListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private NewsRepository subscription = null;
    private ContentObserver observer = null;

    public NewsLoader(Context context) {
        super(context);
        NewsIntentService.scheduleStateCheck(context);
    }

    @Override
    public void onResult(boolean success) {
        if (subscription != null) {
            // Ignores the success flag and delivers whatever count the repository holds; after
            // onReset the null repository means late callbacks deliver nothing.
            deliverValue(subscription.countUnread());
        }
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the subscription flag and the test distribution key trigger a reload; every other
        // preference key is ignored.
        if ("news_subscription_2018_07".equals(key)
                || "test_news_distribution".equals(key)) {
            onContentChanged();
        }
    }

    @Override
    protected void onForceLoad() {
        if (readSubscriptionPref()) {
            subscription.checkUnreadAsync((ContextWrapper) getContext(), this);
        } else {
            deliverValue(0);
        }
    }

    @Override
    protected void onReset() {
        subscription = null;
        if (observer != null) {
            getContext().getContentResolver()
                    .unregisterContentObserver(observer);
            observer = null;
        }
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStartLoading() {
        if (subscription == null) {
            subscription = new NewsRepository(getContext());

            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .registerOnSharedPreferenceChangeListener(this);

            if (observer == null) {
                // Re-delivers the unread count when the news data changes
                observer = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Skips changes this observer caused itself; any other change delivers the
                        // count directly, without a new asynchronous check.
                        if (!selfChange) {
                            deliverValue(isSubscribed(NewsLoader.this)
                                    ? getSubscription(NewsLoader.this).countUnread()
                                    : 0);
                        }
                    }
                };

                NewsDatabaseHelper.registerObserver(getContext(), observer);
            }

            forceLoad();
        } else {
            // On a later start the loader reloads when isStarted() reports true; otherwise it
            // redelivers the current count.
            if (isStarted()) {
                forceLoad();
            } else {
                deliverValue(readSubscriptionPref() ? subscription.countUnread() : 0);
            }
        }
    }

    private boolean readSubscriptionPref() {
        final Context ctx = getContext();
        // Defaults to false, so a missing preference counts as unsubscribed and yields 0.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean("news_subscription_2018_07", false);
    }

    /**
     * Package-level accessors that let the anonymous observer reach the loader's private state.
     */
    static NewsRepository getSubscription(NewsLoader loader) {
        return loader.subscription;
    }

    static boolean isSubscribed(NewsLoader loader) {
        return loader.readSubscriptionPref();
    }
}
