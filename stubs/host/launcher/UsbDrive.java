/*
 * Lets host tests plug in and pull out a USB drive with no hardware behind it.
 */
package launcher;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the person plugging a USB mass-storage drive into the device: Robolectric's USB manager
 * lists a device (one interface of class 8, subclass 6, protocol 0x50) whose permission is granted, and
 * the system's attach/detach broadcasts go out. The drive's contents are the folder named by the
 * system property "usb.drive", which the storage driver stand-in serves.
 */
public final class UsbDrive {
    private final Context context;
    private final File folder;
    private UsbDevice device;

    public UsbDrive(Context context, String folder) {
        this.context = context;
        this.folder = new File(folder).getAbsoluteFile();
        System.setProperty("usb.drive", this.folder.getPath());
    }

    public File getFolder() {
        return folder;
    }

    public static UsbDevice build() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "mass storage", 8, 6, 0x50);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5581, 0, 0, 0,
                "Stand-in", "USB drive", "1.00", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs the drive in and answers the permission request with yes; returns the activity intent the system sends. */
    public Intent attach(Object unused) {
        device = build();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        // Android hands the attach intent to activities, not broadcast receivers; this stub
        // broadcasts a copy and returns the original for the caller to start.
        context.sendBroadcast(new Intent(attached));
        return attached;
    }

    /** Pulls the drive out. */
    public void detach() {
        if (device == null) return;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        device = null;
    }
}
