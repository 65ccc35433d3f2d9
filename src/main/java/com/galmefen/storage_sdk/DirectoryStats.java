/*
 * Parcelable totals for a directory scan: file count, directory count, summed byte size of files,
 * plus an array of child FileStats. DirectoryStatsBuilder gathers the counts one FileInfo at a
 * time through accumulate and then produces the immutable result with build or buildWithChildren.
 * The parcel layout is children, fileCount, dirCount, totalSize, and the Parcel constructor reads
 * back in that same order.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class DirectoryStats implements Parcelable {
    public static final Creator<DirectoryStats> CREATOR = new Creator<DirectoryStats>() {

        @Override
        public DirectoryStats createFromParcel(Parcel parcel) {
            return new DirectoryStats(parcel);
        }

        @Override
        public DirectoryStats[] newArray(int i) {
            return new DirectoryStats[i];
        }
    };
    /**
     * Stats made by build hold an empty array here rather than null.
     */
    private final FileStats[] children;
    private final long dirCount;
    private final long fileCount;
    private final long totalSize;

    @Override
    public int describeContents() {
        return 0;
    }

    private DirectoryStats(FileStats[] fileStatsArr, long fileCount, long dirCount, long totalSize) {
        this.children = fileStatsArr;
        this.fileCount = fileCount;
        this.dirCount = dirCount;
        this.totalSize = totalSize;
    }

    public long getFileCount() {
        return this.fileCount;
    }

    public long getDirCount() {
        return this.dirCount;
    }

    /**
     * Directories and files together, e.g. 3 files and 2 directories give 5.
     */
    public long getItemCount() {
        return getDirCount() + getFileCount();
    }

    static final class DirectoryStatsBuilder {
        private FileStats[] children = null;
        private long dirCount = 0;
        private long fileCount = 0;
        private long totalSize = 0;

        DirectoryStatsBuilder() {
        }

        /**
         * Directories only raise dirCount and add no size; for a 100-byte file and one directory
         * the builder ends with fileCount 1, dirCount 1, totalSize 100.
         */
        void accumulate(FileInfo fileInfo) {
            if (!fileInfo.isDirectory()) {
                this.fileCount++;
                this.totalSize += fileInfo.getLong(FileInfo.LongField.SIZE_FILE);
                return;
            }
            this.dirCount++;
        }

        /**
         * Substitutes an empty array when no children were set, so getChildren on the result is
         * non-null.
         */
        DirectoryStats build() {
            return new DirectoryStats(this.children == null ? new FileStats[0] : this.children, this.fileCount, this.dirCount, this.totalSize);
        }

        /**
         * The given children are appended after any children the builder already holds, in a new
         * array, and the counts come from the builder.
         */
        DirectoryStats buildWithChildren(FileStats[] fileStatsArr) {
            FileStats[] fileStatsArr2 = this.children;
            if (fileStatsArr2 != null) {
                FileStats[] fileStatsArr3 = new FileStats[(fileStatsArr2.length + fileStatsArr.length)];
                System.arraycopy(fileStatsArr2, 0, fileStatsArr3, 0, fileStatsArr2.length);
                System.arraycopy(fileStatsArr, 0, fileStatsArr3, this.children.length, fileStatsArr.length);
                return new DirectoryStats(fileStatsArr3, this.fileCount, this.dirCount, this.totalSize);
            }
            return new DirectoryStats(fileStatsArr, this.fileCount, this.dirCount, this.totalSize);
        }
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    /**
     * Field order must match writeToParcel exactly, or counts would be read into the wrong fields.
     */
    private DirectoryStats(Parcel parcel) {
        this.children = parcel.createTypedArray(FileStats.CREATOR);
        this.fileCount = parcel.readLong();
        this.dirCount = parcel.readLong();
        this.totalSize = parcel.readLong();
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in these stats.
     */
    public FileStats[] getChildren() {
        return this.children;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedArray(this.children, i);
        parcel.writeLong(this.fileCount);
        parcel.writeLong(this.dirCount);
        parcel.writeLong(this.totalSize);
    }
}
