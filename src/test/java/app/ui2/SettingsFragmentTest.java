/*
 * Toggles switches on the Settings screen opened from the drawer and checks the result in the
 * default shared preferences and in the app's behavior. The first test turns on the dark theme and
 * news switches, then ends the activity and starts a new one to show the switches read their saved
 * state back. The second turns usage statistics off and on again and checks that
 * AnalyticsBuilder.isAvailable follows each change.
 */
package app.ui2;

import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;

import analytics.AnalyticsBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings switches the theme and news, and the choice holds after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void themeAndNewsChoicesHoldAfterRestart() {
        ActivityController<RootActivity> controller = RootScreens.start();
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) RootScreens.open(controller.get(), R.id.nav_settings);
        TwoStatePreference dark = settings.findPreference("dark_theme_on");
        TwoStatePreference news = settings.findPreference("news_subscription_2018_07");
        // Both switches start off, since one click each leaves them on.
        dark.performClick();
        news.performClick();
        RootScreens.settle();
        // Reading the stored values directly proves the clicks were saved, not only shown on
        // screen.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("dark_theme_on", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("news_subscription_2018_07", false));

        // The whole lifecycle is run down before a new controller starts, so the reopened screen
        // has nothing in memory to reuse and must read the saved values.
        controller.pause().stop().destroy();
        ActivityController<RootActivity> again = RootScreens.start();
        PreferenceFragmentCompat reopened =
                (PreferenceFragmentCompat) RootScreens.open(again.get(), R.id.nav_settings);
        assertTrue(((TwoStatePreference) reopened.findPreference("dark_theme_on")).isChecked());
        assertTrue(((TwoStatePreference) reopened.findPreference("news_subscription_2018_07")).isChecked());
    }

    @Test
    public void turningUsageStatisticsOffStopsTheirCollection() {
        ActivityController<RootActivity> controller = RootScreens.start();
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) RootScreens.open(controller.get(), R.id.nav_settings);
        TwoStatePreference statistics = settings.findPreference("ga_adjustment");
        // The switch starts on: one click makes collection unavailable and a second click brings
        // it back.
        statistics.performClick();
        RootScreens.settle();
        // A fresh AnalyticsBuilder is made for each check, so each one reflects the switch as it
        // stands at that moment.
        assertFalse(new AnalyticsBuilder().isAvailable());

        statistics.performClick();
        RootScreens.settle();
        assertTrue(new AnalyticsBuilder().isAvailable());
        controller.pause().stop().destroy();
    }
}
