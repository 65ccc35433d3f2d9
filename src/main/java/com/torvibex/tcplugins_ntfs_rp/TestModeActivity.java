/*
 * Test-mode screen with two buttons. One checks read storage permission and then opens
 * SelectVolumeImageActivity; the other detaches every virtual device and saves the resulting
 * device list. Both buttons use this activity as their click listener, and onClick tells them
 * apart by view id.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.devices.VirtualDevices;
import app.util.AppUtils;

import com.galmefen.storage_sdk.StorageDevice;
import com.galmefen.storage_sdk.StorageFacade;

public class TestModeActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_test_mode_settings_layout);

        // Configure the action bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme provides no action bar, so the title and up
        // button are set only when one exists.
        if (actionBar != null) {
            actionBar.setTitle("Test Mode Preferences");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(ViewIds.requestReadButton).setOnClickListener(this);
        findViewById(ViewIds.detachAllButton).setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches the one passed to ActivityCompat.requestPermissions below, and a
        // grant continues straight to the volume selector.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PluginLog.logDebug("--- READ PERMISSION IS GRANTED");
                openVolumeSelector();
            } else {
                PluginLog.logDebug("--- READ PERMISSION IS NOT GRANTED");
                AppUtils.showToastText(getBaseContext(), "READ PERMISSION IS NOT GRANTED");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void requestReadPermission() {
        // Android 13 and later skip the runtime request and open the selector directly, as does an
        // existing grant. Only older versions without the grant ask for READ_EXTERNAL_STORAGE.
        if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                androidx.core.content.ContextCompat.checkSelfPermission(this,
 Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            AppUtils.showToastText(getBaseContext(), "READ PERMISSION IS GRANTED");
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        } else {
            openVolumeSelector();
        }
    }

    /**
     * Detaches each device by its path, then saves the list VirtualDevices reports afterwards, so
     * the stored paths follow the detach.
     */
    private void detachAllDevices() {
        StorageDevice[] devices = VirtualDevices.list();
        if (devices != null) {
            for (StorageDevice dev:
                    devices) {
                StorageFacade.detachDevice(dev.getPath());
             }
        }
        SelectVolumeImageActivity.saveVirtualDevicePaths(getApplicationContext());
    }

    private void openVolumeSelector() {
        Intent selectVolumeIntent = new Intent(getBaseContext(), SelectVolumeImageActivity.class);
        startActivity(selectVolumeIntent);
    }

    @Override
    public void onClick(View v) {
        // View ids are compared one by one, and a click from any other view does nothing.
        if (v.getId() == ViewIds.requestReadButton) {
            requestReadPermission();
        } else if (v.getId() == ViewIds.detachAllButton) {
            detachAllDevices();
            AppUtils.showToastText(this, "All USB image devices have been detached");
        }
    }
}
