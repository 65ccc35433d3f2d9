/*
 * Read-only view of a tree entry; both walkers treat a null getChildren result as no children.
 */
package com.galmefen.storage_sdk;

/**
 * An entry that TreeWalker and TreeCopier walk: a name, whether it is a directory, its children.
 */
interface StorageItem {
    String getName();

    boolean isDirectory();

    StorageItem[] getChildren();
}
