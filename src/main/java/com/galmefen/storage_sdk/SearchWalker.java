/*
 * Keeps a stack of target directories alongside the walk of the source tree, so each node's
 * destination is its parent's target joined with its own name. Top-level nodes resolve against
 * targetPath because the stack is empty then. Only the four abstract hooks do file-system work;
 * the walker itself only picks the target and the hook.
 */
package com.galmefen.storage_sdk;

import com.galmefen.storage_sdk.BatchProgress.BatchProgressBuilder;

import java.util.Stack;

/**
 * Copies trees to a target (the batch transfer): each top-level node goes to the target resolved
 * with its name. A directory is made by nodeResult and entered; after its children accessResult
 * gives it the source's attributes. A file that fits (isZeroSized false) is copied by
 * resolveEntry. The walk runs when the walker is made.
 */
abstract class SearchWalker extends NodeWalker {

    private final StoragePath targetPath;
    private final Stack<StoragePath> targets = new Stack<>();

    SearchWalker(TreeNode[] nodes, StoragePath targetPath, BatchProgressBuilder progressBuilder, boolean operationMove, boolean skipInPlaceResult, boolean searchTarget) {
        super(progressBuilder, operationMove);
        // Assigned before traverse, because targetOf reads it for the top-level nodes during the
        // walk.
        this.targetPath = targetPath;
        traverse(nodes);
    }

    protected abstract boolean isZeroSized(FileInfo info, StoragePath source);

    protected abstract StorageSelection resolveEntry(StoragePath source, FileInfo info, StoragePath target, BatchProgressBuilder progressBuilder);

    protected abstract StorageSelection nodeResult(TreeNode node, StoragePath entryPath, BatchProgressBuilder progressBuilder);

    protected abstract StorageSelection accessResult(StoragePath entryPath, FileInfo info);

    private StoragePath targetOf(TreeNode node) {
        StoragePath parent = targets.empty() ? targetPath : targets.peek();
        return parent.resolve(node.info().getName());
    }

    @Override
    protected StorageSelection enterNode(TreeNode node, TreeNode[] children, BatchProgressBuilder progressBuilder) {
        StoragePath target = targetOf(node);
        StorageSelection result = nodeResult(node, target, progressBuilder);
        // Only a node that nodeResult reports as a location root becomes the parent target for its
        // children; for example, with targetPath /a, node d pushes /a/d and its child f resolves
        // to /a/d/f.
        if (result.isLocationRoot()) {
            targets.push(target);
        }
        return result;
    }

    @Override
    protected StorageSelection exitNode(TreeNode node, BatchProgressBuilder progressBuilder) {
        return accessResult(targets.pop(), node.info());
    }

    @Override
    protected StorageSelection visitLeaf(TreeNode leaf, BatchProgressBuilder progressBuilder) {
        StoragePath target = targetOf(leaf);
        if (isZeroSized(leaf.info(), target)) {
            // A file that does not fit fails with noFreeSpace, and resolveEntry is never called
            // for it.
            return new StorageSelection(StorageError.noFreeSpace(), leaf.getSource(), target, true);
        }
        return resolveEntry(leaf.getSource(), leaf.info(), target, progressBuilder);
    }
}
