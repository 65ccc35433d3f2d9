/*
 * Calls RootActivity.onVolumeDetached with volumes built by reflection that differ only in
 * file-system type. After each call it checks whether the trial dialog appeared and how many
 * mounts the app-rate preferences recorded. RootScreens.settle follows each call so fragment
 * transactions and posted work finish before the checks. The count stays at one through the loop,
 * which shows that opening the trial dialog records no mount. tearDown resets StandInStore so that
 * a type marked paid in one test does not carry into the next.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.Context;

import com.android.billingclient.api.StandInStore;
import com.galmefen.storage_sdk.StorageVolume;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.ui2.TrialFragment;
import volume.VolumeInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The mount gate of a volume card's OK button (RootActivity.onVolumeDetached) per volume type: a type the
 * purchases own (ExtFS is free) is mounted at once, any other opens the trial dialog (NTFS with its
 * freemium countdown), and a paid type is mounted.
 */
@RunWith(RobolectricTestRunner.class)
public class MountGateTest {

    @After
    public void tearDown() {
        StandInStore.reset();
    }

    private static VolumeInfo volume(StorageVolume.FsType type) {
        // Calls the private constructor with usb1, 1L << 30 (1 GiB) for the first and third long
        // arguments, 0 for the second, the type's ordinal and 0; passing the ordinal ties this
        // helper to FsType's declaration order.
        StorageVolume volume = ReflectionHelpers.callConstructor(StorageVolume.class,
                ClassParameter.from(String.class, "usb1"),
                ClassParameter.from(long.class, 1L << 30),
                ClassParameter.from(long.class, 0L),
                ClassParameter.from(long.class, 1L << 30),
                ClassParameter.from(int.class, type.ordinal()),
                ClassParameter.from(int.class, 0));
        return new VolumeInfo(volume);
    }

    /** Each mount the gate lets through is counted for the app-rate prompt before it starts. */
    private static int mountsCounted(Context context) {
        String events = context.getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE)
                .getString("mountEventList", "[]");
        // Counts entries by commas: "[]" gives 0, "[a]" gives 1 and "[a,b]" gives 2.
        return events.equals("[]") ? 0 : events.split(",").length;
    }

    private static boolean trialDialogShown(RootActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(TrialFragment.fragmentTag) != null;
    }

    @Test
    public void ownedTypesMountOthersOpenTheTrialDialog() {
        RootActivity activity = RootScreens.start().get();

        activity.onVolumeDetached(volume(StorageVolume.FsType.FS_EXTFS));
        RootScreens.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(TrialFragment.fragmentTag));
        // ExtFS passes the gate without a purchase, so the count goes from 0 to 1.
        assertEquals(1, mountsCounted(activity));

        for (StorageVolume.FsType paid : new StorageVolume.FsType[] {StorageVolume.FsType.FS_NTFS,
                StorageVolume.FsType.FS_EXFAT, StorageVolume.FsType.FS_FAT, StorageVolume.FsType.FS_HFS}) {
            activity.onVolumeDetached(volume(paid));
            RootScreens.settle();
            TrialFragment dialog = (TrialFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(TrialFragment.fragmentTag);
            assertNotNull(paid + " opens the trial dialog", dialog);
            // Still 1: each type opens the dialog instead of mounting, so the ExtFS entry stays
            // the only one.
            assertEquals(1, mountsCounted(activity));
            // Dismissing and settling removes the tagged dialog, so the next type's lookup cannot
            // find this dialog in place of a new one.
            dialog.dismiss();
            RootScreens.settle();
        }
    }

    @Test
    public void aPaidTypeMounts() {
        // Marked before the activity starts, so the purchase is in place before the first gate
        // check.
        StandInStore.markPaid("exfat");
        RootActivity activity = RootScreens.start().get();
        activity.onVolumeDetached(volume(StorageVolume.FsType.FS_EXFAT));
        RootScreens.settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(TrialFragment.fragmentTag));
        assertEquals(1, mountsCounted(activity));
    }
}
