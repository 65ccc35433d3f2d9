/*
 * Gate for filtered moves; a null path is refused before any other check runs.
 */
package com.galmefen.storage_sdk;

/**
 * Paths a filtered move may take: drive paths whose names hold no reserved character.
 */
final class PathFilter {
    boolean accepts(StoragePath path) {
        return path != null && path.isStorageSdk() && NodeTreeBuilder.isValidFileName(path);
    }
}
