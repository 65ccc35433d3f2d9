/*
 * Holds a fixed snapshot of a batch storage operation's progress (its kind, current file entry,
 * counters and optional destination) that can cross processes as a Parcelable. Callers build up
 * counts in the mutable BatchProgressBuilder and call build() to freeze a snapshot, and operate()
 * derives a new snapshot from an earlier one plus a byte count. A total or limit of -1 means not
 * yet known, and toString() leaves that part out. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.galmefen.storage_sdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class BatchProgress implements Parcelable {
    public static final Creator<BatchProgress> CREATOR = new Creator<BatchProgress>() {
        @Override
        public BatchProgress createFromParcel(Parcel parcel) {
            return new BatchProgress(parcel);
        }

        @Override
        public BatchProgress[] newArray(int i) {
            return new BatchProgress[i];
        }
    };
    /**
     * Shared placeholder entry used by prepare() and passed as the fallback entry when reading
     * from a parcel.
     */
    private static final FileInfo DEFAULT_ENTRY = FileInfo.Builder.empty().build();
    /**
     * Cache for toString(); the cached text stays valid because every field it reads is final.
     */
    private String description = null;
    private final OperationType type;
    private final FileInfo entry;
    private final long done;
    private final long size;
    private final long processed;
    private final long total;
    private final long limit;
    private final StoragePath destination;

    public enum OperationType {
        PREPARE,
        OPERATE,
        DELETE_OPERATION,
        COPY_OPERATION,
        MOVE_OPERATION,
        UNKNOWN;

        /**
         * Maps a parcelled ordinal back to a constant, and any out-of-range value becomes UNKNOWN.
         * Because the ordinal is what goes into the parcel, reordering or inserting constants
         * changes how stored indices are read.
         */
        static OperationType fromIndex(int i) {
            return i < 0 || i >= values().length ? UNKNOWN : values()[i];
        }

        /**
         * Null is written as UNKNOWN's ordinal, so it reads back as UNKNOWN rather than null.
         */
        static int indexOf(OperationType operationType) {
            if (operationType == null) {
                operationType = UNKNOWN;
            }
            return operationType.ordinal();
        }
    }

    /**
     * Mutable accumulator for a running operation. Its counters start at -1 (unknown) until
     * start() or an add...Progress call gives them a base of 0.
     */
    public static final class BatchProgressBuilder {
        private OperationType type = OperationType.PREPARE;
        private FileInfo entry = FileInfo.Builder.empty().build();
        private long size = -1;
        private long done = -1;
        private long total = -1;
        private long processed = -1;
        private long limit = -1;
        private StoragePath destination = null;

        /**
         * Copies an existing snapshot, or keeps the PREPARE defaults when given null.
         */
        public BatchProgressBuilder(BatchProgress batchProgress) {
            if (batchProgress != null) {
                this.type = BatchProgress.typeOf(batchProgress);
                this.entry = BatchProgress.entryOf(batchProgress);
                this.size = batchProgress.getSize();
                this.done = batchProgress.getDone();
                this.total = batchProgress.getTotal();
                this.processed = batchProgress.getProcessed();
                this.limit = batchProgress.getLimit();
                this.destination = batchProgress.getDestination();
            }
        }

        /**
         * Zeroes the per-file and running counters but leaves total and limit, which the
         * add...Progress methods build up separately.
         */
        private void resetIfPrepare() {
            if (OperationType.PREPARE == this.type) {
                this.size = 0;
                this.done = 0;
                this.processed = 0;
            }
        }

        /**
         * Marks a new entry as begun without counting any bytes yet: done rises by one and size
         * restarts at 0.
         */
        public void startEntry(FileInfo fileInfo) {
            this.entry = fileInfo;
            this.done++;
            this.size = 0;
        }

        /**
         * Records a finished file: done rises by one and size takes the entry's file size. When z
         * is true, processed counts files; otherwise it counts bytes. For example, processed 100
         * with a 50-byte file gives 101 or 150.
         */
        public void advanceFile(FileInfo fileInfo, boolean z) {
            this.entry = fileInfo;
            this.done++;
            this.size = fileInfo.getLong(FileInfo.LongField.SIZE_FILE);
            this.processed += z ? 1 : this.size;
        }

        /**
         * Changes the current entry and clears size without touching done, so the entry is not
         * counted twice.
         */
        public void switchEntry(FileInfo fileInfo) {
            this.entry = fileInfo;
            this.size = 0;
        }

        public void setDestination(StoragePath storagePath) {
            this.destination = storagePath;
        }

        /**
         * The argument order follows the private constructor: done, total, size, processed, limit.
         */
        public BatchProgress build() {
            return new BatchProgress(this.type, this.entry, this.done, this.total, this.size, this.processed, this.limit, this.destination);
        }

        /**
         * Acts only while still in PREPARE: it zeroes size, done and processed and moves to
         * OPERATE. If it is skipped, the first done++ takes -1 to 0.
         */
        public void start() {
            if (OperationType.PREPARE == this.type) {
                resetIfPrepare();
                this.type = OperationType.OPERATE;
            }
        }

        /**
         * Takes the kind, entry and all counters from the snapshot, while destination keeps its
         * current value. The argument must not be null.
         */
        public void copyFrom(BatchProgress batchProgress) {
            this.type = BatchProgress.typeOf(batchProgress);
            this.entry = BatchProgress.entryOf(batchProgress);
            this.done = BatchProgress.doneOf(batchProgress);
            this.total = BatchProgress.totalOf(batchProgress);
            this.size = BatchProgress.sizeOf(batchProgress);
            this.processed = BatchProgress.processedOf(batchProgress);
            this.limit = BatchProgress.limitOf(batchProgress);
        }

        /**
         * Adds a directory's item count to total and its byte size to limit, turning an unknown -1
         * into 0 first. For example, total -1 plus 5 items gives 5, not 4.
         */
        public void addCopyProgress(DirectoryStats directoryStats) {
            if (-1 == this.total) {
                this.total = 0;
            }
            if (-1 == this.limit) {
                this.limit = 0;
            }
            this.total += directoryStats.getItemCount();
            this.limit += directoryStats.getTotalSize();
        }

        /**
         * Builds up the same way as addCopyProgress, except that limit collects file counts
         * instead of bytes.
         */
        public void addDeleteProgress(DirectoryStats directoryStats) {
            if (-1 == this.total) {
                this.total = 0;
            }
            if (-1 == this.limit) {
                this.limit = 0;
            }
            this.total += directoryStats.getItemCount();
            this.limit += directoryStats.getFileCount();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: type index, entry, done, total,
     * size, processed, limit, destination.
     */
    private BatchProgress(Parcel parcel) {
        this.type = OperationType.fromIndex(ParcelUtils.readInt(parcel, OperationType.indexOf(null)));
        this.entry = ParcelUtils.readFileInfo(parcel, DEFAULT_ENTRY);
        this.done = ParcelUtils.readLong(parcel, 0);
        this.total = ParcelUtils.readLong(parcel, 0);
        this.size = ParcelUtils.readLong(parcel, 0);
        this.processed = ParcelUtils.readLong(parcel, 0);
        this.limit = ParcelUtils.readLong(parcel, 0);
        this.destination = (StoragePath) parcel.readParcelable(StoragePath.class.getClassLoader());
    }

    /**
     * Parameters map as j = done, j2 = total, j3 = size, j4 = processed, j5 = limit.
     */
    private BatchProgress(OperationType operationType, FileInfo fileInfo, long j, long j2, long j3, long j4, long j5, StoragePath storagePath) {
        this.type = operationType;
        this.entry = fileInfo;
        this.done = j;
        this.total = j2;
        this.size = j3;
        this.processed = j4;
        this.limit = j5;
        this.destination = storagePath;
    }

    /**
     * Produces prefix, done, optional /total, the entry, then braces holding an optional per-file
     * size part and processed with an optional /limit. For example, done 3, total 10, a regular
     * file at 512 of 2048 bytes, and processed 4096 of 8192 gives "Copy: 3/10 <entry>{512b/2048b
     * 4096b/8192b}". The per-file part appears only for regular files, and /total and /limit
     * appear only when they are not -1.
     */
    private String describe(String str) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(this.done);
        if (-1 != this.total) {
            sb.append('/');
            sb.append(this.total);
        }
        sb.append(' ');
        sb.append(this.entry.toString());
        sb.append('{');
        if (FileInfo.FileType.FT_REGULAR_FILE == this.entry.getType()) {
            sb.append(this.size);
            sb.append("b/");
            sb.append(this.entry.getLong(FileInfo.LongField.SIZE_FILE));
            sb.append("b ");
        }
        sb.append(this.processed);
        if (-1 != this.limit) {
            sb.append("b/");
            sb.append(this.limit);
        }
        sb.append("b}");
        return sb.toString();
    }

    /**
     * Derives the next OPERATE snapshot from an earlier one: j becomes the current size and is
     * added to processed. For example, processed 1000 with j 200 gives size 200 and processed
     * 1200. The other counters and the destination carry over.
     */
    public static BatchProgress operate(BatchProgress batchProgress, FileInfo fileInfo, long j) {
        return new BatchProgress(OperationType.OPERATE, fileInfo, batchProgress.getDone(), batchProgress.getTotal(), j, batchProgress.getProcessed() + j, batchProgress.getLimit(), batchProgress.getDestination());
    }

    /**
     * Starting snapshot with every counter at -1 (unknown), the placeholder entry and no
     * destination.
     */
    public static BatchProgress prepare() {
        return new BatchProgress(OperationType.PREPARE, DEFAULT_ENTRY, -1, -1, -1, -1, -1, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getSize() {
        return this.size;
    }

    public long getDone() {
        return this.done;
    }

    public long getProcessed() {
        return this.processed;
    }

    public FileInfo getEntry() {
        return this.entry;
    }

    public StoragePath getDestination() {
        return this.destination;
    }

    public long getTotal() {
        return this.total;
    }

    public long getLimit() {
        return this.limit;
    }

    @Override
    public String toString() {
        // Built once and reused; the destination suffix is added after whichever type-specific
        // form was chosen.
        if (this.description == null) {
            switch (this.type) {
                case PREPARE:
                    this.description = "Prepare";
                    break;
                case DELETE_OPERATION:
                    this.description = "Delete: " + String.valueOf(this.done) + " " + this.entry.toString();
                    break;
                case COPY_OPERATION:
                    this.description = describe("Copy: ");
                    break;
                case MOVE_OPERATION:
                    this.description = "Move: " + String.valueOf(this.done) + " " + this.entry.toString();
                    break;
                case UNKNOWN:
                    this.description = "Unknown";
                    break;
                case OPERATE:
                    this.description = describe("Progress: ");
                    break;
            }
            if (this.destination != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.description);
                sb.append(" dst: ");
                sb.append(this.destination.toString());
                this.description = sb.toString();
            }
        }
        return this.description;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(OperationType.indexOf(this.type));
        parcel.writeParcelable(this.entry, i);
        parcel.writeLong(this.done);
        parcel.writeLong(this.total);
        parcel.writeLong(this.size);
        parcel.writeLong(this.processed);
        parcel.writeLong(this.limit);
        // Destination is written last and may be null, matching the final readParcelable in the
        // Parcel constructor.
        parcel.writeParcelable(this.destination, i);
    }

    /**
     * Package-level accessors that BatchProgressBuilder uses to read a snapshot's fields.
     */
    static long sizeOf(BatchProgress batchProgress) {
        return batchProgress.size;
    }

    static long doneOf(BatchProgress batchProgress) {
        return batchProgress.done;
    }

    static long processedOf(BatchProgress batchProgress) {
        return batchProgress.processed;
    }

    static FileInfo entryOf(BatchProgress batchProgress) {
        return batchProgress.entry;
    }

    static long totalOf(BatchProgress batchProgress) {
        return batchProgress.total;
    }

    static long limitOf(BatchProgress batchProgress) {
        return batchProgress.limit;
    }

    static OperationType typeOf(BatchProgress batchProgress) {
        return batchProgress.type;
    }
}
