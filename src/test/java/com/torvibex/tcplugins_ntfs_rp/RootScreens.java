/*
 * Brings RootActivity up the way a returning user sees it, for the screen tests. newProcess clears
 * static state left by earlier tests in the job-service shadow, StorageTestSupport,
 * ShadowNativeBridge and AppRateManager. agree commits both agreement flags, and start builds and
 * settles the activity. The order inside start matters: the flags must be committed before
 * buildActivity, otherwise the activity finishes and opens the agreement screens instead. settle
 * and open are what the tests call after every step that posts work.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.galmefen.storage_sdk.StorageTestSupport;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import apprate.AppRateManager;
import drive.ShadowNativeBridge;

import static org.robolectric.Shadows.shadowOf;

/** Starts RootActivity as the launcher does, past the agreement screens, for the screens' tests. */
public final class RootScreens {
    private RootScreens() {}

    /** The two agreements as a first start leaves them once both are accepted. */
    public static void agree() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("privacy_policy_agreed_2018_06", true)
                .putBoolean("eula_agreed_2019_01", true)
                .commit();
    }

    /**
     * The device has its shared storage (Environment.isExternalStorageManager looks at it), and the storage
     * client, the driver stand-in and the app-rate counters start as in a new process.
     */
    public static void newProcess() {
        // Registering an external dir named sdcard is what makes the shadow Environment report
        // shared storage for the activity.
        ShadowEnvironment.addExternalDir("sdcard");
        // work items an earlier test left queued or stuck do not belong to this process
        system.ShadowJobIntentService.reset();
        StorageTestSupport.reset();
        ShadowNativeBridge.reset();
        // Clearing the static instance field drops any AppRateManager, and its counters, that an
        // earlier test created.
        ReflectionHelpers.setStaticField(AppRateManager.class, "instance", null);
    }

    public static ActivityController<RootActivity> start() {
        newProcess();
        agree();
        ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
        settle();
        return controller;
    }

    /** Lets the main looper and the loaders' background work run. */
    public static void settle() {
        // Thirty rounds of 50 ms of looper time give 1.5 s of simulated main-thread time. The 2 ms
        // real sleeps let background threads post their results before the next idle. This is a
        // fixed budget rather than a wait on a condition, so work that needs longer is not
        // covered.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the remaining rounds still idle the looper, and
                // each later sleep throws at once.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Picks a drawer item as the person would and returns the screen it shows. */
    public static Fragment open(RootActivity activity, int navItemId) {
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        // performIdentifierAction fires the item's selection as a tap would, including the
        // drawer's navigation listener. The content_frame fragment is read only after settling,
        // once the transaction has run.
        navigationView.getMenu().performIdentifierAction(navItemId, 0);
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
