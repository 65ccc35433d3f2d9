/*
 * Builds trees of TreeNode objects over storage paths and walks them to plan and check batch file
 * operations. All actual storage access is left to the abstract methods a subclass supplies. Each
 * path goes one of two ways, chosen by StoragePath.isStorageSdk: storage-SDK paths use the
 * folder-flavoured methods and all others use the file-flavoured ones. resolveSources, resolveList
 * and resolveWithIndex first run BranchWalkers over lazily resolved nodes to collect
 * DirectoryStats. Where they walk further, they pair those stats with the original paths and run
 * FileWalkers or a SearchWalker over them, folding progress into one BatchProgressBuilder and
 * results into a VolumeSet. An optional NodeFilter is consulted by each walker built here, and it
 * also sees results when it is a ResultFilter.
 */
package com.galmefen.storage_sdk;

import com.galmefen.storage_sdk.BatchProgress.BatchProgressBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

abstract class NodeTreeBuilder {

    /**
     * Counts root-location folder results seen by FileWalker.resolveNode. Being static, the count
     * is shared by all builders and walkers rather than kept per walk.
     */
    static int mediaErrorCount;

    /**
     * Wraps each source path in a node that fetches its FileInfo only on first use and then caches
     * it. A null array yields no nodes. Only createBranchWalker uses these nodes, for the
     * first-pass walks.
     */
    private TreeNode[] createLazyNodes(final StoragePath[] sourcePaths) {
        if (sourcePaths == null) {
            return new TreeNode[0];
        }

        final int length = sourcePaths.length;
        final TreeNode[] nodes = new TreeNode[length];

        for (int i = 0; i < length; i++) {
            final StoragePath path = sourcePaths[i];

            nodes[i] = new TreeNode() {
                // Starts true and is cleared only when the fetch returns null.
                boolean resolved = true;
                FileInfo cachedInfo = null;

                private FileInfo resolveInfo() {
                    if (cachedInfo == null) {
                        if (path.isStorageSdk()) {
                            cachedInfo = getFolderNode(path);
                        } else {
                            cachedInfo = getFileNode(path);
                        }

                        // A missing entry is replaced by an empty FileInfo so callers never get
                        // null. Because cachedInfo is then non-null, the lookup is not repeated on
                        // later calls and the node stays unresolved.
                        if (cachedInfo == null) {
                            cachedInfo = FileInfo.Builder.empty().build();
                            resolved = false;
                        }
                    }
                    return cachedInfo;
                }

                @Override
                public boolean isDirectory() {
                    return resolveInfo().isDirectory();
                }

                @Override
                public TreeNode[] children() {
                    // Children are not cached: every call asks storage again and builds fresh
                    // nodes through createNodesFor, whose own children are likewise looked up on
                    // demand.
                    FileInfo[] childInfos;
                    if (path.isStorageSdk()) {
                        childInfos = getFolderChildren(path);
                    } else {
                        childInfos = getFileChildren(path);
                    }
                    if (childInfos == null || childInfos.length == 0) {
                        return new TreeNode[0];
                    }
                    return buildNodes(NodeTreeBuilder.this, path, childInfos);
                }

                @Override
                public boolean isResolved() {
                    // Forces the fetch first, so the flag is correct even when isResolved is
                    // called before info().
                    resolveInfo();
                    return resolved;
                }

                @Override
                public FileInfo info() {
                    return resolveInfo();
                }

                @Override
                public StoragePath getSource() {
                    return path;
                }
            };
        }

        return nodes;
    }

