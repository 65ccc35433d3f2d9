/*
 * Carries one batch of attached devices, detached devices and events across a binder. Parcel
 * writes and reads must keep the same field order.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One batch of device changes: attached devices, detached devices and failed attach events.
 */
public final class BatchResult implements Parcelable {
    private final StorageDevice[] attached;
    private final StorageDevice[] detached;
    private final UsbEvent[] events;

    /**
     * The arrays are kept as given, and the getters return these same arrays.
     */
    BatchResult(StorageDevice[] attached, StorageDevice[] detached, UsbEvent[] events) {
        this.attached = attached;
        this.detached = detached;
        this.events = events;
    }

    private BatchResult(Parcel in) {
        // Reads must follow the order of writeToParcel: attached, detached, events.
        this.attached = in.createTypedArray(StorageDevice.CREATOR);
        this.detached = in.createTypedArray(StorageDevice.CREATOR);
        this.events = in.createTypedArray(UsbEvent.CREATOR);
    }

    public StorageDevice[] getAttached() {
        return attached;
    }

    public StorageDevice[] getDetached() {
        return detached;
    }

    public UsbEvent[] getEvents() {
        return events;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedArray records a null array, and createTypedArray returns it as null.
        dest.writeTypedArray(attached, flags);
        dest.writeTypedArray(detached, flags);
        dest.writeTypedArray(events, flags);
    }

    public static final Creator<BatchResult> CREATOR = new Creator<BatchResult>() {
        @Override
        public BatchResult createFromParcel(Parcel in) {
            return new BatchResult(in);
        }

        @Override
        public BatchResult[] newArray(int size) {
            return new BatchResult[size];
        }
    };
}
