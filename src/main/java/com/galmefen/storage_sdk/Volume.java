/*
 * Immutable, parcelable description of a partition; only the file-system array has a getter, and
 * the other fields are just carried across the Parcel. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One partition of a device and the file systems on it; built by StorageBridge.PartitionBuilder.
 */
public final class Volume implements Parcelable {
    private final int type;
    private final String label;
    private final String uuid;
    private final String mountPath;
    private final int flags;
    private final long size;
    private final StorageVolume[] fileSystems;

    Volume(int type, String label, String uuid, String mountPath, int flags, long size, StorageVolume[] fileSystems) {
        this.type = type;
        this.label = label;
        this.uuid = uuid;
        this.mountPath = mountPath;
        this.flags = flags;
        this.size = size;
        this.fileSystems = fileSystems;
    }

    private Volume(Parcel in) {
        this.type = in.readInt();
        this.label = in.readString();
        this.uuid = in.readString();
        this.mountPath = in.readString();
        this.flags = in.readInt();
        this.size = in.readLong();
        // Rebuilt through StorageVolume.CREATOR; a null array written by writeTypedArray reads
        // back as null.
        this.fileSystems = in.createTypedArray(StorageVolume.CREATOR);
    }

    public StorageVolume[] getStorageVolumes() {
        // Returns the array itself, not a copy, so callers share it.
        return fileSystems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(label);
        dest.writeString(uuid);
        dest.writeString(mountPath);
        // The parameter flags shadows the field, hence this.flags for the volume's own flags; the
        // bare flags passed to writeTypedArray are the Parcel write flags.
        dest.writeInt(this.flags);
        dest.writeLong(size);
        dest.writeTypedArray(fileSystems, flags);
    }

    public static final Creator<Volume> CREATOR = new Creator<Volume>() {
        @Override
        public Volume createFromParcel(Parcel in) {
            return new Volume(in);
        }

        @Override
        public Volume[] newArray(int size) {
            return new Volume[size];
        }
    };
}
