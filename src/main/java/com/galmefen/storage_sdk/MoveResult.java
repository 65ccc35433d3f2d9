/*
 * Carries the failed or refused moves across a binder parcel as one typed array, written and read
 * with StorageSelection's CREATOR.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a filtered move (IStorageSDKFileManager code 18): one selection per path that
 * failed or was refused by the filter; empty when every move succeeded.
 */
public final class MoveResult implements Parcelable {
    private final StorageSelection[] failures;

    MoveResult(StorageSelection[] failures) {
        this.failures = failures;
    }

    private MoveResult(Parcel in) {
        // createTypedArray returns null for an array written as null. Arrays from MoveOperation
        // are never null, so an empty array stays empty.
        this.failures = in.createTypedArray(StorageSelection.CREATOR);
    }

    public StorageSelection[] getFailures() {
        return failures;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(failures, flags);
    }

    public static final Creator<MoveResult> CREATOR = new Creator<MoveResult>() {
        @Override
        public MoveResult createFromParcel(Parcel in) {
            return new MoveResult(in);
        }

        @Override
        public MoveResult[] newArray(int size) {
            return new MoveResult[size];
        }
    };
}
