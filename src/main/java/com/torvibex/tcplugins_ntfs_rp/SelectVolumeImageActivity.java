/*
 * Lets the user pick a disk image file below the app's data directory and attaches it through the
 * storage SDK in read-write mode, then records the paths of all attached virtual devices.
 * autoAttachDevices attaches a list of paths once per process. saveVirtualDevicePaths stores the
 * current device list through TestModeSettingsFragment.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.torvibex.tcplugins_ntfs_rp.screen.TestModeSettingsFragment;
import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageFacade;
import com.galmefen.storage_sdk.StorageVolume;

import app.devices.VirtualDevices;
import app.util.AppUtils;
import app.util.FilePicker;

import java.io.File;
import java.util.ArrayList;

public class SelectVolumeImageActivity extends Activity {

    private FilePicker filePicker = null;
    private static boolean autoAttached = false;

    /**
     * The flag is set before the null check, so even a call with null paths blocks every later
     * call in this process.
     */
    public static void autoAttachDevices(String[] paths) {
        if (autoAttached)
            return;

        autoAttached = true;
        if (paths != null)
            for (String path : paths) {
                // The mount mode is set again before each attach call.
                StorageFacade.setMountMode(StorageVolume.AttachMode.FS_ATTACH_READ_WRITE);
                StorageFacade.attachImage(path);
                PluginLog.logDebug("---=== AUTO ATTACH VIRTUAL DEVICES, " + path + ", success");
            }
        else
            PluginLog.logDebug("---=== AUTO ATTACH VIRTUAL DEVICES: NOTHING TO ATTACH ===---");
    }

    static void onAttachClicked(SelectVolumeImageActivity selectVolumeImageActivity) {
        selectVolumeImageActivity.attachSelectedImage();
    }

    /**
     * Depends on onCreate having built filePicker. With no file selected, only a toast is shown
     * and the screen stays open.
     */
    private void attachSelectedImage() {
        File selectedFile = filePicker.getSelectedFile();
        if (selectedFile != null) {

            StorageFacade.setMountMode(StorageVolume.AttachMode.FS_ATTACH_READ_WRITE);
            StorageFacade.attachImage(selectedFile.getAbsolutePath());
            AppUtils.showToastText(this, "USB image device has been attached");
            // Runs after the attach, so the device list it reads is taken once the new image is
            // attached.
            saveVirtualDevicePaths(getApplicationContext());
            finish();
        } else {
            AppUtils.showToastText(this, "Nothing is selected");
        }
    }

    public static void saveVirtualDevicePaths(Context context) {
        // No devices, or a null array from VirtualDevices.list, stores an empty list.
        ArrayList<String> devicePaths = new ArrayList<>();
        StorageDevice[] devices = VirtualDevices.list();
        if (devices != null) {
            for (StorageDevice dev : devices) {
                devicePaths.add(dev.getPath());
                PluginLog.logDebug("---=== kuku: " + dev.getPath());
            }
        }
        TestModeSettingsFragment.saveAttachedVirtualDevices(context, devicePaths);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_select_volume_layout);

        // Find file picker view and create file picker logic around it.
        filePicker =
                new FilePicker.Builder(findViewById(ViewIds.filePickerView))
                        .setActivity(this)
                        .setRootDirectory(getFilesDir().getParentFile()) // Root directory is the parent of the private files directory.
                        .setLayoutResId(LayoutIds.file_picker_item_layout)
                        .build();

        findViewById(ViewIds.attachButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAttachClicked(SelectVolumeImageActivity.this);
            }
        });
    }

}
