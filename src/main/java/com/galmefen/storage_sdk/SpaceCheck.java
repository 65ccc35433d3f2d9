/*
 * Decides whether writing a file would overrun the free space of the first partition that
 * queryVolumes reports for the path. When an existing file is to be replaced, its size is credited
 * back first; a directory being replaced frees nothing. fromVolumes builds the query answer from a
 * VolumeResult and keeps only its first partition.
 */
package com.galmefen.storage_sdk;

import android.util.Pair;

/**
 * Checks that the volume holding path has room for the file described by info. queryVolumes
 * gives the volume; when it cannot be read the check lets the write go on.
 */
abstract class SpaceCheck {
    private final FileInfo info;
    private final String path;

    SpaceCheck(FileInfo info, String path) {
        this.info = info;
        this.path = path;
    }

    abstract Pair<StorageError, StorageVolume> queryVolumes(String path);

    /** True when the file does not fit in the free space. */
    boolean conflicts() {
        return conflictsWith(null);
    }

    /** True when the file does not fit in the free space plus what the replaced entry frees. */
    boolean conflictsWith(FileInfo existing) {
        Pair<StorageError, StorageVolume> volume = queryVolumes(path);
        if (volume == null || !volume.first.isOk() || volume.second == null) {
            return false;
        }
        long needed = info.getLong(FileInfo.LongField.SIZE_FILE);
        if (existing != null && !existing.isDirectory()) {
            // Example: a new file of 100 bytes over an existing 40-byte file with 70 bytes free
            // needs 60, so there is no conflict; without the existing file, 100 > 70 conflicts.
            needed -= existing.getLong(FileInfo.LongField.SIZE_FILE);
        }
        return needed > volume.second.getFreeSpace();
    }

    static Pair<StorageError, StorageVolume> fromVolumes(VolumeResult result) {
        StorageVolume[] volumes = result.getPartitions();
        StorageVolume volume = (volumes != null && volumes.length > 0) ? volumes[0] : null;
        return new Pair<>(result.getVolume(), volume);
    }
}
