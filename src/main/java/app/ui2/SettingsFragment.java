/*
 * Shows the preference screen built from a resource and reacts to preference edits.
 * onCreatePreferences hides the news and analytics entries when those features are unavailable,
 * and before Android 10 it disables the theme category and adds a note at its top. Edits to the
 * analytics key switch analytics collection and log an event. Edits to the news subscription key
 * turn the news service on or off and may request notification permission, and edits to either
 * theme key reapply the theme through DeviceUtils.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import analytics.Analytics;
import analytics.AnalyticsBuilder;
import app.news.NewsHelper;
import app.util.AppUtils;
import app.util.DeviceUtils;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.StyleIds;

/**
 * Settings screen. It listens for preference changes only between onStart, which registers the
 * listener, and onStop, which removes it.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * AnalyticsBuilder.create may return no tracker, in which case nothing is logged.
     */
    private static void trackGaDisabled(Context context, boolean gaDisabled) {
        Analytics gaTracker = new AnalyticsBuilder().create(context);

        if (gaTracker != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ARG_GA_IS_DISABLED_VALUE", false);

            gaTracker.logEvent("GA_IS_DISABLED", bundle);
        }
    }

    /**
     * Same pattern as trackGaDisabled, for the news event.
     */
    private static void trackNewsDisabled(Context context, boolean newsDisabled) {
        Analytics gaTracker = new AnalyticsBuilder().create(context);

        if (gaTracker != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ARG_NEWS_ARE_DISABLED_VALUE", false);

            gaTracker.logEvent("NEWS_ARE_DISABLED", bundle);
        }
    }

    /**
     * The caption is stored under "caption" and read back in onStart to set the activity title.
     */
    public static SettingsFragment newInstance(String caption) {
        SettingsFragment instance = new SettingsFragment();

        Bundle args = new Bundle();
        args.putString("caption", caption);
        instance.setArguments(args);

        return instance;
    }

    public static void onFacebookNewsChanged(Context context, SharedPreferences prefs) {
        prefs.getBoolean("facebook_news_subscription", true);
    }

    /**
     * Reads the subscription flag with a default of false. Only a non-null activity gets the
     * service switched and the event logged, while the permission request runs whenever the flag
     * is set or forceAsking is true.
     */
    public static void applyNewsSubscription(Activity activity,
        SharedPreferences prefs, boolean forceAsking) {
        boolean subscribed = prefs.getBoolean("news_subscription_2018_07", false);

        if (activity != null) {
            NewsHelper.setServiceEnabled(activity.getApplicationContext(), subscribed);
            trackNewsDisabled(activity.getApplicationContext(), subscribed);
        }

        if (subscribed || forceAsking) {
            AppUtils.requestNotificationPermission(activity);
        }
    }

    /**
     * Preference lookups in onCreatePreferences are passed straight in, so a null preference is skipped here rather
     * than checked at each call.
     */
    private static void setPreferenceVisible(Preference preference, boolean visible) {
       if (preference != null) {
           preference.setVisible(visible);
       }
    }

    
    @Override
    public void onStart() {
        super.onStart();

        if (getArguments() != null) {
            getActivity().setTitle(getArguments().getString("caption"));
        }

        // This must be the same preferences source that onStop unregisters from, so registration and
        // removal stay paired.
        final SharedPreferences prefs =
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        final SharedPreferences prefs =
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys not listed below are ignored.
        if (TextUtils.equals(key, "ga_adjustment")) {
            // A tracker is built for each edit; if none is available, the edit is ignored.
            final Analytics gaTracker = new AnalyticsBuilder().create(getContext());

            if (gaTracker != null) {
                // Both branches log the event while collection is on: a true value enables
                // collection before logging, and a false value logs before collection is turned
                // off.
                boolean gaDisabled = prefs.getBoolean(key, true);

                if (gaDisabled) {
                    gaTracker.setCollectionEnabled(gaDisabled);
                    trackGaDisabled(getContext(), gaDisabled);
                } else {
                    trackGaDisabled(getContext(), gaDisabled);
                    gaTracker.setCollectionEnabled(gaDisabled);
                }
            }
        } else if (TextUtils.equals(key, "news_subscription_2018_07")) {
            // false here, so an edit only asks for permission when the new value subscribes.
            applyNewsSubscription(getActivity(), prefs, false);
        } else if (TextUtils.equals(key, "facebook_news_subscription")) {
            onFacebookNewsChanged(getContext(), prefs);
        } else if (TextUtils.equals(key, "use_system_theme") ||
            TextUtils.equals(key, "dark_theme_on")) {
            DeviceUtils.applyTheme(getContext(), prefs); 
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A null root key loads the whole hierarchy from the resource.
        setPreferencesFromResource(StyleIds.settings_preferences, null);

        Context context = getContext();
        androidx.preference.PreferenceManager preferences = getPreferenceManager();

        if (preferences != null) {
            setPreferenceVisible(
                preferences.findPreference("news_subscription_2018_07"),
                NewsHelper.isNewsEnabled());

            setPreferenceVisible(
                preferences.findPreference("ga_adjustment"),
                new AnalyticsBuilder().isAvailable());

            // Below Android 10 the theme category is disabled and gets an extra note preference.
            // Order -1 places the note ahead of the category's inflated entries, whose orders
            // start at 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                PreferenceCategory theme = (PreferenceCategory)preferences.findPreference("theme_category");

                if (theme != null && context != null) {
                    theme.setEnabled(false);

                    Preference preference = new Preference(context);

                    preference.setOrder(-1);
                    preference.setSummary(StringIds.theme_category_note);
                    theme.addPreference(preference);
                }
            }
        }
    }
}
