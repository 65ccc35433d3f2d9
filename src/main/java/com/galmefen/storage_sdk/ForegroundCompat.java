/*
 * Passes the two ints and the notification straight to the given service's three-argument
 * startForeground, adding nothing.
 */
package com.galmefen.storage_sdk;

import android.app.Notification;

public final class ForegroundCompat {
    public static void startForeground(StorageSDKService storageSDKService, int i, Notification notification, int i2) {
        storageSDKService.startForeground(i, notification, i2);
    }
}
