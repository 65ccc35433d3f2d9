/*
 * One stateless static check. The checks run in a fixed order and the first failure is returned: a
 * missing source, then a target that is not a folder, then containment.
 */
package com.galmefen.storage_sdk;

/**
 * Checks one source of a copy or move into a target folder: the source must exist, the target
 * must be a folder (unless the source becomes the target itself), and a folder cannot go into
 * itself or below itself.
 */
final class TransferValidator {

    private TransferValidator() {
    }

    static StorageError check(StoragePath source, FileInfo sourceInfo, StoragePath target, FileInfo targetInfo,
                              boolean rename, boolean singleTopLevel) {
        if (sourceInfo == null) {
            return StorageError.notFound();
        }
        // A null targetInfo passes this check, so a target with no info is not rejected here.
        if (targetInfo != null && !targetInfo.isDirectory() && !singleTopLevel) {
            return StorageError.notDirectory();
        }
        // Only paths of the same type are compared; for example, moving /a into /a/b is rejected.
        if (source.isSameType(target) && (source.equals(target) || target.isChildOf(source))) {
            return StorageError.invalidArgument();
        }
        return StorageError.ok();
    }
}