    /**
     * Builds the SearchWalker for the target-side pass of resolveSources. Every storage decision
     * it needs is routed to this builder's abstract methods, picking the folder or file variant
     * for each path.
     */
    protected SearchWalker buildWalker(
            TreeNode[] nodes,
            StoragePath targetPath,
            BatchProgressBuilder progressBuilder,
            boolean operationMove,
            boolean skipInPlaceResult,
            boolean searchTarget,
            final NodeFilter filter
    ) {
        return new SearchWalker(nodes, targetPath, progressBuilder, operationMove, skipInPlaceResult, searchTarget) {
            @Override
            protected boolean visit(BatchProgress batchProgress) {
                // True when a filter is present and rejects the progress; with no filter it is
                // always false.
                return filter != null && !filter.accepts(batchProgress);
            }

            @Override
            protected boolean onResult(StorageSelection result) {
                // Only a ResultFilter sees results; a plain NodeFilter or a null filter gives
                // false.
                return filter instanceof ResultFilter && ((ResultFilter) filter).acceptsResult(result);
            }

            @Override
            protected boolean isZeroSized(FileInfo info, final StoragePath source) {
                // The probe measures the source through getFolderSize or getFileSize, ignoring the
                // path string passed to measure. The node counts as zero-sized when check()
                // returns false.
                return !new PathProbe(info, source.getPath()) {
                    @Override
                    long measure(String ignored) {
                        if (source.isStorageSdk()) {
                            return getFolderSize(source);
                        }
                        return getFileSize(source);
                    }
                }.check();
            }

            @Override
            protected StorageSelection resolveEntry(StoragePath source, FileInfo info, StoragePath target, BatchProgressBuilder progressBuilder) {
                // Without a builder the resolver starts from a freshly prepared progress. With
                // one, it works on a snapshot that is copied back below.
                BatchProgress prepared = progressBuilder == null ? BatchProgress.prepare() : progressBuilder.build();
                VolumeSet conflictSet;

                // Four cases. When source and target share a type, a storage-SDK source goes to
                // resolveSameFolder and any other to resolveSameFile. Otherwise the same source
                // test picks resolveOtherFolder or resolveOtherFile.
                if (source.isSameType(target)) {
                    if (source.isStorageSdk()) {
                        conflictSet = resolveSameFolder(source, info, target, prepared, filter);
                    } else {
                        conflictSet = resolveSameFile(source, info, target, prepared, filter);
                    }
                } else {
                    if (source.isStorageSdk()) {
                        conflictSet = resolveOtherFolder(source, info, target, prepared, filter);
                    } else {
                        conflictSet = resolveOtherFile(source, info, target, prepared, filter);
                    }
                }

                // Copies the resolver's root progress into the caller's builder, so the progress
                // recorded by the resolver carries into later builds.
                if (progressBuilder != null) {
                    progressBuilder.copyFrom(conflictSet.getRoot());
                }

                // Order matters. A complete set maps to the empty selection even if it holds
                // volumes. Only an incomplete set with no volumes gets the default selection.
                // Otherwise just the first volume is returned.
                if (conflictSet.isComplete()) {
                    return StorageSelection.emptySelection();
                }
                if (conflictSet.isEmpty()) {
                    return StorageSelection.defaultSelection();
                }

                return conflictSet.getVolumes()[0];
            }

            @Override
            protected StorageSelection nodeResult(TreeNode node, StoragePath entryPath, BatchProgressBuilder progressBuilder) {
                if (entryPath.isStorageSdk()) {
                    StorageSelection folderResult = new StorageSelection(getFolderStatus(entryPath, node.info()), node.getSource(), entryPath, false);
                    // If the folder status reports that the entry exists and the entry is a
                    // top-level directory, the result is replaced by ok. Every other folder keeps
                    // the status from getFolderStatus, and non-SDK entries keep the status from
                    // getFileStatus.
                    if (folderResult.getLocation().isExist() && entryPath.isTopLevelDir()) {
                        return new StorageSelection(StorageError.ok(), node.getSource(), entryPath, false);
                    }
                    return folderResult;
                }
                return new StorageSelection(getFileStatus(entryPath, node.info()), node.getSource(), entryPath, false);
            }

            @Override
            protected StorageSelection accessResult(StoragePath entryPath, FileInfo info) {
                // Access results carry no target path and pass true as the last flag, whereas
                // nodeResult passes false.
                if (entryPath.isStorageSdk()) {
                    return new StorageSelection(checkFolderAccess(entryPath, info), entryPath, null, true);
                }
                return new StorageSelection(checkFileAccess(entryPath, info), entryPath, null, true);
            }
        };
    }

