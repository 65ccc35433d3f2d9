/*
 * Marker value for the blob reads. It writes nothing and reads nothing, so the surrounding parcel
 * positions stay unchanged. A new field needs a matching write in writeToParcel and a matching
 * read in createFromParcel.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of the blob reads (ops 7 and 16). It carries no values.
 */
public final class ListOptions implements Parcelable {

    ListOptions() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    public static final Creator<ListOptions> CREATOR = new Creator<ListOptions>() {
        @Override
        public ListOptions createFromParcel(Parcel in) {
            return new ListOptions();
        }

        @Override
        public ListOptions[] newArray(int size) {
            return new ListOptions[size];
        }
    };
}
