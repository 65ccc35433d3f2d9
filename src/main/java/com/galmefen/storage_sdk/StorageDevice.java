/*
 * Describes one storage device (its path, type, space figures, flags, power source and volumes)
 * and moves it across processes as a Parcelable. The two nested enums convert to and from the int
 * form used both in parcels and in the package constructor, mapping unknown numbers to an UNKNOWN
 * constant. Identity rests on the path alone: equals and hashCode both use it, and hashCode and
 * toString cache their results in mutable fields.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class StorageDevice implements android.os.Parcelable {

    /**
     * device types
     */
    public enum DeviceType {
        UNKNOWN_DEVICE,
        USB_DEVICE,
        FILE_DEVICE;

        /**
         * The int is the enum ordinal; any value outside 0..2, such as 5 or -1, becomes
         * UNKNOWN_DEVICE, so reordering constants would change what stored numbers mean.
         */
        public static DeviceType fromInt(int v) {
            if (v >= 0 && v < values().length) {
                return values()[v];
            }
            return UNKNOWN_DEVICE;
        }

        /**
         * A null type is written as UNKNOWN_DEVICE's ordinal, 0.
         */
        public static int toInt(DeviceType type) {
            if (null == type) {
                type = UNKNOWN_DEVICE;
            }
            return type.ordinal();
        }
    }


    /**
     * Uses the same ordinal scheme as DeviceType, with POWER_TYPE_UNKNOWN as the fallback in both
     * directions.
     */
    enum PowerType {
        POWER_TYPE_UNKNOWN,
        POWER_TYPE_USB,
        POWER_TYPE_SELF;

        public static PowerType fromInt(int v) {
            if (v >= 0 && v < values().length) {
                return values()[v];
            }
            return POWER_TYPE_UNKNOWN;
        }

        static int toInt(PowerType type) {
            if (null == type) {
                type = POWER_TYPE_UNKNOWN;
            }
            return type.ordinal();
        }
    }

    /**
     * Container for parcelable initialization
     */
    public static final Parcelable.Creator<StorageDevice> CREATOR
            = new Parcelable.Creator<StorageDevice>() {
        public StorageDevice createFromParcel(Parcel in) {
            return new StorageDevice(in);
        }

        public StorageDevice[] newArray(int size) {
            return new StorageDevice[size];
        }
    };

    private final String path;
    private final DeviceType type;
    private final int totalSpace;
    private final int freeSpace;
    private final int flags;
    private final PowerType powerType;
    private final Volume[] volumes;
    /**
     * Lazy caches filled on first use by toString and hashCode; since the other fields are final,
     * a cached value stays correct.
     */
    private String cachedString = null;
    private int cachedHash = 0;

    /**
     * Reads in the exact order writeToParcel writes: path, type, total, free, flags, power type,
     * then the volume array.
     */
    private StorageDevice(Parcel parcel) {
        this.path = parcel.readString();
        this.type = DeviceType.fromInt(parcel.readInt());
        this.totalSpace = parcel.readInt();
        this.freeSpace = parcel.readInt();
        this.flags = parcel.readInt();
        this.powerType = PowerType.fromInt(parcel.readInt());
        this.volumes = parcel.createTypedArray(Volume.CREATOR);
    }

    /**
     * Takes raw ints for type and power type and converts them through fromInt, so out-of-range
     * values become the UNKNOWN constants.
     */
    StorageDevice(
            String path,
            int type,
            int totalSpace,
            int freeSpace,
            int flags,
            int powerType,
            Volume[] volumes) {
        this.path = path;
        this.type = DeviceType.fromInt(type);
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
        this.flags = flags;
        this.powerType = PowerType.fromInt(powerType);
        this.volumes = volumes;
    }

    /**
     * Get device path
     * @return device path
    */
    public String getPath() {
        return this.path;
    }

    /**
     * Get device volumes
     * @return array of available volumes on this device
     */
    public Volume[] getVolumes() {
        // Returns a new array so callers can't reorder or replace the device's volumes; the Volume
        // objects themselves are shared, as array clone is shallow.
        if(null == this.volumes) {
            return null;
        }
        return this.volumes.clone();
    }

    /**
     * Package-internal access to the internal array itself, without the copy that getVolumes
     * makes.
     */
    Volume[] getVolumesRaw() {
        return this.volumes;
    }

    public int getFreeSpace() {
        return this.freeSpace;
    }

    public int getTotalSpace() {
        return this.totalSpace;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeInt(DeviceType.toInt(this.type));
        dest.writeInt(this.totalSpace);
        dest.writeInt(this.freeSpace);
        dest.writeInt(this.flags);
        dest.writeInt(PowerType.toInt(this.powerType));
        dest.writeTypedArray(this.volumes, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two devices are equal when their paths match, regardless of type, space or volumes.
        return (o instanceof StorageDevice) && ((StorageDevice)o).path.equals(this.path);
    }

    public boolean isFileDevice() {
        return (DeviceType.FILE_DEVICE == this.type);
    }

    public boolean isUsbDevice() {
        return (DeviceType.USB_DEVICE == this.type);
    }

    @Override
    public int hashCode() {
        // Adding 7 makes a null path hash to 7 rather than 0; a result of 0 is not cached and is
        // simply recomputed on each call.
        if (this.cachedHash==0) {
            this.cachedHash = ((this.path== null) ? 0 : this.path.hashCode()) + 7;
        }
        return this.cachedHash;
    }

    @Override
    public String toString() {
        if(this.cachedString == null) {
            // Any type other than USB_DEVICE, including UNKNOWN_DEVICE, is labelled "FILE", for
            // example "USB: '/mnt/usb'" or "FILE: '/data/x'".
            this.cachedString = ((DeviceType.USB_DEVICE == this.type) ? "USB: '" : "FILE: '") + this.path + "'";
        }
        return this.cachedString;
    }
}
