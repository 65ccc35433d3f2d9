package usbevents;

import usb.UsbCallback;

/**
 * The app-side name of {@link UsbCallback}.
 */
public interface StorageCallback extends UsbCallback {
}
