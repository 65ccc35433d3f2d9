/*
 * Parcelable pair of a VolumeSet and a DirectoryStats, written as two nested parcelables in that
 * order and read back in the same order. A null parcel yields a fallback snapshot instead of
 * failing.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class StorageSnapshot implements Parcelable {
    public static final Creator<StorageSnapshot> CREATOR = new Creator<StorageSnapshot>() {

        @Override
        public StorageSnapshot createFromParcel(Parcel parcel) {
            return new StorageSnapshot(parcel);
        }

        @Override
        public StorageSnapshot[] newArray(int i) {
            return new StorageSnapshot[i];
        }
    };
    private final DirectoryStats stats;
    private final VolumeSet volumes;

    @Override
    public int describeContents() {
        return 0;
    }

    StorageSnapshot(VolumeSet volumeSet, DirectoryStats directoryStats) {
        this.volumes = volumeSet;
        this.stats = directoryStats;
    }

    /**
     * With no parcel, the snapshot holds one selection carrying the cantConnectToService error and
     * empty stats, so a reader sees an error entry rather than null fields.
     */
    private StorageSnapshot(Parcel parcel) {
        if (parcel != null) {
            this.volumes = (VolumeSet) parcel.readParcelable(VolumeSet.class.getClassLoader());
            this.stats = (DirectoryStats) parcel.readParcelable(DirectoryStats.class.getClassLoader());
            return;
        }
        this.volumes = new VolumeSet(BatchProgress.prepare(), new StorageSelection[]{new StorageSelection(StorageError.cantConnectToService(), null, null, false)}, false);
        this.stats = new DirectoryStats.DirectoryStatsBuilder().build();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null parcel is silently skipped, writing nothing.
        if (parcel != null) {
            parcel.writeParcelable(this.volumes, i);
            parcel.writeParcelable(this.stats, i);
        }
    }
}
