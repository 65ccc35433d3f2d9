/*
 * Builds a tree of FileStats mirroring the walk. enterNode opens a child list on the stack for
 * each directory it enters, and exitNode pops that list into its directory's FileStats on the
 * parent list. onFinished wraps the bottom list and the running counts into a DirectoryStats,
 * which getStats returns.
 */
package com.galmefen.storage_sdk;

import com.galmefen.storage_sdk.BatchProgress.BatchProgressBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Measures trees (code 19 and the first step of the batch delete and transfer): counts files and
 * directories, sums file sizes and keeps one FileStats per node, down to depthLimit levels (-1:
 * no limit). The walk runs when the walker is made.
 */
abstract class BranchWalker extends NodeWalker {

    private final int depthLimit;
    /**
     * The bottom list collects the top-level nodes, and each entered directory adds one level
     * above it.
     */
    private final Stack<List<FileStats>> levels = new Stack<>();
    private final DirectoryStats.DirectoryStatsBuilder counts = new DirectoryStats.DirectoryStatsBuilder();
    /**
     * Null until onFinished runs.
     */
    private DirectoryStats stats = null;

    BranchWalker(BatchProgressBuilder progressBuilder, TreeNode[] nodes, int depthLimit) {
        super(progressBuilder, true);
        this.depthLimit = depthLimit;
        // The base list must exist before traverse, since the first node adds to it.
        levels.push(new ArrayList<>());
        traverse(nodes);
    }

    DirectoryStats getStats() {
        return stats;
    }

    @Override
    protected StorageSelection enterNode(TreeNode node, TreeNode[] children, BatchProgressBuilder progressBuilder) {
        // Counted before the depth check, so a cut-off directory still counts, though its contents
        // are not visited here.
        counts.accumulate(node.info());
        // levels.size() is one more than the current depth. With depthLimit 1, a top-level
        // directory (size 1) is entered, and its subdirectory (size 2) is cut off. With 0, even
        // top-level directories are cut off.
        if (depthLimit >= 0 && levels.size() > depthLimit) {
            // Below the limit the directory is kept without its children and not entered.
            levels.peek().add(new FileStats(node.info(), new FileStats[0]));
            return StorageSelection.readOnlySelection();
        }
        levels.push(new ArrayList<>());
        return StorageSelection.defaultSelection();
    }

    @Override
    protected StorageSelection exitNode(TreeNode node, BatchProgressBuilder progressBuilder) {
        // The list pushed when this directory was entered.
        List<FileStats> children = levels.pop();
        levels.peek().add(new FileStats(node.info(), children.toArray(new FileStats[0])));
        return StorageSelection.defaultSelection();
    }

    @Override
    protected StorageSelection visitLeaf(TreeNode leaf, BatchProgressBuilder progressBuilder) {
        counts.accumulate(leaf.info());
        // Null children mark a file; a cut-off directory gets an empty array instead.
        levels.peek().add(new FileStats(leaf.info(), null));
        return StorageSelection.defaultSelection();
    }

    @Override
    protected void onFinished(BatchProgress status, List<StorageSelection> result) {
        // firstElement is the bottom of the stack, holding the FileStats of the top-level nodes.
        stats = counts.buildWithChildren(levels.firstElement().toArray(new FileStats[0]));
    }
}