    /**
     * Builds a FileWalker over nodes that are already measured. Each node's status comes from
     * getFolderStatusOf or getFileStatusOf, with no target involved. owner receives the periodic
     * notifyPathsChanged call; resolveSources and resolveList pass this builder.
     */
    protected FileWalker createFileWalker(TreeNode[] nodes, BatchProgressBuilder progressBuilder, boolean track, final NodeTreeBuilder owner, final NodeFilter filter) {
        return new FileWalker(nodes, progressBuilder, track) {
            @Override
            protected StorageSelection resolveNode(TreeNode node) {
                if (node.getSource().isStorageSdk()) {
                    StorageSelection folderResult = new StorageSelection(getFolderStatusOf(node.getSource()), node.getSource(), null, true);
                    // every 42nd such folder result notifies the owner and restarts the count
                    if (folderResult.isLocationRoot()) {
                        ++mediaErrorCount;
                        if (42 == mediaErrorCount) {
                            owner.notifyPathsChanged(new String[]{ node.getSource().getRootName() });
                            mediaErrorCount = 0;
                        }
                    }
                    return folderResult;
                }
                return new StorageSelection(getFileStatusOf(node.getSource()), node.getSource(), null, true);
            }

            @Override
            protected boolean visit(BatchProgress batchProgress) {
                return filter != null && !filter.accepts(batchProgress);
            }

            @Override
            protected boolean onResult(StorageSelection result) {
                return filter instanceof ResultFilter && ((ResultFilter) filter).acceptsResult(result);
            }
        };
    }

    /**
     * Builds the first-pass walker, which runs over lazily resolved nodes for the given paths and
     * collects DirectoryStats and results. progressBuilder may be null, as createWalker passes.
     * resolveWithIndex passes a real builder, so progress lands in its result.
     */
    protected BranchWalker createBranchWalker(BatchProgressBuilder progressBuilder, StoragePath[] sourcePaths, int depthLimit, final NodeFilter filter) {
        return new BranchWalker(progressBuilder, createLazyNodes(sourcePaths), depthLimit) {
            @Override
            protected boolean visit(BatchProgress batchProgress) {
                return filter != null && !filter.accepts(batchProgress);
            }
        };
    }

    /**
     * Used by resolveSources and resolveList, each passing -1 as depthLimit.
     */
    protected BranchWalker createWalker(StoragePath[] sourcePaths, int depthLimit, NodeFilter filter) {
        return createBranchWalker(null, sourcePaths, depthLimit, filter);
    }

    public static boolean isValidFileName(StoragePath path) {
        // Looks for any of * \ : < > ? | anywhere in the whole path string, while '/' is allowed.
        // For example, "docs/a?.txt" gives false and "docs/a.txt" gives true.
        return !Pattern.compile("[*\\\\:<>?\\|]").matcher(path.getPath()).find();
    }

    /**
     * Turns a NodeFilter into the predicate copyFile hands to the copier: true means the filter
     * rejected the progress.
     */
    private static boolean isRejected(NodeFilter nodeFilter, BatchProgress batchProgress) {
        return !nodeFilter.accepts(batchProgress);
    }

    public static StoragePath stripTrailingSlashes(StoragePath path) {
        return StoragePath.withPath(path, stripTrailingSlashes(path.getPath()));
    }

    /**
     * Builds nodes for children that were already walked. Each child gets basePath resolved by its
     * own name and keeps its FileStats, so its subtree comes from the stats rather than from
     * storage. A null basePath or a null stats array yields no nodes.
     */
    private TreeNode[] createNodesForSources(final StoragePath basePath, FileStats[] nodeStats) {
        if (nodeStats == null || basePath == null) {
            return new TreeNode[0];
        }

        final FileStats[] children = nodeStats;
        final int length = children.length;
        final TreeNode[] nodes = new TreeNode[length];

        for (int i = 0; i < length; i++) {
            final StoragePath childPath = basePath.resolve(children[i].getInfo().getName());
            nodes[i] = createNode(childPath, children[i]);
        }

        return nodes;
    }

    static TreeNode[] buildNodesFromPairs(NodeTreeBuilder builder, StoragePath basePath, FileStats[] nodeStats) {
        return builder.createNodesForSources(basePath, nodeStats);
    }

