/*
 * Walks an array of TreeNode items depth first and collects StorageSelection answers, with
 * subclasses supplying the per-node decisions. traverse drives everything: enterNode decides
 * whether a directory is descended into, visitLeaf handles files, and exitNode runs once a
 * directory's children are finished. visit sees a BatchProgress snapshot after each processed
 * item. recordResult filters every answer into the shared results list, while the optional root
 * builder is moved along as entries are entered and files are finished.
 */
package com.galmefen.storage_sdk;

import androidx.annotation.NonNull;
import com.galmefen.storage_sdk.BatchProgress.BatchProgressBuilder;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Iterative depth-first walk over TreeNode trees that uses a stack of frames instead of recursion.
 * The walk stops and sets stopped when recordResult accepts a selection that onResult answers true
 * for, or when a known location is hit, or when visit returns true.
 */
public abstract class NodeWalker
{
    /**
     * Saves the parent array and the index of the directory that was entered, so unwinding can
     * hand that same directory to exitNode before stepping past it.
     */
    private static class Frame
    {
        private final int index;
        private final TreeNode[] nodes;

        public Frame(int index,
                @NonNull TreeNode[] nodes) {
            this.index = index;
            this.nodes = nodes;
        }

        TreeNode[] getNodes() {
            return nodes;
        }

        int getIndex() {
            return index;
        }
    }

    /**
     * Holds one Frame per directory currently descended into; an empty stack means the walk is at
     * the top-level array.
     */
    private final Stack<Frame> frames = new Stack<>();
    private final BatchProgressBuilder root;
    private final boolean recursive;
    /**
     * Filled by recordResult and handed as the same list object to onFinished and to getResults
     * callers; nothing here clears it, so a second traverse appends to the earlier results.
     */
    private final List<StorageSelection> results = new LinkedList<>();
    protected boolean stopped = false;

    protected abstract StorageSelection exitNode(@NonNull TreeNode node, @NonNull BatchProgressBuilder progressBuilder);

    protected abstract StorageSelection visitLeaf(@NonNull TreeNode leaf, @NonNull BatchProgressBuilder progressBuilder);

    protected abstract boolean visit(@NonNull BatchProgress node);

    /**
     * The default answer is StorageSelection.defaultSelection(); whether that descends depends
     * only on what its isLocationRoot reports.
     */
    protected StorageSelection enterNode(@NonNull TreeNode node, @NonNull TreeNode[] children, @NonNull BatchProgressBuilder progressBuilder) {
        return StorageSelection.defaultSelection();
    }

    /**
     * By default a stored result never stops the walk.
     */
    protected boolean onResult(@NonNull StorageSelection result) {
        return false;
    }

    protected void onFinished(@NonNull BatchProgress status, @NonNull List<StorageSelection> result) {}

    /**
     * A null root yields a fresh BatchProgress.prepare() value instead of a built snapshot.
     */
    @NonNull
    private BatchProgress currentContext() {
        return root != null ? root.build() : BatchProgress.prepare();
    }

    protected NodeWalker(@NonNull BatchProgressBuilder root,
                         boolean recursive) {
        this.root = root;
        this.recursive = recursive;
    }
    @NonNull
    public List<StorageSelection> getResults(){
        return results;
    }
    public boolean isStopped(){
        return stopped;
    }
    /**
     * Root and flagged selections are neither stored nor stopping, which is how enterNode asks for
     * descent. A known location stops the walk at once without being stored. Anything else is
     * stored, and onResult decides whether to stop.
     */
    private boolean recordResult(@NonNull StorageSelection item){
        if(item.isLocationRoot() || item.isLocationFlagged())
            return false;
        if(item.isLocationKnown())
            return true;
        results.add(item);
        return onResult(item);
    }

    /**
     * Returns the first index at or after i that holds a resolved node, or nodes.length when none
     * is left; for example, [resolved, null, unresolved] searched from 1 gives 3.
     */
    private static int skipInvalid(TreeNode[] nodes, int i) {
        while(i < nodes.length && (nodes[i] == null || !nodes[i].isResolved()))
            ++i;
        return i;
    }

    protected void traverse(TreeNode[] nodes)
    {
        // An empty or null input still reports completion, but start is never called on the
        // progress builder.
        if(nodes == null || nodes.length == 0)
        {
            onFinished(currentContext(), results);
            return;
        }
        final BatchProgressBuilder progress = root;
        if(progress != null)
            progress.start();
        walk:
        for(int i = 0; i < nodes.length;)
        {
            TreeNode item = nodes[i];
            if(item == null || !item.isResolved()) {
                ++i;
                continue;
            }
            if(progress != null) {
                progress.switchEntry(item.info());
            }
            if(item.isDirectory()) {
                final TreeNode[] children = item.children();
                StorageSelection status = enterNode(item, children, root);
                if(recordResult(status)){
                    stopped = true;
                    break;
                }
                // A read or write error ends the walk without setting stopped; onFinished below
                // still runs.
                if(status.getLocation().equals(StorageError.readError()) ||
                        status.getLocation().equals(StorageError.writeError()))
                    break;
                // A root selection descends: the frame keeps i pointing at this directory, not
                // past it, and the children become the working array. Any other selection skips
                // the children entirely.
                if(status.isLocationRoot())
                {
                    frames.push(new Frame(i, nodes));
                    i = 0;
                    nodes = children;
                }
                else
                {
                    ++i;
                }
                if(progress != null)
                    progress.startEntry(item.info());
            }
            else // is leaf
            {
                StorageSelection path = visitLeaf(item, progress);
                if(recordResult(path))
                {
                    stopped = true;
                    break;
                }
                if(path.getLocation().equals(StorageError.readError()) ||
                        path.getLocation().equals(StorageError.writeError()))
                    break;
                ++i;
                if(progress != null)
                {
                    progress.advanceFile(item.info(), recursive);
                }
            }
            // Every processed item, directory or leaf, yields a snapshot whose destination is the
            // item's source, built on a throwaway builder when there is no root.
            final BatchProgress cancel;
            {
                if(progress != null)
                {
                    progress.setDestination(item.getSource());
                    cancel = progress.build();
                }
                else {
                    BatchProgressBuilder progress1 = new BatchProgressBuilder(BatchProgress.prepare());
                    progress1.setDestination(item.getSource());
                    cancel = progress1.build();
                }
            }
            if(visit(cancel))
            {
                stopped = true;
                break;
            }
            // Unwinds as many levels as have run out. A directory with no resolved children is
            // popped right after being entered, because skipInvalid returns 0 on its empty array
            // and 0 >= 0. A directory whose only child was its last entry makes both levels unwind
            // in one pass.
            while((i = skipInvalid(nodes, i)) >= nodes.length && !frames.empty())
            {
                final Frame frame = frames.pop();
                i = frame.getIndex();
                nodes = frame.getNodes();

                // nodes[i] is the directory that was pushed, because the saved index was not
                // advanced when it was entered.
                StorageSelection status = exitNode(nodes[i], progress);
                if(recordResult(status))
                {
                    stopped = true;
                    // Ends the whole walk, so onFinished still runs when an exitNode result stops
                    // the walk.
                    break walk;
                }
                // A read or write error ends the whole walk, as it does for a node above.
                if(status.getLocation().equals(StorageError.readError()) ||
                        status.getLocation().equals(StorageError.writeError()))
                    break walk;
                if(progress != null) {
                    progress.switchEntry(nodes[i].info());
                }
                // Steps past the finished directory; the loop then skips invalid entries at this
                // level and may unwind again.
                ++i;
            }
        }
        onFinished(currentContext(), results);
    }
}
