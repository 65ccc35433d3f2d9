/*
 * Implements the NodeTreeBuilder hooks by passing each StoragePath's string path to StorageBridge
 * and returning its result: folder listings, attribute updates, entry creation and removal, free
 * space and entry lookup. Copies are set up by the resolve methods. The two folder cases pair a
 * read stage for the source with a write stage for the target and hand both, with the
 * PipelineExecutor given at construction, to copyFile. The two file cases refuse at once.
 * Subclasses supply openDescriptor, which only resolveOtherFolder uses.
 */
package com.galmefen.storage_sdk;

import android.os.ParcelFileDescriptor;

abstract class BaseFileOperations extends NodeTreeBuilder {
    /**
     * Executor passed to copyFile for every transfer this instance sets up; it is set once at
     * construction.
     */
    private final PipelineExecutor backend;

    /**
     * Supplies the descriptor that DescriptorWriteTask writes the target into; returning null
     * makes resolveOtherFolder report notFound instead of copying.
     */
    abstract ParcelFileDescriptor openDescriptor(StoragePath storagePath, FileInfo fileInfo);

    BaseFileOperations(PipelineExecutor pipelineExecutor) {
        this.backend = pipelineExecutor;
    }

    @Override
    FileInfo[] getFileChildren(StoragePath storagePath) {
        // File nodes have no children, so an empty array is returned rather than null.
        return new FileInfo[0];
    }

    @Override
    FileInfo[] getFolderChildren(StoragePath storagePath) {
        return StorageBridge.listDirectory(storagePath.getPath()).getInfos();
    }

    @Override
    StorageError checkFolderAccess(StoragePath storagePath, FileInfo fileInfo) {
        return StorageBridge.updateAttributes(storagePath.getPath(), fileInfo);
    }

    @Override
    VolumeSet resolveSameFile(StoragePath storagePath, FileInfo fileInfo, StoragePath targetPath, BatchProgress batchProgress, NodeTreeBuilder.NodeFilter nodeFilter) {
        // No copy is set up: the result holds one selection carrying invalidArgument for the
        // source and target pair, and no read or write stage is created.
        return new VolumeSet(batchProgress, new StorageSelection[]{new StorageSelection(StorageError.invalidArgument(), storagePath, targetPath, true)}, false);
    }

    @Override
    VolumeSet resolveOtherFile(StoragePath storagePath, FileInfo fileInfo, StoragePath targetPath, BatchProgress batchProgress, NodeTreeBuilder.NodeFilter nodeFilter) {
        // Same refusal as resolveSameFile: an invalidArgument selection and no transfer.
        return new VolumeSet(batchProgress, new StorageSelection[]{new StorageSelection(StorageError.invalidArgument(), storagePath, targetPath, true)}, false);
    }

    @Override
    VolumeSet resolveOtherFolder(StoragePath storagePath, FileInfo fileInfo, StoragePath targetPath, BatchProgress batchProgress, NodeTreeBuilder.NodeFilter nodeFilter) {
        // The source is read through StorageBridge by path, starting at offset 0.
        CapacityReadTask capacityReadTask = new CapacityReadTask(this, storagePath);
        // The target is opened through the subclass, so bytes reach it via the descriptor rather
        // than through StorageBridge.
        ParcelFileDescriptor openDescriptor = openDescriptor(targetPath, fileInfo);
        if (openDescriptor == null) {
            return new VolumeSet(batchProgress, new StorageSelection[]{new StorageSelection(StorageError.notFound(), storagePath, targetPath, false)}, false);
        }
        // The descriptor passes to DescriptorWriteTask, whose close shuts the channel and its
        // auto-closing stream.
        return copyFile(this.backend, storagePath, capacityReadTask, fileInfo, targetPath, new DescriptorWriteTask(this, openDescriptor), batchProgress, nodeFilter);
    }

    @Override
    VolumeSet resolveSameFolder(StoragePath storagePath, FileInfo fileInfo, StoragePath targetPath, BatchProgress batchProgress, NodeTreeBuilder.NodeFilter nodeFilter) {
        // The target is created before any data moves. If that fails, the error is
        // returned and no transfer is set up.
        StorageError entryAttributes = StorageBridge.createEntry(targetPath.getPath(), fileInfo);
        if (!entryAttributes.isOk()) {
            return new VolumeSet(batchProgress, new StorageSelection[]{new StorageSelection(entryAttributes, storagePath, targetPath, false)}, false);
        }
        // The source is read with SeekReadTask, and LimitReadTask writes each chunk at its own
        // running offset in the newly created target.
        return copyFile(this.backend, storagePath, new SeekReadTask(this, storagePath), fileInfo, targetPath, new LimitReadTask(this, targetPath), batchProgress, nodeFilter);
    }

    @Override
    StorageError getFolderStatus(StoragePath storagePath, FileInfo fileInfo) {
        return StorageBridge.createEntry(storagePath.getPath(), fileInfo);
    }

    @Override
    StorageError getFolderStatusOf(StoragePath storagePath) {
        return StorageBridge.removeEntry(storagePath.getPath());
    }

    @Override
    protected VolumeSet notifyPathsChanged(String[] paths) {
        for (String path : paths) {
            // Each path is checked in order before the base class handles the change; checkPath's
            // result is not used.
            StorageBridge.checkPath(path);
        }
        return super.notifyPathsChanged(paths);
    }

    @Override
    long getFolderSize(StoragePath storagePath) {
        StorageVolume[] volumes = StorageBridge.getVolumes(storagePath.getPath()).getPartitions();
        // Returns -1 when the lookup yields no volume. Otherwise only the first volume's free
        // space counts.
        return (volumes == null || volumes.length == 0) ? -1 : volumes[0].getFreeSpace();
    }

    @Override
    FileInfo getFolderNode(StoragePath storagePath) {
        FolderInfo entryInfo = StorageBridge.getEntryInfo(storagePath.getPath());
        FileInfo[] entries = entryInfo.getInfos();
        // The error is checked first; a failed lookup, a null list or an empty list all give null
        // to the caller.
        if (!entryInfo.getError().isOk() || entries == null || entries.length == 0) {
            return null;
        }
        return entries[0];
    }
}
