/*
 * All moves happen in create; the object only hands out the collected MoveResult afterwards.
 */
package com.galmefen.storage_sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves each accepted path into a folder of the same volume (native rename); refused paths and
 * failed moves are collected in the result.
 */
final class MoveOperation {
    private final MoveResult result;

    private MoveOperation(MoveResult result) {
        this.result = result;
    }

    static MoveOperation create(PathFilter filter, StoragePath[] paths, StoragePath folder) {
        List<StorageSelection> failures = new ArrayList<>();
        for (StoragePath path : paths) {
            StoragePath target = folder.resolve(path.getName());
            // The filter must accept both source and target. Because of &&, a refused source skips
            // the target check, and either refusal gives invalidArgument without calling
            // moveEntry.
            StorageError error = filter.accepts(path) && filter.accepts(target)
                    ? StorageBridge.moveEntry(path.getPath(), target.getPath())
                    : StorageError.invalidArgument();
            if (!error.isOk()) {
                // Example: with three paths of which only the second is refused, the result holds
                // one selection for that path. With no failures the array is empty, not null.
                failures.add(new StorageSelection(error, path, target, false));
            }
        }
        return new MoveOperation(new MoveResult(failures.toArray(new StorageSelection[0])));
    }

    MoveResult getResult() {
        return result;
    }
}
