/*
 * A subclass supplies the directory and file callbacks, and transfer drives them recursively,
 * giving each item its own destination built by appending names level by level. A single stopped
 * flag, shared by all levels, ends every loop once shouldContinue refuses. It is never reset, so a
 * later transfer on the same instance copies nothing after a stop.
 */
package com.galmefen.storage_sdk;

/**
 * Depth-first copy of StorageItems under a target. Each item goes to its destination: the target
 * itself when singleTopLevel is set, else the target resolved with the
 * item's name. A directory is created by onCreateDirectory, its children are copied into it and
 * onDirectoryDone follows; any other item goes to onCopyFile. shouldContinue(level, index) is
 * asked before each item; a false ends the copy.
 */
abstract class TreeCopier {

    private boolean stopped = false;

    protected boolean shouldContinue(int level, int indexAtLevel) {
        return true;
    }

    protected abstract boolean onCreateDirectory(StorageItem item, StoragePath destination);

    protected void onDirectoryDone(StoragePath destination, StorageItem item) {}

    protected abstract void onCopyFile(StorageItem item, StoragePath destination);

    void transfer(StorageItem[] items, StoragePath target, boolean singleTopLevel) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length && !stopped; i++) {
            // The top-level index i is passed with level 0; children are numbered from 0 again at
            // each level.
            StoragePath destination = singleTopLevel ? target : target.resolve(items[i].getName());
            copyItem(items[i], destination, 0, i);
        }
    }

    private void copyItem(StorageItem item, StoragePath destination, int level, int index) {
        if (!shouldContinue(level, index)) {
            stopped = true;
            return;
        }
        if (item.isDirectory()) {
            // A false from onCreateDirectory skips both the children and onDirectoryDone for that
            // directory.
            if (onCreateDirectory(item, destination)) {
                StorageItem[] children = item.getChildren();
                if (children != null) {
                    for (int i = 0; i < children.length && !stopped; i++) {
                        copyItem(children[i], destination.resolve(children[i].getName()), level + 1, i);
                    }
                }
                // Runs even when a stop cut the children short, so enclosing directories still get
                // their done call.
                onDirectoryDone(destination, item);
            }
        } else {
            onCopyFile(item, destination);
        }
    }
}
