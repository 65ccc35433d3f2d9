/*
 * A status paired with a device array, sent across the binder as one Parcelable; the error comes
 * first and the devices second, both when writing and when reading.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status and attached devices (ops 4 and 5); crosses the device binder.
 */
public final class VolumeList implements Parcelable {
    private final StorageError error;
    private final StorageDevice[] devices;

    VolumeList(StorageError error, StorageDevice[] devices) {
        this.error = error;
        this.devices = devices;
    }

    private VolumeList(Parcel in) {
        // Reading goes through ParcelUtils, which is handed cantConnectToService() as the default
        // error.
        this.error = ParcelUtils.readParcelable(in, StorageError.cantConnectToService());
        this.devices = ParcelUtils.readTypedArray(in, StorageDevice.CREATOR);
    }

    static VolumeList of(StorageError error) {
        // Used for failures: devices is null, so the result of getDevices() must be null-checked.
        return new VolumeList(error, null);
    }

    public StorageError getError() {
        return error;
    }

    public StorageDevice[] getDevices() {
        // Returns the array itself, not a copy.
        return devices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(error, flags);
        dest.writeTypedArray(devices, flags);
    }

    public static final Creator<VolumeList> CREATOR = new Creator<VolumeList>() {
        @Override
        public VolumeList createFromParcel(Parcel in) {
            return new VolumeList(in);
        }

        @Override
        public VolumeList[] newArray(int size) {
            return new VolumeList[size];
        }
    };
}
