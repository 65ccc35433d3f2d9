/*
 * Path string tagged with a storage type; two paths are equal only when both type and string
 * match, and every derived path keeps the source's type. Navigation works on the text: resolve
 * appends a name or goes up on "..", getParent and parentPath cut at the last '/' while ignoring
 * one trailing slash, and isChildOf walks those parents upward. hashCode and toString are computed
 * lazily into two cache fields. Parceling writes the type as one byte and then the path string,
 * and the Parcel constructor reads them back in that order.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class StoragePath implements Parcelable {
    public static final Creator<StoragePath> CREATOR = new Creator<StoragePath>() {

        @Override
        public StoragePath createFromParcel(Parcel parcel) {
            return new StoragePath(parcel);
        }

        @Override
        public StoragePath[] newArray(int i) {
            return new StoragePath[i];
        }
    };
    /**
     * Zero means not yet computed; a hash that really sums to zero is recomputed on each call with
     * the same result.
     */
    private int cachedHash = 0;
    /**
     * Filled on the first toString call and reused afterwards.
     */
    private String description = null;
    private final String path;
    private final StorageType type;

    public enum StorageType {
        JAVA_IO,
        STORAGE_SDK,
        SAF_CLIENT,
        UNKNOWN;

        /**
         * Negative bytes and bytes above the constant count map to UNKNOWN; others index values()
         * by ordinal, reversing toByte.
         */
        static StorageType fromByte(byte b) {
            return b > values().length || b < 0 ? UNKNOWN : values()[b];
        }

        /**
         * A null type is written as UNKNOWN's ordinal, so it reads back as UNKNOWN rather than
         * null.
         */
        static byte toByte(StorageType storageType) {
            return (byte) (storageType == null ? UNKNOWN : storageType).ordinal();
        }

        @Override
        public String toString() {
            // Labels are chosen by ordinal, so reordering the constants changes which label each
            // one prints.
            int ordinal = ordinal();
            if (ordinal == 0) {
                return "Java IO";
            }
            if (ordinal == 1) {
                return "Storage SDK";
            }
            if (ordinal != 2) {
                return "Unknown";
            }
            return "Saf client";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static StoragePath ofJavaIo(String str) {
        return new StoragePath(StorageType.JAVA_IO, str);
    }

    /**
     * Keeps only the type of the given path; the new string replaces its path entirely instead of
     * being resolved against it.
     */
    public static StoragePath withPath(StoragePath storagePath, String str) {
        return new StoragePath(storagePath.type, str);
    }

    public static StoragePath ofStorageSdk(String str) {
        return new StoragePath(StorageType.STORAGE_SDK, str);
    }

    /**
     * Root avoids a doubled slash: "/" with "a" gives "/a", while "/a" with "b" gives "/a/b";
     * names other than ".." are appended verbatim.
     */
    public StoragePath resolve(String str) {
        if (str.equals("..")) {
            return new StoragePath(this.type, parentPath(this.path));
        }
        if (this.path.equals("/")) {
            return new StoragePath(this.type, this.path + str);
        }
        return new StoragePath(this.type, this.path + "/" + str);
    }

    public boolean isSameType(StoragePath storagePath) {
        return storagePath.type == this.type;
    }

    /**
     * For "/a/b" this gives "b", for "/" the empty string, and a path with no '/' is returned
     * whole.
     */
    public String getName() {
        int lastIndexOf = this.path.lastIndexOf('/');
        if (lastIndexOf == this.path.length()) {
            lastIndexOf = this.path.lastIndexOf('/', lastIndexOf - 1);
        }
        if (-1 == lastIndexOf) {
            return this.path;
        }
        return this.path.substring(lastIndexOf + 1);
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Any ancestor counts, not just the direct parent: "/a/b/c" against "/a" visits "/a/b" then
     * "/a" and returns true, while a path is never a child of itself.
     */
    public boolean isChildOf(StoragePath storagePath) {
        StoragePath storagePath2 = this;
        while (!storagePath2.isRoot()) {
            storagePath2 = storagePath2.getParent();
            if (storagePath2.equals(storagePath)) {
                return true;
            }
            // A path without '/' is its own parent in parentPath, so without this stop the loop
            // would never end on such a path.
            if (storagePath2.getPath().lastIndexOf('/') < 0) {
                break;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        boolean z = true;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StoragePath)) {
            return false;
        }
        StoragePath storagePath = (StoragePath) obj;
        if (storagePath.type != this.type || !storagePath.path.equals(this.path)) {
            z = false;
        }
        return z;
    }

    public boolean isJavaIo() {
        return StorageType.JAVA_IO == this.type;
    }

    /**
     * True only for the exact one-character path "/".
     */
    public boolean isRoot() {
        return 1 == this.path.length() && this.path.charAt(0) == '/';
    }

    public boolean isSafClient() {
        return StorageType.SAF_CLIENT == this.type;
    }

    /**
     * Combines the type's byte with the path's hash, matching equals, which also compares both.
     */
    @Override
    public int hashCode() {
        if (this.cachedHash == 0) {
            this.cachedHash = StorageType.toByte(this.type) + this.path.hashCode();
        }
        return this.cachedHash;
    }

    public boolean isStorageSdk() {
        return StorageType.STORAGE_SDK == this.type;
    }

    /**
     * True for "/usb1" but not for "/", "/usb1/x" or a non-STORAGE_SDK path.
     */
    public boolean isTopLevelDir() {
        return this.path.lastIndexOf("/") == 0 && this.path.length() > 1 && isStorageSdk();
    }

    /**
     * The root's parent is the root itself, since parentPath returns "/" unchanged.
     */
    public StoragePath getParent() {
        return new StoragePath(this.type, parentPath(this.path));
    }

    /**
     * Gives the first segment of an absolute STORAGE_SDK path: "/usb1/docs" and "/usb1" both give
     * "usb1"; other types and relative paths give null.
     */
    public String getRootName() {
        if (this.type != StorageType.STORAGE_SDK) {
            return null;
        }
        if ('/' != this.path.charAt(0)) {
            return null;
        }
        int indexOf = this.path.indexOf('/', 1);
        if (-1 == indexOf) {
            return this.path.substring(1);
        }
        return this.path.substring(1, indexOf);
    }

    @Override
    public String toString() {
        // E.g. a STORAGE_SDK path "/a" prints as "Storage SDK: 'a'" with the path inside single
        // quotes after the label.
        if (this.description == null) {
            this.description = this.type.toString() + ": '" + this.path + "'";
        }
        return this.description;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The byte and then the string; the Parcel constructor depends on this order.
        parcel.writeByte(StorageType.toByte(this.type));
        parcel.writeString(this.path);
    }

    /**
     * 47 is the character code of '/'. One trailing slash is skipped: "/a/b/" gives "/a", "/a"
     * gives "/", and "a" has no slash and is returned as is.
     */
    private static String parentPath(String str) {
        String str2;
        int lastIndexOf = str.lastIndexOf(47);
        if (lastIndexOf == str.length() - 1) {
            lastIndexOf = str.lastIndexOf(47, lastIndexOf - 1);
        }
        if (-1 == lastIndexOf) {
            return str;
        }
        if (lastIndexOf == 0) {
            str2 = "/";
        } else {
            str2 = str.substring(0, lastIndexOf);
        }
        return str2;
    }

    /**
     * Reads type then path as written; both caches start empty and fill on first use.
     */
    private StoragePath(Parcel parcel) {
        StorageType fromByte = StorageType.fromByte(parcel.readByte());
        String readString = parcel.readString();
        this.type = fromByte;
        this.path = readString;
    }

    private StoragePath(StorageType storageType, String str) {
        this.type = storageType;
        this.path = str;
    }
}
