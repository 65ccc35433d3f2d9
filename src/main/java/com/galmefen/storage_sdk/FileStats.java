/*
 * Holds a measured tree that crosses the binder in one parcel. Each node writes its FileInfo and
 * then its children array, and each child writes itself the same way, so the whole subtree is
 * flattened depth first.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One measured entry of a tree (code 19): its FileInfo and, for a directory, its children.
 */
public final class FileStats implements Parcelable {
    private final FileInfo info;
    private final FileStats[] children;

    FileStats(FileInfo info, FileStats[] children) {
        this.info = info;
        this.children = children;
    }

    private FileStats(Parcel in) {
        this.info = in.readParcelable(FileInfo.class.getClassLoader());
        // Children are read with this class's own CREATOR, so reading recurses once per tree
        // level. A null children array written by writeTypedArray reads back as null.
        this.children = in.createTypedArray(CREATOR);
    }

    public FileInfo getInfo() {
        return info;
    }

    public FileStats[] getChildren() {
        return children;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(info, flags);
        dest.writeTypedArray(children, flags);
    }

    public static final Creator<FileStats> CREATOR = new Creator<FileStats>() {
        @Override
        public FileStats createFromParcel(Parcel in) {
            return new FileStats(in);
        }

        @Override
        public FileStats[] newArray(int size) {
            return new FileStats[size];
        }
    };
}
