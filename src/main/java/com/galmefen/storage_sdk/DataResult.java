/*
 * Carries the status and byte count of one read or write across a binder parcel. writeToParcel
 * puts the error first and the count second, and the private Parcel constructor reads them back in
 * that same order, so the two must change together.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status and byte count of a read or write (ops 25-28).
 */
public final class DataResult implements Parcelable {
    private final StorageError error;
    private final int count;

    DataResult(StorageError error, int count) {
        this.error = error;
        this.count = count;
    }

    private DataResult(Parcel in) {
        // A parcel that holds no error reads as cantConnectToService, and a count with fewer than
        // 4 bytes left reads as 0.
        this.error = ParcelUtils.readParcelable(in, StorageError.cantConnectToService());
        this.count = ParcelUtils.readInt(in, 0);
    }

    static DataResult of(StorageError error) {
        // Error-only results always report 0 bytes.
        return new DataResult(error, 0);
    }

    public StorageError getError() {
        return error;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(error, flags);
        dest.writeInt(count);
    }

    public static final Creator<DataResult> CREATOR = new Creator<DataResult>() {
        @Override
        public DataResult createFromParcel(Parcel in) {
            return new DataResult(in);
        }

        @Override
        public DataResult[] newArray(int size) {
            return new DataResult[size];
        }
    };
}
