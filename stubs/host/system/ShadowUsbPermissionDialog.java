// Stand-in for the system's USB permission dialog: UsbManager.requestPermission(device, PendingIntent) shows
// nothing here and sends no answer; this shadow keeps the request until the person answers with answer(yes),
// then grants the permission (on yes) and sends the PendingIntent with the device and the answer, as the
// system does. The rest of Robolectric's USB manager is kept.
package system;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionDialog extends ShadowUsbManager {

    private static ShadowUsbPermissionDialog asking;
    private static UsbDevice askedDevice;
    private static PendingIntent askedAnswer;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        // The request waits even when the device already has permission; the system then sends a
        // granted answer at once, with no dialog.
        synchronized (ShadowUsbPermissionDialog.class) {
            asking = this;
            askedDevice = device;
            askedAnswer = pendingIntent;
        }
    }

    /** True while a permission request waits for the person's answer. */
    public static synchronized boolean isAsking() {
        return askedDevice != null;
    }

    /** The person answers the dialog: yes grants the permission; either way the answer is sent. */
    public static void answer(boolean yes) throws PendingIntent.CanceledException {
        final ShadowUsbPermissionDialog dialog;
        final UsbDevice device;
        final PendingIntent pendingIntent;
        synchronized (ShadowUsbPermissionDialog.class) {
            dialog = asking;
            device = askedDevice;
            pendingIntent = askedAnswer;
            asking = null;
            askedDevice = null;
            askedAnswer = null;
        }
        if (device == null) {
            return;
        }
        if (yes) {
            dialog.addOrUpdateUsbDevice(device, true);
        }
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, yes));
    }

    @Resetter
    public static synchronized void resetDialog() {
        asking = null;
        askedDevice = null;
        askedAnswer = null;
        ShadowUsbManager.reset();
    }
}
