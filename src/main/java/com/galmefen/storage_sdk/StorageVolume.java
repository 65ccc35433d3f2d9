package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Parcelable volume description. equals and hashCode use only the label.
 */
public final class StorageVolume implements Parcelable {

    /**
     * File system state enumeration.
     */
    public enum FsState {
        /**
         * Unknown state.
         */
        FS_STATE_UNKNOWN,
        /**
         * Hidden volume.
         */
        FS_STATE_HIDDEN,
        /**
         * Volume is not in mounted state.
         */
        FS_STATE_UNMOUNTED,
        /**
         * Read-only state.
         */
        FS_STATE_READ_ONLY,
        /**
         * Read-write state.
         */
        FS_STATE_MOUNTED,
        /**
         * Disabled volume.
         */
        FS_STATE_DISABLE;

        /**
         * Ordinals are the parcelled values, so reordering or inserting constants changes the
         * meaning of existing data. Out-of-range input maps to FS_STATE_UNKNOWN: 6 or -1 both give
         * it, since there are six constants (0..5).
         */
        static FsState fromValue(int value) {
            final FsState[] vals = values();
            return value < 0 || value >= vals.length ? FS_STATE_UNKNOWN : vals[value];
        }

        /**
         * A null state is written as 0, the FS_STATE_UNKNOWN ordinal.
         */
        public static int toValue(@Nullable FsState state) {
            return (state == null ? FS_STATE_UNKNOWN : state).ordinal();
        }

