/*
 * Screen without a layout that obtains storage access and then finishes. From Android 11 on it
 * checks all-files access and sends the user to the system settings page for this package. On
 * older versions it requests write external storage at runtime and logs the outcome in
 * onRequestPermissionsResult. hasStoragePermission and getStoragePermission apply the same version
 * split.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

public class RequestPermissionActivity extends AppCompatActivity {

    public static final int PERMISSION_REQUEST_CODE = AppUtils.nextUniqueRequestCode();

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return StorageUtils.isAllFilesAccessGranted();
        } else {
            return androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    getStoragePermission(context)
            ) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static String getStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Manifest.permission.MANAGE_EXTERNAL_STORAGE;
        } else {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!hasStoragePermission(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                // The result of the settings screen is not awaited: this activity finishes at
                // once, and access is checked again on the next hasStoragePermission call.
                finish();
            } else {
                requestPermissions(new String[]{getStoragePermission(this)}, PERMISSION_REQUEST_CODE);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, which the platform delivers when the request is interrupted,
            // counts as denied. Either way the activity finishes after logging.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PluginLog.logDebug("permission granted: " + getStoragePermission(this));
            } else {
                PluginLog.logDebug("permission denied: " + getStoragePermission(this));
            }

            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