    /**
     * A node backed by walked stats: it is always resolved, and its children recurse through the
     * stats' own children without any storage calls.
     */
    private TreeNode createNode(final StoragePath nodePath, final FileStats stats) {
        return new TreeNode() {
            @Override
            public boolean isDirectory() {
                return stats.getInfo().isDirectory();
            }

            @Override
            public TreeNode[] children() {
                return buildNodesFromPairs(NodeTreeBuilder.this, nodePath, stats.getChildren());
            }

            @Override
            public boolean isResolved() {
                return true;
            }

            @Override
            public FileInfo info() {
                return stats.getInfo();
            }

            @Override
            public StoragePath getSource() {
                return nodePath;
            }
        };
    }

    static TreeNode[] buildNodes(NodeTreeBuilder builder, StoragePath parentPath, FileInfo[] children) {
        return builder.createNodesFor(parentPath, children);
    }

    /**
     * children must not be null; both callers drop null and empty listings first. Names are
     * resolved under parentPath, and the listed FileInfo is kept as is.
     */
    private TreeNode[] createNodesFor(final StoragePath parentPath, final FileInfo[] children) {
        final int length = children.length;
        final TreeNode[] nodes = new TreeNode[length];

        for (int i = 0; i < length; i++) {
            final StoragePath nodePath = parentPath.resolve(children[i].getName());
            final FileInfo info = children[i];

            nodes[i] = new TreeNode() {
                @Override
                public boolean isDirectory() {
                    return info.isDirectory();
                }

                @Override
                public TreeNode[] children() {
                    FileInfo[] childInfos;
                    if (nodePath.isStorageSdk()) {
                        childInfos = getFolderChildren(nodePath);
                    } else {
                        childInfos = getFileChildren(nodePath);
                    }

                    if (childInfos == null || childInfos.length == 0) {
                        return new TreeNode[0];
                    }

                    return buildNodes(NodeTreeBuilder.this, nodePath, childInfos);
                }

                @Override
                public boolean isResolved() {
                    return true;
                }

                @Override
                public FileInfo info() {
                    return info;
                }

                @Override
                public StoragePath getSource() {
                    return nodePath;
                }
            };
        }

        return nodes;
    }

    /**
     * Pairs the i-th path with the i-th stats entry and stops at the shorter array. With 3 paths
     * and 2 stats, for example, the third path gets no node. Callers pass a walker's source paths
     * together with the children of that walker's DirectoryStats, relying on both being in the
     * same order.
     */
    private TreeNode[] createPairedNodes(StoragePath[] targetPaths, FileStats[] sourceStats) {
        if (sourceStats == null || targetPaths == null) {
            return new TreeNode[0];
        }

        final int length = sourceStats.length < targetPaths.length ? sourceStats.length : targetPaths.length;
        final StoragePath[] paths = targetPaths;
        final FileStats[] stats = sourceStats;
        final TreeNode[] nodes = new TreeNode[length];

        for (int i = 0; i < length; i++) {
            nodes[i] = createNode(paths[i], stats[i]);
        }

        return nodes;
    }

    /**
     * True only when the last result's location is the read error or the write error. An empty
     * list counts as ok and gives false.
     */
    private boolean hasTerminalResult(List<StorageSelection> results) {

        StorageError status;

        if (!results.isEmpty()) {
            status = results.get(results.size() - 1).getLocation();
        } else {
            status = StorageError.ok();
        }

        return status.equals(StorageError.readError()) || status.equals(StorageError.writeError());
    }

    /**
     * Copies one entry through the given stages. On any non-ok status, cancel included, the target
     * is checked with a FileInfo whose only size is the copier's position, and that check's status
     * is not used. The returned set holds one selection only for a failure that is not a cancel;
     * its last flag is true unless the status is a write problem. A cancel instead sets the set's
     * stopped flag. For example, a read error yields one selection with flag true and stopped
     * false.
     */
    public VolumeSet copyFile(
            PipelineExecutor copier,
            StoragePath sourcePath,
            PipelineExecutor.IoStage source,
            FileInfo info,
            StoragePath targetPath,
            PipelineExecutor.IoStage target,
            BatchProgress batchProgress,
            NodeFilter filter
    ) {
        // With no filter the copier gets no predicate at all, rather than one that always accepts.
        StorageError status = copier.copy(source, info, target, batchProgress, filter == null ? null : progress -> isRejected(filter, progress));
        if (!status.isOk()) {
            FileInfo sizeInfo = FileInfo.Builder.empty().setLong(FileInfo.LongField.SIZE_FILE, copier.getPosition()).build();
            if (targetPath.isStorageSdk()) {
                checkFolderAccess(targetPath, sizeInfo);
            } else {
                checkFileAccess(targetPath, sizeInfo);
            }
        }
        return new VolumeSet(batchProgress,
                !status.isOk() && !status.isCancel() ? new StorageSelection[]{new StorageSelection(status, sourcePath, targetPath, !status.isWriteProblem())} : new StorageSelection[0],
                status.isCancel());
    }

