/*
 * Static readers for the parcels of the result types. Each checks for a missing or null value and
 * returns the caller's default instead, so a short or partly written parcel still gives a usable
 * object.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the values the result and data types write, with a default where the parcel holds none.
 */
final class ParcelUtils {

    private ParcelUtils() {}

    static int readInt(Parcel p, int defaultValue) {
        // An int takes 4 bytes and a long takes 8, so when fewer bytes remain, as at the end of
        // the parcel, the default is returned and nothing is read.
        return (p.dataAvail() >= 4) ? p.readInt() : defaultValue;
    }

    static long readLong(Parcel p, long defaultValue) {
        return (p.dataAvail() >= 8) ? p.readLong() : defaultValue;
    }

    static FileInfo readFileInfo(Parcel p, FileInfo defaultValue) {
        return readParcelable(p, defaultValue);
    }

    /** Reads a value written by Parcel.writeParcelable; null gives the default. */
    @SuppressWarnings("unchecked")
    static <T extends Parcelable> T readParcelable(Parcel p, T defaultValue) {
        T value = (T) p.readParcelable(ParcelUtils.class.getClassLoader());
        return (value != null) ? value : defaultValue;
    }

    /**
     * readTypedArray and readByteArray pass null through and take no default.
     */
    static <T> T[] readTypedArray(Parcel p, Parcelable.Creator<T> creator) {
        return p.createTypedArray(creator);
    }

    static byte[] readByteArray(Parcel p) {
        return p.createByteArray();
    }

    static long[] readLongArray(Parcel p, long[] defaultValue) {
        long[] value = p.createLongArray();
        return (value != null) ? value : defaultValue;
    }

    static boolean[] readBooleanArray(Parcel p, boolean[] defaultValue) {
        boolean[] value = p.createBooleanArray();
        return (value != null) ? value : defaultValue;
    }

    static String[] readStringArray(Parcel p, String[] defaultValue) {
        String[] value = p.createStringArray();
        return (value != null) ? value : defaultValue;
    }
}
