/*
 * Partitions the sources once, in the constructor, and keeps their order: each accepted source
 * goes to paths, and each rejected one is paired with invalidArgument() in errors.
 */
package com.galmefen.storage_sdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the sources of a move into the ones that can go to the target folder and the rejected
 * ones: a source cannot move into itself or below itself (invalidArgument).
 */
final class StoragePath_Resolver {
    private final List<StoragePath> paths = new ArrayList<>();
    private final List<Pair<StoragePath, StorageError>> errors = new ArrayList<>();

    StoragePath_Resolver(StoragePath[] sources, StoragePath target) {
        for (StoragePath source : sources) {
            // Only sources of the same path type as the target are tested; for example, source /a
            // with target /a/b has the target as its child, so /a lands in errors.
            if (source.isSameType(target) && (source.equals(target) || target.isChildOf(source))) {
                errors.add(new Pair<>(source, StorageError.invalidArgument()));
            } else {
                paths.add(source);
            }
        }
    }

    StoragePath[] getPaths() {
        // Builds a fresh array on each call.
        return paths.toArray(new StoragePath[0]);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up here.
     */
    List<Pair<StoragePath, StorageError>> getErrors() {
        return errors;
    }
}