    /**
     * Runs in two rounds. First a BranchWalker measures each non-empty group, with all-selected
     * progress counted as copy and direct and remaining progress counted as delete. Then the
     * measured trees are walked again in a fixed order, appending each walker's results: direct
     * entries with a FileWalker, then all-selected entries against targetPath with a SearchWalker,
     * then remaining entries with a FileWalker. Results of the first round reach the caller only
     * when a walker ends in a read or write error.
     */
    public VolumeSet resolveSources(
            StoragePath[] allSelected,
            StoragePath[] directSelected,
            StoragePath[] allRemainingSelected,
            boolean forceSearchInsideFolders,
            StoragePath targetPath,
            boolean validateOperation,
            FilterTransformer filterTransformer,
            BatchProgress batchProgress,
            final NodeFilter filter
    ) {
        List<StorageSelection> accumulatedResults = new LinkedList<>();
        BatchProgressBuilder progressBuilder = new BatchProgressBuilder(batchProgress);
        FileStats[] allNodes;

        // An empty group is not walked and contributes no nodes, so its later walk has nothing to
        // visit.
        if (allSelected.length != 0) {
            BranchWalker allWalker = createWalker(allSelected, -1, filter);
            // Nothing has been accumulated yet, so a stop in the first round returns an empty
            // result list with the stopped flag set.
            if (allWalker.isStopped()) {
                return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), true);
            }
            // Here the walker's own results are returned, marked as not stopped.
            if (hasTerminalResult(allWalker.getResults())) {
                return new VolumeSet(progressBuilder.build(), allWalker.getResults().toArray(new StorageSelection[0]), false);
            }

