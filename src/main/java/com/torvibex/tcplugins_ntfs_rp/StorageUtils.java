/*
 * Returns whether the app has all-files access, using Environment.isExternalStorageManager.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.os.Environment;

public final class StorageUtils {

    public static boolean isAllFilesAccessGranted() {
        return Environment.isExternalStorageManager();
    }
}
