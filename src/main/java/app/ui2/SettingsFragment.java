package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.analytics.Analytics;
import app.analytics.AnalyticsBuilder;
import app.news.NewsHelper;
import app.util.AppUtils;
import app.util.DeviceUtils;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.StyleIds;

/**
 * Settings screen. It listens for preference changes only between j1, which registers the
 * listener, and k1, which removes it.
 */
public class SettingsFragment extends androidx.preference.h_2
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static void trackGaDisabled(Context context, boolean gaDisabled) {
        Analytics gaTracker = new AnalyticsBuilder().create(context);

        if (gaTracker != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ARG_GA_IS_DISABLED_VALUE", false);

            gaTracker.logEvent("GA_IS_DISABLED", bundle);
        }
    }

    private static void trackNewsDisabled(Context context, boolean newsDisabled) {
        Analytics gaTracker = new AnalyticsBuilder().create(context);

        if (gaTracker != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("ARG_NEWS_ARE_DISABLED_VALUE", false);

            gaTracker.logEvent("NEWS_ARE_DISABLED", bundle);
        }
    }

    /**
     * The caption is stored under "caption" and read back in j1 to set the activity title.
     */
    public static SettingsFragment newInstance(String caption) {
        SettingsFragment instance = new SettingsFragment();

        Bundle args = new Bundle();
        args.putString("caption", caption);
        instance.W1(args);

        return instance;
    }

    public static void onFacebookNewsChanged(Context context, SharedPreferences prefs) {
        prefs.getBoolean("facebook_news_subscription", true);
    }

    /**
     * Keeps the news service in line with the stored subscription. With a null activity, the
     * service and tracking steps are skipped. The permission request still runs when subscribed or
     * when forceAsking is set.
     */
    public static void applyNewsSubscription(Activity activity,
        SharedPreferences prefs, boolean forceAsking) {
        // A missing key counts as not subscribed.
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
     * Preference lookups in t2 are passed straight in, so a null preference is skipped here rather
     * than checked at each call.
     */
    private static void setPreferenceChecked(Preference preference, boolean checked) {
       if (preference != null) {
           preference.N0(checked);
       }
    }

    
    @Override
    public void j1() {
        super.j1();

        if (G() != null) {
            B().setTitle(G().getString("caption"));
        }

        // This must be the same preferences source that k1 unregisters from, so registration and
        // removal stay paired.
        final SharedPreferences prefs =
            androidx.preference.k_2.b(I());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void k1() {
        super.k1();

        final SharedPreferences prefs =
            androidx.preference.k_2.b(I());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (false) {
            if (TextUtils.equals(key, "ga_adjustment")) {
                final Analytics gaTracker = new AnalyticsBuilder().create(I());

                if (gaTracker != null) {
                    boolean gaDisabled = prefs.getBoolean(key, true);

                    if (gaDisabled) {
                        gaTracker.setCollectionEnabled(gaDisabled);
                        trackGaDisabled(I(), gaDisabled);
                    } else {
                        trackGaDisabled(I(), gaDisabled);
                        gaTracker.setCollectionEnabled(gaDisabled);
                    }
                }
            }
        } else if (TextUtils.equals(key, "news_subscription_2018_07")) {
            // forceAsking is false here, so the permission is only requested when the subscription
            // is on.
            applyNewsSubscription(B(), prefs, false);
        } else if (TextUtils.equals(key, "facebook_news_subscription")) {
            onFacebookNewsChanged(I(), prefs);
        } else if (TextUtils.equals(key, "use_system_theme") ||
            TextUtils.equals(key, "dark_theme_on")) {
            // Either theme key re-applies the theme from the full preferences, not just the
            // changed value.
            DeviceUtils.applyTheme(I(), prefs); 
        }
    }

    @Override
    public void t2(Bundle savedInstanceState, String rootKey) {
        B2(StyleIds.settings_preferences, null);

        Context context = I();
        androidx.preference.k_2 preferences = o2();

        if (preferences != null) {
            setPreferenceChecked(
                preferences.a("news_subscription_2018_07"),
                NewsHelper.isNewsEnabled());

            setPreferenceChecked(
                preferences.a("ga_adjustment"),
                new AnalyticsBuilder().isAvailable());

            // Before API 29 the theme category is disabled, and a note row is appended below it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                PreferenceCategory theme = (PreferenceCategory)preferences.a("theme_category");

                // The context is needed to build the note preference, so without one the category
                // is left unchanged.
                if (theme != null && context != null) {
                    theme.z0(false);

                    Preference preference = new Preference(context);

                    preference.H0(-1);
                    preference.I0(StringIds.theme_category_note);
                    theme.U0(preference);
                }
            }
        }
    }
}
