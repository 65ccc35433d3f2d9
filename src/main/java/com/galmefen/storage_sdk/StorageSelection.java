package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable structure that packs an operation result with optional paths.
 * <p>
 * If a path is undefined -- the associated value is {@code null}.
 */
public final class StorageSelection implements Parcelable {

    /**
     * A null parcel yields a cantConnectToService selection instead of throwing.
     */
    public static final Parcelable.Creator<com.galmefen.storage_sdk.StorageSelection> CREATOR =
            new Parcelable.Creator<com.galmefen.storage_sdk.StorageSelection>() {
                @Override
                public com.galmefen.storage_sdk.StorageSelection createFromParcel(Parcel source) {
                    if (null != source) {
                        return new StorageSelection(source);
                    }
                    return new StorageSelection(StorageError.cantConnectToService(), null, null, false);
                }

                @Override
                public com.galmefen.storage_sdk.StorageSelection[] newArray(int i) {
                    return new com.galmefen.storage_sdk.StorageSelection[i];
                }
            };

    private final StorageError location;
    private final StoragePath primary;
    private final StoragePath secondary;
    private final boolean flag;

    /**
     * Built lazily by toString and never parcelled. All other fields are final, so a cached value
     * cannot go stale.
     */
    private String cachedString = null;

    /**
     * The read order must match writeToParcel: location, primary, secondary, then the flag byte.
     */
    private StorageSelection(Parcel in) {
        location = in.readParcelable(StorageError.class.getClassLoader());
        primary = in.readParcelable(StoragePath.class.getClassLoader());
        secondary = in.readParcelable(StoragePath.class.getClassLoader());
        // Any nonzero byte reads as true.
        flag = (0 != in.readByte());
    }

    /**
     * Make new structure
     *
     * @param location  operation execution result
     * @param primary   optional primary path
     * @param secondary optional secondary path
     * @param flag      special flag
     */
    public StorageSelection(StorageError location, StoragePath primary,
            StoragePath secondary, boolean flag) {
        this.location = location;
        this.primary = primary;
        this.secondary = secondary;
        this.flag = flag;
    }

    /**
     * Creates a {@code StorageSelection} holding the cancel result and no paths.
     *
     * @return new {@code StorageSelection}
     */
    static com.galmefen.storage_sdk.StorageSelection emptySelection() {
        return new StorageSelection(StorageError.cancel(), null, null, false);
    }

    /**
     * Creates a {@code StorageSelection} holding the ok result and no paths.
     *
     * @return new {@code StorageSelection}
     */
    static com.galmefen.storage_sdk.StorageSelection defaultSelection() {
        return new StorageSelection(StorageError.ok(), null, null, false);
    }

    /**
     * Creates a {@code StorageSelection} holding the user limit result, no paths and the flag set.
     *
     * @return new {@code StorageSelection}
     */
    static com.galmefen.storage_sdk.StorageSelection readOnlySelection() {
        return new StorageSelection(StorageError.userLimit(), null, null, true);
    }

    public StorageError getLocation() {
        return location;
    }

    /**
     * True for the cancel result, which emptySelection() holds.
     */
    public boolean isLocationKnown() {
        return location.isCancel();
    }

    /**
     * True for the ok result, which defaultSelection() holds.
     */
    public boolean isLocationRoot() {
        return location.isOk();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * True for the user limit result, which readOnlySelection() holds.
     */
    boolean isLocationFlagged() {
        return location.isUserLimit();
    }

    /**
     * Dump contents to a developer-readable string form, built once and cached.
     */
    @Override
    public String toString() {
        if (null == cachedString) {
            // With no primary, only the location is shown, even when secondary is set. Otherwise
            // the form is "location : primary" or "location : primary->secondary".
            if (null == primary) {
                cachedString = location.toString();
            } else if (secondary != null) {
                cachedString = location.toString() + " : " + primary.toString() + "->" + secondary.toString();
            } else {
                cachedString = location.toString() + " : " + primary.toString();
            }
        }
        return cachedString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeParcelable(location, flags);
        dest.writeParcelable(primary, flags);
        dest.writeParcelable(secondary, flags);
        // The boolean is stored as one byte, 1 or 0.
        dest.writeByte((byte) (flag ? 1 : 0));
    }
}