        /**
         * Getter to get string representation of current file system state.
         *
         * @return String representation of current file system state.
         */
        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case FS_STATE_UNMOUNTED:
                    return "OFF";
                case FS_STATE_DISABLE:
                    return "--";
                case FS_STATE_READ_ONLY:
                    return "RO";
                case FS_STATE_MOUNTED:
                    return "RW";
                case FS_STATE_HIDDEN:
                    return "HID";
                case FS_STATE_UNKNOWN:
                default:
                    return "??";
            }
        }
    }

    /**
     * File system type enumeration.
     */
    public enum FsType {
        /**
         * Unknown file system.
         */
        FS_UNKNOWN,
        /**
         * NTFS file system.
         */
        FS_NTFS,
        /**
         * HFS(Mac OS) file system.
         */
        FS_HFS,
        /**
         * FAT file system.
         */
        FS_FAT,
        /**
         * ExFAT file system.
         */
        FS_EXFAT,
        /**
         * APFS (AppleFS) file system.
         */
        FS_APFS,
        /**
         * Linux Ext file system.
         */
        FS_EXTFS,
        /**
         * REFS
         */
        FS_REFS,
        /**
         * BtrFS
         */
        FS_BTRFS,
        /**
         * XFS
         */
        FS_XFS,
        /**
         * UDF
         */
        FS_UDF;

        /**
         * Same ordinal rule as FsState. With eleven constants (0..10), 11 or any negative value
         * gives FS_UNKNOWN.
         */
        static FsType fromValue(int value) {
            final FsType[] vals = values();
            return value < 0 || value >= vals.length ? FS_UNKNOWN : vals[value];
        }

        /**
         * A null type is written as 0, the FS_UNKNOWN ordinal.
         */
        public static int toValue(@Nullable FsType type) {
            return (type == null ? FS_UNKNOWN : type).ordinal();
        }

        /**
         * Getter to get string representation of current file system type.
         *
         * @return String representation of current file system type.
         */
        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case FS_NTFS:
                    return "NTFS";
                case FS_HFS:
                    return "HFS";
                case FS_FAT:
                    return "FAT";
                case FS_EXFAT:
                    return "exFAT";
                case FS_APFS:
                    return "AppleFS";
                case FS_EXTFS:
                    return "ExtFS";
                case FS_REFS:
                    return "ReFS";
                case FS_BTRFS:
                    return "BtrFS";
                case FS_UNKNOWN:
                default:
                    return "Unknown";
            }
        }
    }

    /**
     * Attach mode enumeration.
     */
    public enum AttachMode {
        /**
         * Detach this volume.
         */
        FS_DETACH,
        /**
         * Mount this volume in the read only mode.
         */
        FS_ATTACH_READ_ONLY,
        /**
         * Mount this volume in the read write mode.
         */
        FS_ATTACH_READ_WRITE
    }

    private final FsState state;
    private final FsType type;
    private final long totalSize;
    private final long freeSpace;
    private final long usedSpace;
    private final String label;
    /**
     * Lazily filled by toString and hashCode; not part of the parcel.
     */
    private String stringCache = null;
    private int hashCache = 0;

    public static final Parcelable.Creator<StorageVolume> CREATOR = new Parcelable.Creator<StorageVolume>() {
        @Override
        public StorageVolume createFromParcel(@NonNull Parcel in) {
            return new StorageVolume(in);
        }

        @NonNull
        @Override
        public StorageVolume[] newArray(int size) {
            return new StorageVolume[size];
        }
    };

    /**
     * Get current volume's label.
     *
     * @return Current volume's label.
     */
    @NonNull
    public String getLabel() {
        return label;
    }

    /**
     * Get total size of current volume.
     *
     * @return Total size of current volume.
     */
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Get free space on volume.
     *
     * @return Free space on volume.
     */
    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * Get used space on volume.
     *
     * @return Used space on volume.
     */
    public long getUsedSpace() {
        return usedSpace;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public FsState getState() {
        return state;
    }

    /**
     * The read order must match writeToParcel exactly: label, total, used, free, type, state.
     */
    private StorageVolume(@NonNull Parcel p) {
        label = p.readString();
        totalSize = p.readLong();
        usedSpace = p.readLong();
        freeSpace = p.readLong();
        type = FsType.fromValue(p.readInt());
        state = FsState.fromValue(p.readInt());
    }

    @Override
    public boolean equals(Object obj) {
        // Only the label is compared, so two volumes with the same label but different sizes or
        // states are equal.
        return obj instanceof StorageVolume && ((StorageVolume) obj).label.equals(label);
    }

    StorageVolume(@Nullable String label, long totalSize, long usedSize, long freeSize, int type, int state) {
        // A null label is stored as "", so the label is never null on this path.
        this.label = label == null ? "" : label;
        this.totalSize = totalSize;
        this.usedSpace = usedSize;
        this.freeSpace = freeSize;

        this.type = FsType.fromValue(type);
        this.state = FsState.fromValue(state);
    }

    /**
     * Mode values line up with AttachMode ordinals: 1 read-only, 2 read-write, 0 detach. Detach
     * keeps a hidden or disabled state and otherwise gives FS_STATE_UNMOUNTED. -1 and any other
     * value keep the source volume's state, or FS_STATE_UNKNOWN when there is no volume.
     */
    StorageVolume(int mode, @Nullable StorageVolume volume) {

        switch (mode) {
            case 1:
                this.state = FsState.FS_STATE_READ_ONLY;
                break;
            case 2:
                this.state = FsState.FS_STATE_MOUNTED;
                break;
            case 0:
                if (volume != null) {
                    final FsState s = volume.state;
                    this.state = (FsState.FS_STATE_HIDDEN == s || FsState.FS_STATE_DISABLE == s) ? s : FsState.FS_STATE_UNMOUNTED;
                } else {
                    this.state = FsState.FS_STATE_UNMOUNTED;
                }
                break;
            case -1:
            default:
                this.state = volume == null ? FsState.FS_STATE_UNKNOWN : volume.state;
                break;
        }

        // Without a source volume, size and label fields are zero or empty; otherwise they are
        // copied unchanged.
        if (volume == null) {
            this.type = FsType.FS_UNKNOWN;
            this.label = "";
            this.totalSize = 0;
            this.usedSpace = 0;
            this.freeSpace = 0;
        } else {
            this.type = volume.type;
            this.label = volume.label;

            this.totalSize = volume.totalSize;
            this.usedSpace = volume.usedSpace;
            this.freeSpace = volume.freeSpace;
        }
    }

    /**
     * Type of file system.
     *
     * @return File system's type.
     */
    @NonNull
    public FsType getType() {
        return type;
    }

    /**
     * Indicates whether this volume is mounted to the file system.
     *
     * @return Indicates whether this volume is mounted to the file system.
     */
    public boolean isMounted() {
        return FsState.FS_STATE_MOUNTED == state
                || FsState.FS_STATE_READ_ONLY == state;
    }

    @Override
    public int hashCode() {
        // 0 means "not yet computed". A label hashing to -13 gives 0, so it is recomputed on every
        // call with the same result.
        if (hashCache == 0) {
            hashCache = 13 + (null != label ? label.hashCode() : 0);
        }
        return hashCache;
    }

    @NonNull
    @Override
    public String toString() {
        // Built once under the lock. It shows used and free space, not total; for example "[NTFS]
        // Data (RW) [100/900]".
        if (null == stringCache) {
            synchronized (this) {
                if (null == stringCache) {
                    stringCache = "[" + type.toString() + "] " + label + " (" + state.toString() + ") [" + usedSpace + "/" + freeSpace + "]";
                }
            }
        }
        return stringCache;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order must match the Parcel constructor; type and state are written as
        // ordinals.
        dest.writeString(label);
        dest.writeLong(totalSize);
        dest.writeLong(usedSpace);
        dest.writeLong(freeSpace);
        dest.writeInt(FsType.toValue(type));
        dest.writeInt(FsState.toValue(state));
    }

}
