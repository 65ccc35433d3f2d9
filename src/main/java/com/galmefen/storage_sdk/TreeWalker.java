/*
 * Subclasses override only the hooks they need; onFile is the one that is required. A single
 * stopped flag ends all nested loops once it is set and is never cleared.
 */
package com.galmefen.storage_sdk;

/**
 * Depth-first walk over StorageItems. Before each item shouldContinue(level, index) is asked; a
 * false ends the walk. A directory is entered when onEnterDirectory agrees, its children are
 * walked and onLeaveDirectory follows; any other item goes to onFile. onFinished runs once at the
 * end.
 */
abstract class TreeWalker {

    private boolean stopped = false;

    protected boolean shouldContinue(int level, int indexAtLevel) {
        return true;
    }

    protected boolean onEnterDirectory(StorageItem item) {
        return true;
    }

    protected void onLeaveDirectory(StorageItem item) {}

    protected abstract void onFile(StorageItem item);

    protected void onFinished() {}

    void walk(StorageItem[] items) {
        walkLevel(items, 0);
        // Runs even after a stop or for a null list.
        onFinished();
    }

    /**
     * level starts at 0 for the top items and grows by one for each directory entered; i restarts
     * at 0 in each child list, so (1, 0) is the first child of any entered directory.
     */
    private void walkLevel(StorageItem[] items, int level) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length && !stopped; i++) {
            if (!shouldContinue(level, i)) {
                stopped = true;
                return;
            }
            StorageItem item = items[i];
            if (item.isDirectory()) {
                // A false skips both the children and onLeaveDirectory for that directory.
                if (onEnterDirectory(item)) {
                    walkLevel(item.getChildren(), level + 1);
                    onLeaveDirectory(item);
                }
            } else {
                onFile(item);
            }
        }
    }
}
