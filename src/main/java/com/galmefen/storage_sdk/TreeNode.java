/*
 * Read-only view of one node, queried by its walker; it declares no way to change the node or its
 * children.
 */
package com.galmefen.storage_sdk;

/**
 * One entry of a tree that NodeWalker walks: its source path, its info, whether it is a directory
 * with children, and whether its info could be read.
 */
interface TreeNode {
    boolean isDirectory();

    TreeNode[] children();

    boolean isResolved();

    FileInfo info();

    StoragePath getSource();
}
