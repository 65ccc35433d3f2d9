/*
 * Receives the USB permission broadcast for the action tryMount puts in its PendingIntent. It
 * rechecks the grant off the main thread and reports the result through the provider's finishTask.
 */
package com.galmefen.storage_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

class PermissionReceiver extends BroadcastReceiver {

    final UsbDeviceProvider provider;

    PermissionReceiver(UsbDeviceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null && "com.galmefen.storage_sdk.req_permissions".equals(intent.getAction())) {
            final UsbDeviceProvider.UsbDeviceWrapper device =
                    UsbDeviceProvider.UsbDeviceWrapper.wrap((UsbDevice) intent.getParcelableExtra("device"));
            final boolean granted = intent.getBooleanExtra("permission", false);
            // The recheck may sleep and wait on the main thread, so it runs on the single receiver
            // executor instead, one result at a time in arrival order.
            UsbDeviceProvider.getReceiverExecutor().execute(new DispatchPermissionRunnable(this, device, granted));
        } else {
            // A null intent or any other action still ends the pending task, with no device and a
            // failed result.
            provider.finishTask(null, false);
        }
    }


    public static void dispatchPermission(PermissionReceiver permissionReceiver, UsbDeviceProvider.UsbDeviceWrapper device, boolean granted) {
        permissionReceiver.handlePermission(device, granted);
    }

    private void handlePermission(UsbDeviceProvider.UsbDeviceWrapper device, boolean granted) {
        // The grant flag alone is not enough: the device must be present and the manager must
        // still report permission.
        final boolean confirmed = granted && device != null && provider.isDeviceAvailable(device);
        provider.finishTask(device, confirmed);
    }
}
