/*
 * Parcelable group of storage selections with a root BatchProgress and a completeness flag. The
 * parcel layout is the flag as a byte, then the root as a nested parcelable, then the typed
 * selection array, and the Parcel constructor reads them back in that order. A null parcel given
 * to CREATOR yields an empty, incomplete set.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

final class VolumeSet implements Parcelable {
    public static final Creator<VolumeSet> CREATOR = new Creator<VolumeSet>() {

        @Override
        public VolumeSet createFromParcel(Parcel parcel) {
            if (parcel != null) {
                return new VolumeSet(parcel);
            }
            // Fallback for a null parcel: fresh BatchProgress, no selections, not complete.
            return new VolumeSet(BatchProgress.prepare(), new StorageSelection[0], false);
        }

        @Override
        public VolumeSet[] newArray(int i) {
            return new VolumeSet[i];
        }
    };
    private final boolean complete;
    private final BatchProgress root;
    private final StorageSelection[] volumes;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Looks only at the selection count; the fallback in StorageSnapshot holds one error
     * selection, so it is not empty.
     */
    boolean isEmpty() {
        return this.volumes.length == 0;
    }

    private VolumeSet(Parcel parcel) {
        // Only byte 1 reads as true, any other value as false; the order here must match
        // writeToParcel.
        this.complete = 1 == parcel.readByte();
        this.root = (BatchProgress) parcel.readParcelable(BatchProgress.class.getClassLoader());
        this.volumes = parcel.createTypedArray(StorageSelection.CREATOR);
    }

    VolumeSet(BatchProgress batchProgress, StorageSelection[] storageSelectionArr, boolean complete) {
        this.root = batchProgress;
        this.volumes = storageSelectionArr;
        this.complete = complete;
    }

    public StorageSelection[] getVolumes() {
        return this.volumes;
    }

    public BatchProgress getRoot() {
        return this.root;
    }

    public boolean isComplete() {
        return this.complete;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null parcel is silently skipped, writing nothing.
        if (parcel != null) {
            parcel.writeByte(this.complete ? (byte) 1 : 0);
            parcel.writeParcelable(this.root, i);
            parcel.writeTypedArray(this.volumes, i);
        }
    }
}
