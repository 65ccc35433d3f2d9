/*
 * Decides whether a file fits at its destination by comparing its size with the free space a
 * subclass measures for the stored path.
 */
package com.galmefen.storage_sdk;

/**
 * Checks that measure(path), the free space where the file described by info goes, holds it.
 */
abstract class PathProbe {
    private final FileInfo info;
    private final String path;

    PathProbe(FileInfo info, String path) {
        this.info = info;
        this.path = path;
    }

    abstract long measure(String path);

    /** True when the file fits; a negative measure (unknown) lets it pass. */
    boolean check() {
        long free = measure(path);
        // Directories always pass; for example, size 500 against free 400 fails.
        return free < 0 || info.isDirectory() || info.getLong(FileInfo.LongField.SIZE_FILE) <= free;
    }
}
