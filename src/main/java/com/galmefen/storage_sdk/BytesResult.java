/*
 * Carries a storage error together with a byte array across process boundaries as an Android
 * Parcelable. The CREATOR rebuilds instances from a parcel through the private constructor, and
 * writeToParcel produces the matching layout.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class BytesResult implements Parcelable {
    private final StorageError result;
    private final byte[] data;

    public static final Parcelable.Creator<BytesResult> CREATOR
            = new Parcelable.Creator<BytesResult>() {
        public BytesResult createFromParcel(Parcel in) {
            return new BytesResult(in);
        }

        public BytesResult[] newArray(int size) {
            return new BytesResult[size];
        }
    };

    /**
     * Fields are read in the same order writeToParcel writes them, error first and then bytes, so
     * changing either side alone would misread the parcel.
     */
    private BytesResult(Parcel parcel) {
        this.result = ParcelUtils.readParcelable(parcel, StorageError.cantConnectToService());
        this.data = ParcelUtils.readByteArray(parcel);
    }

    BytesResult(StorageError result, byte[] data) {
        this.result = result;
        this.data = data;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.result, flags);
        dest.writeByteArray(this.data);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