            // The root stats' children are paired with allSelected later by createPairedNodes.
            DirectoryStats allNode = allWalker.getStats();
            progressBuilder.addCopyProgress(allNode);
            allNodes = allNode.getChildren();
        } else {
            allNodes = new FileStats[0];
        }

        FileStats[] directNodes;
        if (directSelected.length != 0) {
            BranchWalker directWalker = createWalker(directSelected, -1, filter);
            if (directWalker.isStopped()) {
                return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), true);
            }
            if (hasTerminalResult(directWalker.getResults())) {
                return new VolumeSet(progressBuilder.build(), directWalker.getResults().toArray(new StorageSelection[0]), false);
            }

            DirectoryStats directNode = directWalker.getStats();
            progressBuilder.addDeleteProgress(directNode);
            directNodes = directNode.getChildren();
        } else {
            directNodes = new FileStats[0];
        }

        FileStats[] remainingNodes;
        if (allRemainingSelected.length != 0) {
            BranchWalker remainingWalker = createWalker(allRemainingSelected, -1, filter);
            if (remainingWalker.isStopped()) {
                return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), true);
            }
            if (hasTerminalResult(remainingWalker.getResults())) {
                return new VolumeSet(progressBuilder.build(), remainingWalker.getResults().toArray(new StorageSelection[0]), false);
            }

            DirectoryStats remainingNode = remainingWalker.getStats();
            progressBuilder.addDeleteProgress(remainingNode);
            remainingNodes = remainingNode.getChildren();
        } else {
            remainingNodes = new FileStats[0];
        }

        // track is true for both FileWalker passes here, whereas resolveList passes
        // forceSearchInsideFolders.
        NodeWalker directWalker = createFileWalker(createPairedNodes(directSelected, directNodes), progressBuilder, true, this, filter);
        // Results are checked before the stop flag, so a walker that both stopped and ended in a
        // read or write error is reported as not stopped. Only the newest result is inspected.
        if (!directWalker.getResults().isEmpty()) {
            accumulatedResults.addAll(directWalker.getResults());
            StorageError directStatus = accumulatedResults.get(accumulatedResults.size() - 1).getLocation();
            if (directStatus.equals(StorageError.readError()) || directStatus.equals(StorageError.writeError())) {
                return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), false);
            }
        }
        if (directWalker.isStopped()) {
            return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), true);
        }

        // The transformer sees the progress counted so far. A null return ends the call as
        // stopped, and a non-null return replaces the builder's state before the search walk.
        BatchProgress remainingProgress = filterTransformer.transform(progressBuilder.build());
        if (remainingProgress == null) {
            return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), true);
        }

        progressBuilder.copyFrom(remainingProgress);
        // forceSearchInsideFolders becomes the walker's operationMove, skipInPlaceResult is always
        // false, and validateOperation becomes searchTarget.
        NodeWalker allWalker2 = buildWalker(createPairedNodes(allSelected, allNodes), targetPath, progressBuilder, forceSearchInsideFolders, false, validateOperation, filter);
        if (!allWalker2.getResults().isEmpty()) {
            accumulatedResults.addAll(allWalker2.getResults());
            StorageError allStatus = accumulatedResults.get(accumulatedResults.size() - 1).getLocation();
            // The search pass also ends the call on invalidArgument, which the FileWalker passes
            // do not check.
            if (allStatus.equals(StorageError.readError()) || allStatus.equals(StorageError.writeError()) || allStatus.equals(StorageError.invalidArgument())) {
                return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), false);
            }
        }
        if (allWalker2.isStopped()) {
            return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), true);
        }

        NodeWalker remainingWalker2 = createFileWalker(createPairedNodes(allRemainingSelected, remainingNodes), progressBuilder, true, this, filter);
        if (!remainingWalker2.getResults().isEmpty()) {
            accumulatedResults.addAll(remainingWalker2.getResults());
        }
        // The last walk's results are kept whatever their status, and only its stop flag is passed
        // on.
        return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), remainingWalker2.isStopped());
    }

    /**
     * Single-group variant: one BranchWalker measures the paths, then a FileWalker walks the
     * measured nodes. forceSearchInsideFolders selects delete rather than copy progress and also
     * serves as the FileWalker's track flag. Unlike resolveSources, the first walker's results are
     * not returned, and a read or write error does not end the call early.
     */
    public VolumeSet resolveList(StoragePath[] sourcePaths, boolean forceSearchInsideFolders, BatchProgress batchProgress, NodeFilter filter) {
        BatchProgressBuilder progressBuilder = new BatchProgressBuilder(batchProgress);
        List<StorageSelection> accumulatedResults = new LinkedList<>();
        BranchWalker walker = createWalker(sourcePaths, -1, filter);
        if (walker.isStopped()) {
            return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), true);
        }

        DirectoryStats dirStats = walker.getStats();
        if (forceSearchInsideFolders) {
            progressBuilder.addDeleteProgress(dirStats);
        } else {
            progressBuilder.addCopyProgress(dirStats);
        }

        NodeWalker fileWalker = createFileWalker(createPairedNodes(sourcePaths, dirStats.getChildren()), progressBuilder, forceSearchInsideFolders, this, filter);
        if (!fileWalker.getResults().isEmpty()) {
            accumulatedResults.addAll(fileWalker.getResults());
        }

        if (fileWalker.isStopped()) {
            return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), true);
        }
        return new VolumeSet(progressBuilder.build(), accumulatedResults.toArray(new StorageSelection[0]), false);
    }

    /**
     * Walks the paths with progress recorded straight into the builder, honouring depthLimit. The
     * snapshot carries the walker's results in both cases. It carries DirectoryStats only when the
     * walk was not stopped; a stopped walk gives null stats.
     */
    public StorageSnapshot resolveWithIndex(StoragePath[] sourcePaths, int depthLimit, BatchProgress batchProgress, NodeFilter filter) {
        BatchProgressBuilder progressBuilder = new BatchProgressBuilder(batchProgress);
        BranchWalker walker = createBranchWalker(progressBuilder, sourcePaths, depthLimit, filter);

        if (walker.isStopped()) {
            return new StorageSnapshot(new VolumeSet(progressBuilder.build(), walker.getResults().isEmpty() ? new StorageSelection[0] : walker.getResults().toArray(new StorageSelection[0]), true), null);
        }

        return new StorageSnapshot(new VolumeSet(progressBuilder.build(), walker.getResults().isEmpty() ? new StorageSelection[0] : walker.getResults().toArray(new StorageSelection[0]), false), walker.getStats());
    }

    /**
     * Called from FileWalker.resolveNode, which ignores the return value. In this class it only
     * returns an empty, not-stopped set with freshly prepared progress.
     */
    protected VolumeSet notifyPathsChanged(String[] rootNames) {
        return new VolumeSet(BatchProgress.prepare(), new StorageSelection[0], false);
    }

    /**
     * Consulted by each walker built here: a walker's visit returns true exactly when accepts
     * returns false.
     */
    interface NodeFilter {
        boolean accepts(BatchProgress batchProgress);
    }

    /**
     * resolveEntry picks one of the four resolve methods from whether source and target share a
     * type and whether the source is a storage-SDK path. The root progress of the returned set is
     * copied back into the walk.
     */
    abstract VolumeSet resolveSameFile(StoragePath sourcePath, FileInfo info, StoragePath targetPath, BatchProgress batchProgress, NodeFilter nodeFilter);

    abstract VolumeSet resolveOtherFile(StoragePath sourcePath, FileInfo info, StoragePath targetPath, BatchProgress batchProgress, NodeFilter nodeFilter);

    abstract VolumeSet resolveOtherFolder(StoragePath sourcePath, FileInfo info, StoragePath targetPath, BatchProgress batchProgress, NodeFilter nodeFilter);

    abstract VolumeSet resolveSameFolder(StoragePath sourcePath, FileInfo info, StoragePath targetPath, BatchProgress batchProgress, NodeFilter nodeFilter);

    /**
     * getFileNode and getFolderNode may return null, in which case a lazy node reports an empty
     * FileInfo and isResolved false.
     */
    abstract FileInfo getFileNode(StoragePath path);

    abstract FileInfo getFolderNode(StoragePath path);

    abstract StorageError getFileStatus(StoragePath path, FileInfo info);

    abstract StorageError getFileStatusOf(StoragePath path);

    abstract StorageError getFolderStatus(StoragePath path, FileInfo info);

    abstract StorageError getFolderStatusOf(StoragePath path);

    /**
     * These sizes feed the PathProbe in isZeroSized.
     */
    abstract long getFileSize(StoragePath path);

    abstract long getFolderSize(StoragePath path);

    /**
     * A null or empty listing gives a node no children.
     */
    abstract FileInfo[] getFileChildren(StoragePath path);

    abstract FileInfo[] getFolderChildren(StoragePath path);

    /**
     * Also called by copyFile after a failed copy, with a FileInfo holding only the copier's
     * position as its size.
     */
    abstract StorageError checkFileAccess(StoragePath path, FileInfo info);

    abstract StorageError checkFolderAccess(StoragePath path, FileInfo info);

    /**
     * Only walkers that override onResult consult acceptsResult: the SearchWalker and FileWalkers
     * built here, but not the BranchWalker.
     */
    interface ResultFilter extends NodeFilter {
        boolean acceptsResult(StorageSelection storageSelection);
    }

    /**
     * A null return from transform makes resolveSources stop before the search walk.
     */
    interface FilterTransformer {
        BatchProgress transform(BatchProgress batchProgress);
    }

    // Strips trailing slashes; a path made only of slashes keeps the first one.
    public static String stripTrailingSlashes(String path) {
        int index = path.lastIndexOf('/');
        int i;
        // Example: for "a/b//", index goes 4, 3, 1 while i steps 4, 3, 2. The loop stops at i = 2
        // and the method returns "a/b". A path with no slash, such as "abc", comes back unchanged.
        for (i = path.length() - 1; index == i && i > 0; i--) {
            index = path.lastIndexOf('/', i - 1);
        }
        return path.substring(0, i + 1);
    }
}
