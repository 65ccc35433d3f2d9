/*
 * Debug settings screen whose switches act on the app's default shared preferences. onStart
 * registers this fragment as a change listener and onStop removes it, so onSharedPreferenceChanged
 * only reacts while the screen is started. It dispatches on the changed key. Three keys work as
 * one-shot triggers: when switched on they run an action, then write false back to storage and
 * uncheck the matching TwoStatePreference. A static helper also stores the names of attached
 * virtual devices under a fixed key.
 */
package com.torvibex.tcplugins_ntfs_rp.screen;

import app.billing.BillingConnector;
import app.billing.BillingFactory;
import app.billing.Purchase2;

import analytics.AnalyticsBuilder;

import apprate.AppRateManager;

import app.ui2.MessageDialog;
import app.ui2.SettingsFragment;

import consent.BillingError;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.StyleIds;

import java.util.HashSet;
import java.util.List;

public class TestModeSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key under which saveAttachedVirtualDevices stores the device names as a string set.
     */
    private static final String LAST_ATTACHED_VIRTUAL_DEVICES = "auto_attach_last_attached_virtual_devices_list";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Passing null as the root key loads the whole hierarchy from StyleIds.preferences and
        // ignores rootKey.
        setPreferencesFromResource(StyleIds.preferences, null);
    }

    public static boolean isTestModeEnabled(Context ctx) {
        return false;
    }

    public static String[] getTestPackages(Context ctx) {
        return null;
    }

    public static void saveAttachedVirtualDevices(Context ctx, List<String> attachedDevices) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // Copying into a HashSet drops order and duplicates, so ["a", "b", "a"] is stored as {"a",
        // "b"}.
        edit.putStringSet(LAST_ATTACHED_VIRTUAL_DEVICES, new HashSet<>(attachedDevices));
        // commit() writes synchronously before returning, unlike the apply() calls used elsewhere
        // in this class.
        edit.commit();
    }

    private void consumeTestPurchases(final SharedPreferences sharedPreferences) {
        // The switch is reset only in the success branch of the history callback; on an error it
        // stays on and only a log entry is made.
        new BillingFactory().createBillingService().queryHistory(getActivity(), new BillingConnector.QueryCallback() {
            @Override
            public void onQueryResult(BillingError error, List<Purchase2> purchase) {
                if (error == null) {
                    // Writing false fires onSharedPreferenceChanged again for this key, but its
                    // getBoolean check then reads false, so the action does not repeat.
                    sharedPreferences.edit().putBoolean("consume_test_purchases", false).apply();
                    TwoStatePreference consumePurchases = (TwoStatePreference) findPreference("consume_test_purchases");
                    consumePurchases.setChecked(false);

                    // The fragment may be detached by the time the callback runs, so getContext()
                    // can be null; only the toasts are guarded against that.
                    Context context = getContext();
                    if (purchase.isEmpty()) {
                        if (context != null)
                            Toast.makeText(context, "Nothing to consume", Toast.LENGTH_LONG).show();
                    } else {
                        // A purchases-changed broadcast is sent only when the history is
                        // non-empty.
                        RootActivity.sendPurchasesChangedBroadcast(context);
                        if (context != null)
                            Toast.makeText(context, "Purchases consumed", Toast.LENGTH_LONG).show();
                    }
                } else
                    PluginLog.logIfEnabled("Failed to consume test purchases", error);

            }
        });
    }

    /**
     * Clears the trigger switch, then shows the rate state in a dialog. appRate.toString() is
     * evaluated before reset() runs, so the dialog shows the state from before the reset.
     */
    private void resetAppRatePreference(SharedPreferences sharedPreferences) {
        // Turn off the preference immediately
        sharedPreferences.edit().putBoolean("reset_apprate_preference", false).apply();
        TwoStatePreference resetAppratePreference = findPreference("reset_apprate_preference");
        resetAppratePreference.setChecked(false);

        // Show debug info, then reset the status
        AppRateManager appRate = AppRateManager.getInstance(getContext());
        MessageDialog.newForMessage(getParentFragmentManager(), "com.torvibex.tcplugins_ntfs_rp.screen.TestModeSettingsFragment.RESET_APPRATE_DIALOG_TAG", appRate.toString());
        appRate.reset();
    }

    /**
     * The listener registered here is removed in onStop. The two calls must stay paired, or a detached
     * fragment keeps receiving changes.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Listen for changed settings
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unlisted keys fall through the switch and are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        switch (key) {
            case "show_apprate_preference": {
                // Reacts only to true, so the false written back just below makes the re-entrant
                // call do nothing.
                if (sharedPreferences.getBoolean("show_apprate_preference", false)) {
                    // Turn off the preference immediately
                    sharedPreferences.edit().putBoolean("show_apprate_preference", false).apply();
                    TwoStatePreference showApprate = findPreference("show_apprate_preference");
                    showApprate.setChecked(false);

                    // Show debug info
                    MessageDialog.newForMessage(getParentFragmentManager(), "com.torvibex.tcplugins_ntfs_rp.screen.TestModeSettingsFragment.APPRATE_PREFERENCE_DIALOG_TAG", AppRateManager.getDebugInfo(getContext()));

                }
                break;
            }
            case "consume_test_purchases": {
                if (sharedPreferences.getBoolean("consume_test_purchases", false)) {

                    consumeTestPurchases(sharedPreferences);

                }
                break;
            }
            case "reset_apprate_preference": {
                if (sharedPreferences.getBoolean("reset_apprate_preference", false)) {

                    resetAppRatePreference(sharedPreferences);
                }
                break;
            }
            case "test_news_distribution": {
                // Unlike the trigger switches, this key acts in both directions: on subscribes to
                // "TEST_NEWS", off unsubscribes. After either, the news subscription settings are
                // reapplied.
                if (sharedPreferences.getBoolean("test_news_distribution", false))
                    new AnalyticsBuilder().withContext(getContext()).subscribe("TEST_NEWS");
                else new AnalyticsBuilder().withContext(getContext()).unsubscribe("TEST_NEWS");

                SettingsFragment.applyNewsSubscription(getActivity(), sharedPreferences, false);
                break;
            }
            case "debug_trace_logs":
                // The stored value is mirrored into PluginLog every time the switch changes.
                PluginLog.setEnabled(sharedPreferences.getBoolean("debug_trace_logs", false));
                break;
        }

    }
}
