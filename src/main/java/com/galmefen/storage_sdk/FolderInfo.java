/*
 * Carries a listing's status and entries across a binder parcel. It writes the error and then the
 * FileInfo array, and reads them back in that same order.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status and entries of a listing (code 2) or of a single stat (code 4): built by
 * StorageBridge.NodeListBuilder from the driver's callbacks.
 */
public final class FolderInfo implements Parcelable {
    private final StorageError error;
    private final FileInfo[] infos;

    FolderInfo(StorageError error, FileInfo[] infos) {
        this.error = error;
        this.infos = infos;
    }

    private FolderInfo(Parcel in) {
        // A parcel with no error reads as cantConnectToService, and an array written as null comes
        // back as null.
        this.error = ParcelUtils.readParcelable(in, StorageError.cantConnectToService());
        this.infos = ParcelUtils.readTypedArray(in, FileInfo.CREATOR);
    }

    static FolderInfo of(StorageError error) {
        // Error-only results carry null entries rather than an empty array, so readers of getInfos
        // must expect null.
        return new FolderInfo(error, null);
    }

    public StorageError getError() {
        return error;
    }

    public FileInfo[] getInfos() {
        return infos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(error, flags);
        dest.writeTypedArray(infos, flags);
    }

    public static final Creator<FolderInfo> CREATOR = new Creator<FolderInfo>() {
        @Override
        public FolderInfo createFromParcel(Parcel in) {
            return new FolderInfo(in);
        }

        @Override
        public FolderInfo[] newArray(int size) {
            return new FolderInfo[size];
        }
    };
}
