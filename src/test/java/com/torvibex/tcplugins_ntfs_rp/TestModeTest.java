/*
 * Exercises the test-mode screens end to end. An empty disk.img in the app's files folder is
 * registered with ShadowNativeBridge.insert against a temporary folder that supplies its contents.
 * TestModeActivity's request-read button starts SelectVolumeImageActivity, whose list must include
 * that file. Checking it and pressing attach finishes the picker; after settling,
 * VirtualDevices.list holds one device and VolumeRepository reports one volume, and detach all
 * then empties the device list. The second test clicks preferences and checks PluginLog's state
 * and the app-rate dialog fragment.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galmefen.storage_sdk.StorageDevice;
import com.torvibex.tcplugins_ntfs_rp.screen.TestModeSettingsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.devices.VirtualDevices;
import drive.ShadowNativeBridge;
import volume.VolumeInfo;
import volume.VolumeRepository;

import androidx.preference.TwoStatePreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In test mode a disk image under the app's data folder is picked and attached as a virtual device,
 * whose volume the Volumes screen then lists, and "detach all" takes every virtual device away again.
 */
@RunWith(RobolectricTestRunner.class)
public class TestModeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedImageIsAttachedAndDetachAllRemovesIt() throws Exception {
        RootActivity root = RootScreens.start().get();
        File image = new File(root.getFilesDir(), "disk.img");
        // createNewFile returns false when the file already exists, so a leftover image fails the
        // test here.
        assertTrue(image.createNewFile());
        // the image's contents, for the driver stand-in
        ShadowNativeBridge.insert(image.getAbsolutePath(), tmp.newFolder("image"));

        ActivityController<TestModeActivity> testMode = Robolectric.buildActivity(TestModeActivity.class).setup();
        Fragment settings = testMode.get().getSupportFragmentManager().findFragmentById(R.id.testModeSettingsFragment);
        assertTrue(settings instanceof TestModeSettingsFragment);

        testMode.get().findViewById(ViewIds.requestReadButton).performClick();
        Intent picker = shadowOf(testMode.get()).getNextStartedActivity();
        assertEquals(SelectVolumeImageActivity.class.getName(), picker.getComponent().getClassName());

        // Built from the intent TestModeActivity actually started, so whatever that intent carries
        // reaches the picker.
        SelectVolumeImageActivity select = Robolectric.buildActivity(SelectVolumeImageActivity.class, picker).setup().get();
        ListView files = select.findViewById(ViewIds.filePickerView);
        int position = -1;
        // Items are matched by their string form ending in "disk.img"; the last match wins, and
        // position stays -1 when nothing matches.
        for (int i = 0; i < files.getCount(); i++) {
            if (String.valueOf(files.getItemAtPosition(i)).endsWith("disk.img")) position = i;
        }
        assertTrue("the image is listed", position >= 0);
        // setItemChecked sets the ListView's choice state, which the attach button is expected to
        // read.
        files.setItemChecked(position, true);
        select.findViewById(ViewIds.attachButton).performClick();
        assertTrue(select.isFinishing());

        // Attaching completes after the picker finishes, so the looper is settled before the
        // devices are read.
        RootScreens.settle();
        StorageDevice[] attached = VirtualDevices.list();
        assertNotNull(attached);
        assertEquals(1, attached.length);
        VolumeInfo[] volumes = VolumeRepository.loadVolumes(true);
        assertEquals(1, volumes.length);

        testMode.get().findViewById(ViewIds.detachAllButton).performClick();
        RootScreens.settle();
        StorageDevice[] left = VirtualDevices.list();
        // After detaching, the list may come back either null or empty, and both count as nothing
        // attached.
        assertTrue(left == null || left.length == 0);
    }

    /** The test-mode switches act at once: debug trace logs on and off, the app-rate debug info in a dialog. */
    @Test
    public void settingsSwitchesAct() {
        RootScreens.start();
        TestModeActivity testMode = Robolectric.buildActivity(TestModeActivity.class).setup().get();
        TestModeSettingsFragment settings = (TestModeSettingsFragment)
                testMode.getSupportFragmentManager().findFragmentById(R.id.testModeSettingsFragment);

        // Each click toggles the preference: the first is expected to turn tracing on, and the
        // second turns it off again.
        settings.findPreference("debug_trace_logs").performClick();
        RootScreens.settle();
        assertTrue(PluginLog.isEnabled());
        settings.findPreference("debug_trace_logs").performClick();
        RootScreens.settle();
        assertFalse(PluginLog.isEnabled());

        TwoStatePreference showApprate = settings.findPreference("show_apprate_preference");
        showApprate.performClick();
        RootScreens.settle();
        // After a click the switch reads unchecked again, while the dialog fragment has been added
        // under its full tag.
        assertFalse("a one-shot switch", showApprate.isChecked());
        assertNotNull(testMode.getSupportFragmentManager().findFragmentByTag(
                "com.torvibex.tcplugins_ntfs_rp.screen.TestModeSettingsFragment.APPRATE_PREFERENCE_DIALOG_TAG"));
    }
}
