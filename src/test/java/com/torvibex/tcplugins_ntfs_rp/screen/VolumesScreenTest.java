/*
 * Runs RootActivity through its lifecycle with an ActivityController and a UsbDrive backed by a
 * temporary folder. A plug-in is acted out by stopping the activity, delivering the drive's attach
 * intent as a new intent, and restarting it. Screens update asynchronously, so tests wait with
 * until(), which advances the main looper in 20 ms steps for up to 10 seconds. The volume card is
 * found by laying out the RecyclerView and scanning its rows. Purchase state comes from
 * StandInStore.markPaid and is reset after each test.
 */
package com.torvibex.tcplugins_ntfs_rp.screen;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.StandInStore;
import com.android.tcplugins.FileSystem.DirectoryChanger;
import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import apprate.AppRateManager;
import app.ui2.ExitConfirmDialog;
import app.ui2.MessageDialog2;
import app.ui2.TrialFragment;
import launcher.UsbDrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Volumes screen as RootActivity starts it, with the stand-in drive (an NTFS volume
 * over a folder): the card appears and goes with the drive; unpaid NTFS opens the trial dialog from the card;
 * paid, OK mounts and unmounts it with the "plug-in running" notification up; "Open" offers to install
 * the file manager; back with a volume mounted asks before unmounting all.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumesScreenTest {
    /**
     * Holds the drive's folder, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both are set by start(), and attach() and detach() then act on this same controller and
     * drive.
     */
    private ActivityController<RootActivity> controller;
    private UsbDrive drive;

    @After
    public void tearDown() {
        // Clears the purchases the paid tests marked, and the usb.drive system property, so the
        // next test starts unpaid.
        StandInStore.reset();
        System.clearProperty("usb.drive");
    }

    private RootActivity start() throws Exception {
        // The drive folder gets one file, and the root screen starts before the UsbDrive exists,
        // so the first state has no drive card.
        File folder = tmp.newFolder("drive");
        new File(folder, "notes.txt").createNewFile();
        controller = RootScreens.start();
        drive = new UsbDrive(RuntimeEnvironment.getApplication(), folder.getPath());
        return controller.get();
    }

    /** The drive is plugged in while the file manager is in front; the system then brings the plug-in up with it. */
    private void attach() {
        // The activity is stopped before the attach intent arrives and restarted afterwards, as
        // when an app comes back to the front. The intent is pointed at RootActivity and delivered
        // through newIntent.
        controller.pause().stop();
        Intent attached = drive.attach(null).setClass(RuntimeEnvironment.getApplication(), RootActivity.class);
        controller.newIntent(attached);
        controller.restart().resume();
    }

    private void detach() {
        // Detaching follows the same stop, change and restart order as attach().
        controller.pause().stop();
        drive.detach();
        controller.restart().resume();
    }

    /**
     * Advances the main looper's clock by 20 ms between checks so delayed posts run, and fails
     * after 10 seconds of wall time. The short sleep gives background threads time to progress.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > deadline) fail("not reached");
            Thread.sleep(2);
        }
    }

    /**
     * Returns the first row that has a name text, or null while the content frame holds no
     * VolumesFragment view. The list is measured and laid out at 480 by 2000 pixels because rows
     * are only created by a layout pass and no real window does one.
     */
    private View card() {
        Fragment volumes = controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(volumes instanceof VolumesFragment) || volumes.getView() == null) return null;
        RecyclerView list = volumes.getView().findViewById(ViewIds.volumeList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i).findViewById(ViewIds.nameText);
            if (card != null) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Assumes a card is shown, so callers wait for card() to be non-null before using it.
     */
    private Button ok() {
        return card().findViewById(ViewIds.okButton);
    }

    @Test
    public void attachedDriveShowsItsCardAndDetachRemovesIt() throws Exception {
        RootActivity activity = start();
        attach();
        until(() -> card() != null);
        // The first attached drive is named usb1, and its type label ends with NTFS.
        assertEquals("usb1", ((TextView) card().findViewById(ViewIds.nameText)).getText().toString());
        assertTrue(((TextView) card().findViewById(ViewIds.typeText)).getText().toString().endsWith("NTFS"));
        assertTrue(((TextView) card().findViewById(ViewIds.sizeText)).getText().length() > 0);
        // the unpaid store owns no NTFS: OK opens the trial dialog (with the freemium countdown), it mounts nothing
        assertEquals(activity.getString(StringIds.okButtonText), ok().getText().toString());
        // The click waits until OK is enabled.
        until(() -> ok().isEnabled());
        ok().performClick();
        // Runs the pending transaction so the trial dialog can be found by its tag straight away.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment trial = activity.getSupportFragmentManager().findFragmentByTag(TrialFragment.fragmentTag);
        assertNotNull(trial);
        // The label is still the plain OK text, which shows nothing was mounted.
        assertEquals(activity.getString(StringIds.okButtonText), ok().getText().toString());
        ((androidx.fragment.app.DialogFragment) trial).dismiss();
        // Lets the dismissal finish before the drive is removed.
        RootScreens.settle();

        detach();
        until(() -> card() == null);
        assertEquals("///", DirectoryChanger.getLastDirectory());
    }

    @Test
    public void paidVolumeMountsAndUnmountsFromItsCard() throws Exception {
        // Marked paid before start, so the screen sees the purchase from the beginning.
        StandInStore.markPaid("ntfs");
        RootActivity activity = start();
        attach();
        until(() -> card() != null && ok().isEnabled());

        ok().performClick();
        // The label changes to the active text once mounting finishes, and from then on a
        // notification is expected to be posted.
        until(() -> activity.getString(StringIds.okButtonActiveText).equals(ok().getText().toString()));
        NotificationManager notifications =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());

        // "Open": the file manager is not installed, so the app offers to install it
        card().findViewById(ViewIds.noButton).performClick();
        // On a mounted card the No button acts as Open. Because no launcher activity exists for
        // FILE_MANAGER, a MessageDialog2 offering the install is shown.
        RootScreens.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MessageDialog2.TAG));

        // with the file manager installed, "Open" hands it the volume
        Intent launch = new Intent(Intent.ACTION_MAIN).setPackage(FILE_MANAGER)
                .setComponent(new android.content.ComponentName(FILE_MANAGER, FILE_MANAGER + ".MainActivity"));
        // Registers a launcher activity for the package so that the package manager can resolve
        // it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launch.getComponent());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launch.getComponent(),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // Takes any activity already started out of the queue, so the next call returns only the
        // one this click starts.
        shadowOf(activity).getNextStartedActivity();
        card().findViewById(ViewIds.noButton).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        // The opened intent may name the package through its component or only through setPackage,
        // so either is accepted.
        assertEquals(FILE_MANAGER, opened.getComponent() != null ? opened.getComponent().getPackageName() : opened.getPackage());
        // back from the file manager
        controller.pause().stop();
        controller.restart().resume();
        // After returning, the card is rebuilt; OK now unmounts, and the label goes back to the
        // plain text.
        until(() -> card() != null);

        ok().performClick();
        until(() -> activity.getString(StringIds.okButtonText).equals(ok().getText().toString()));
    }

    /**
     * Package that the Open button launches; its main activity is this name followed by
     * .MainActivity.
     */
    private static final String FILE_MANAGER = "com.ghisler.android.TotalCommander";

    /** The row of the app-rate prompt (its name is hidden), or null. */
    private View ratePrompt() {
        // Uses the same layout pass as card(), but picks the row whose name text is GONE, which is
        // how the prompt row differs from a volume card. Unlike card(), it assumes the content
        // frame already holds the volumes fragment.
        Fragment volumes = controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = volumes.getView().findViewById(ViewIds.volumeList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(ViewIds.nameText);
            if (name != null && name.getVisibility() == View.GONE) return list.getChildAt(i);
        }
        return null;
    }

    /** With enough starts and mounts, the interval passed and a purchase, the prompt joins the list; "rate" opens the store. */
    @Test
    public void appRatePromptShowsAndRateOpensTheStore() throws Exception {
        StandInStore.markPaid("ntfs");
        long now = System.currentTimeMillis();
        StringBuilder times = new StringBuilder("[");
        // Builds six event times one hour old as a bracketed, comma-separated list, for example
        // "[t, t, t, t, t, t]" with t = now - 3600000.
        for (int i = 0; i < 6; i++) times.append(i == 0 ? "" : ", ").append(now - 3600_000L);
        // The last request is set eight days back (8 × 24 × 3600000 ms). commit() writes
        // synchronously, so the values are in place before start() reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE).edit()
                .putString("appStartEventList", times + "]")
                .putString("mountEventList", times + "]")
                .putLong("lastRequestDateEvent", now - 8L * 24 * 3600_000L)
                .commit();
        RootActivity activity = start();
        attach();
        until(() -> card() != null && ratePrompt() != null);
        View prompt = ratePrompt();
        assertEquals(AppRateManager.getButtonText(AppRateManager.DialogButton.Text),
                ((TextView) prompt.findViewById(ViewIds.typeText)).getText().toString());
        // Takes earlier started activities out of the queue, so the next call returns only the
        // store intent.
        shadowOf(activity).getNextStartedActivity();
        prompt.findViewById(ViewIds.okButton).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.torvibex.tcplugins_ntfs_rp", market.getDataString());
        // After rate is clicked, the manager no longer reports the prompt as triggered.
        assertFalse(AppRateManager.getInstance(activity).isAppRateTriggered());
    }

    @Test
    public void backWithAMountedVolumeAsksBeforeUnmountingAll() throws Exception {
        StandInStore.markPaid("ntfs");
        RootActivity activity = start();
        attach();
        until(() -> card() != null && ok().isEnabled());
        ok().performClick();
        until(() -> activity.getString(StringIds.okButtonActiveText).equals(ok().getText().toString()));

        // With a volume mounted, back shows ExitConfirmDialog and leaves the activity running
        // instead of finishing it.
        activity.onBackPressed();
        RootScreens.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ExitConfirmDialog.TAG));
        assertFalse(activity.isFinishing());
    }
}
