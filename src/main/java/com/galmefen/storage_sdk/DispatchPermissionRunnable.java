/*
 * Carries one permission answer, the device and whether it was granted, to the receiver executor,
 * so dispatchPermission runs on that executor's thread rather than on the thread that built the
 * runnable.
 */
package com.galmefen.storage_sdk;

/**
 * Runnable for the receiver executor; passes its fields to PermissionReceiver.dispatchPermission.
 */
final class DispatchPermissionRunnable implements Runnable {
    final PermissionReceiver receiver;
    final UsbDeviceProvider.UsbDeviceWrapper device;
    final boolean granted;

    DispatchPermissionRunnable(PermissionReceiver receiver, UsbDeviceProvider.UsbDeviceWrapper device, boolean granted) {
        this.receiver = receiver;
        this.device = device;
        this.granted = granted;
    }

    @Override
    public void run() {
        PermissionReceiver.dispatchPermission(receiver, device, granted);
    }
}
