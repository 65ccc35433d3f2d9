/*
 * Captures a provider, an attached device and its PendingIntent so that the permission request can
 * run later on another thread; run forwards all three unchanged to the static
 * UsbDeviceProvider.requestPermissionOn.
 */
package com.galmefen.storage_sdk;

import android.app.PendingIntent;

/**
 * Runnable posted to the main thread; passes its fields to UsbDeviceProvider.requestPermissionOn.
 */
final class PermissionRequestRunnable implements Runnable {
    final UsbDeviceProvider provider;
    final AbstractMountManager.AttachedDevice device;
    final PendingIntent pendingIntent;

    PermissionRequestRunnable(UsbDeviceProvider provider, AbstractMountManager.AttachedDevice device, PendingIntent pendingIntent) {
        this.provider = provider;
        this.device = device;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void run() {
        UsbDeviceProvider.requestPermissionOn(provider, device, pendingIntent);
    }
}
