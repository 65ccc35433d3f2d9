/*
 * Turns a walk over TreeNode trees into one resolveNode call per file and per directory, and lets
 * subclasses decide what removal means for a node.
 */
package com.galmefen.storage_sdk;

import com.galmefen.storage_sdk.BatchProgress.BatchProgressBuilder;

/**
 * Removes trees (batch delete, and the sources after a batch move): every file, then each
 * directory once its children are gone, each through resolveNode. The walk runs when the walker
 * is made.
 */
abstract class FileWalker extends NodeWalker {

    FileWalker(TreeNode[] nodes, BatchProgressBuilder progressBuilder, boolean track) {
        super(progressBuilder, track);
        // traverse runs inside this constructor, so resolveNode is called before a subclass's own
        // constructor body and field initializers have run.
        traverse(nodes);
    }

    protected abstract StorageSelection resolveNode(TreeNode node);

    @Override
    protected StorageSelection exitNode(TreeNode node, BatchProgressBuilder progressBuilder) {
        return resolveNode(node);
    }

    @Override
    protected StorageSelection visitLeaf(TreeNode leaf, BatchProgressBuilder progressBuilder) {
        return resolveNode(leaf);
    }
}
