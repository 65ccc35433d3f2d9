/*
 * Parcelable reply that pairs a StorageError status with an array of StorageVolume partitions;
 * VolumeManager returns it from getPartitions and getAllVolumes.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;

public final class VolumeResult implements Parcelable
{
    @NonNull
    private final StorageError volume;
    @NonNull
    private final StorageVolume[] partitions;

    @SuppressWarnings("ConstantConditions")
    private VolumeResult(Parcel in) {
        volume = ParcelUtils.readParcelable(in, StorageError.cantConnectToService());
        partitions = ParcelUtils.readTypedArray(in, StorageVolume.CREATOR);
    }
    VolumeResult(@NonNull StorageError volume,
                @NonNull StorageVolume[] partitions) {
        this.volume = volume;
        this.partitions = partitions;
    }

    @NonNull
    static VolumeResult of(@NonNull final StorageError error) {
        return new VolumeResult(error, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(volume, flags);
        dest.writeTypedArray(partitions, flags);
    }

    @NonNull
    public StorageError getVolume() {
        return volume;
    }

    @NonNull
    public StorageVolume[] getPartitions() {
        return partitions;
    }

    /**
     * VolumeManager's ParcelHelper.read uses this CREATOR to rebuild a reply after its presence
     * marker.
     */
    public static final Creator<VolumeResult> CREATOR = new Creator<VolumeResult>() {
        @Override
        public VolumeResult createFromParcel(Parcel in) {
            return new VolumeResult(in);
        }

        @Override
        public VolumeResult[] newArray(int size) {
            return new VolumeResult[size];
        }
    };
}
