/*
 * Immutable value that crosses process boundaries as a Parcelable. The three fields are written
 * and read in the same order, so adding a field means changing writeToParcel and the Parcel
 * constructor together.
 */
package com.galmefen.storage_sdk;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device that failed to attach: the device as known, the error, and its USB device if any.
 */
public final class UsbEvent implements Parcelable {
    private final StorageDevice device;
    private final StorageError error;
    /**
     * May be null; writeParcelable and readParcelable carry a null through.
     */
    private final UsbDevice usbDevice;

    UsbEvent(StorageDevice device, StorageError error, UsbDevice usbDevice) {
        this.device = device;
        this.error = error;
        this.usbDevice = usbDevice;
    }

    private UsbEvent(Parcel in) {
        // Each read uses the class loader of its own type so that the Parcelable's CREATOR can be
        // found.
        this.device = in.readParcelable(StorageDevice.class.getClassLoader());
        this.error = in.readParcelable(StorageError.class.getClassLoader());
        this.usbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    public StorageDevice getDevice() {
        return device;
    }

    public StorageError getError() {
        return error;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeParcelable(error, flags);
        dest.writeParcelable(usbDevice, flags);
    }

    public static final Creator<UsbEvent> CREATOR = new Creator<UsbEvent>() {
        @Override
        public UsbEvent createFromParcel(Parcel in) {
            return new UsbEvent(in);
        }

        @Override
        public UsbEvent[] newArray(int size) {
            return new UsbEvent[size];
        }
    };
}
