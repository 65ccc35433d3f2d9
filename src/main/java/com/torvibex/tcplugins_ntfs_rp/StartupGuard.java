/*
 * Runs startup checks for an activity. A Google Play services check shows at most one resolution
 * dialog per activity, and those dialogs are kept in a static WeakHashMap. A Firebase Remote
 * Config chain loads defaults, sets a fetch interval, then fetches and activates. A separate path
 * opens RootActivity once the defaults load. checkPlayServices dismisses any earlier dialog before
 * showing a new one, and task listeners are registered with the activity as their scope.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class StartupGuard {

    /**
     * The request code is computed once at class load, so every dialog from this class uses the
     * same one.
     */
    private static final int playServicesRequestCode = AppUtils.nextUniqueRequestCode();
    // One resolution dialog per activity; weak keys so finished activities are not retained
    private static final Map<Activity, Dialog> dialogs = new WeakHashMap<>();

    /**
     * Finishes the activity when the user cancels the dialog. The weak reference lets an activity
     * that has already been collected be skipped, so the dialog does not keep it alive.
     */
    private static class FinishOnCancelListener implements DialogInterface.OnCancelListener {

        private final WeakReference<Activity> activityRef;

        FinishOnCancelListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * The Void argument is ignored, and if the activity is already gone nothing starts. Calling
     * finish after startActivity takes the startup activity off the back stack.
     */
    public static void onDefaultsLoaded(WeakReference<Activity> activityRef, Void task) {
        Activity activity = activityRef.get();
        if (activity != null) {
            Intent intent = new Intent(activity, RootActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static void fetchRemoteConfig(Activity activity) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Each step starts only after the previous one succeeds. A failure at any step ends the
        // chain silently, and activate runs only after a successful fetch.
        remoteConfig.setDefaultsAsync(StyleIds.a).addOnSuccessListener(activity, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // 12 hours, in seconds
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(1200 * 36).build();

                remoteConfig.setConfigSettingsAsync(configSettings).addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // fetch uses the same window as the settings, 1200 × 36 = 43200 seconds,
                        // so values cached more recently than that may be returned instead of a
                        // network fetch.
                        remoteConfig.fetch(1200 * 36).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    remoteConfig.activate();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public static void checkPlayServices(Activity activity) {
        // Clearing first keeps at most one tracked dialog per activity, even when this method runs
        // repeatedly.
        dismissPlayServicesDialog(activity);

        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        final int resultCode = availability.isGooglePlayServicesAvailable(activity);

        // SUCCESS counts as available. Errors the user cannot resolve show nothing and leave the
        // activity running.
        if (resultCode != ConnectionResult.SUCCESS && availability.isUserResolvableError(resultCode)) {
            final FinishOnCancelListener finishOnCancelListener = new FinishOnCancelListener(activity);
            Dialog dialog = availability.getErrorDialog(activity, resultCode, playServicesRequestCode,
                    finishOnCancelListener);
            // getErrorDialog can return null, and then nothing is shown or stored.
            if (dialog != null) {
                // Taps outside the dialog are ignored, so only a cancel, such as the back key,
                // reaches the listener and finishes the activity.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                dialogs.put(activity, dialog);
            }
        }
    }

    public static void dismissPlayServicesDialog(Activity activity) {
        Dialog dialog = dialogs.get(activity);
        if (dialog != null) {
            // The map entry is removed whether or not the dialog was still showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialogs.remove(activity);
        }
    }

    // Loads the config defaults, then opens the root activity
    public static void loadDefaultsThenOpenRoot(Activity activity) {
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Only success is handled. WeakCallback gets the weak reference, not the activity itself,
        // and if loading fails nothing here moves on.
        remoteConfig.setDefaultsAsync(StyleIds.a).addOnSuccessListener(activity, new WeakCallback(activityRef));
    }
}
