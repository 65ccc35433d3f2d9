/*
 * Implements the storage service's binder interface, turning each incoming call into work on the
 * local storage layer. Simple calls go straight to StorageBridge or StorageCopier; batch
 * transfers, tasks and deletes build an anonymous BaseFileOperations whose hooks may call back
 * into the client, and streamed imports and exports wrap remote readers, writers and descriptors
 * as PipelineExecutor.IoStage objects. One static PipelineExecutor is shared by every binder
 * instance and call. RemoteExceptions from client callbacks in this class are caught and replaced
 * by fixed fallback values rather than propagated.
 */
package com.galmefen.storage_sdk;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

final class StorageBinder extends StorageSDKFileManager.Stub {

    /**
     * Static, so concurrent binder calls from all clients share one executor instance.
     */
    private static final PipelineExecutor executor = new PipelineExecutor();
    private final StorageSDKService service;

    /**
     * The service is used only to refresh the foreground state after listings.
     */
    StorageBinder(StorageSDKService service) {
        this.service = service;
    }

    /**
     * Returns the inverse of the listener's answer, and false when the remote call fails.
     */
    public static boolean isNotRemote(BatchProgressStatus status, BatchProgress p) {
        return callRemoteNegated(status, p);
    }

    /**
     * Returns the listener's answer, or true when the remote call fails; same behaviour as
     * isRemoteTrueAlt.
     */
    public static boolean isRemoteTrue(BatchProgressStatus status, BatchProgress p) {
        return callRemoteOrTrueAlt(status, p);
    }

    public static boolean isRemoteTrueAlt(BatchProgressStatus status, BatchProgress p) {
        return callRemoteOrTrue(status, p);
    }

    /**
     * True only for storage-SDK paths whose checkAccess(path, 0) reports success.
     */
    private static boolean isMountedAndReadable(StoragePath sp) {
        // Short-circuits, so checkAccess is only issued for storage-SDK paths.
        return sp.isStorageSdk() && StorageBridge.checkAccess(sp.getPath(), 0).isOk();
    }

    /**
     * The fallback on RemoteException is true, so an unreachable listener reads the same as one
     * that returned true.
     */
    private static boolean callRemoteOrTrue(BatchProgressStatus status, BatchProgress p) {
        try {
            return status.onBatchProgress(p);
        } catch (RemoteException e) {
        }
        return true;
    }

    private static boolean callRemoteOrTrueAlt(BatchProgressStatus status, BatchProgress p) {
        try {
            return status.onBatchProgress(p);
        } catch (RemoteException e) {
        }
        return true;
    }

    private static boolean callRemoteWithSecond(BatchProgressStatus status, BatchProgress p, BatchProgress q) {
        try {
            return status.onBatchProgress(p);
        } catch (RemoteException e) {
        }
        return true;
    }

    /**
     * The fallback is false here, the negation of the true fallback in callRemoteOrTrue, so both
     * forms treat an unreachable listener alike.
     */
    private static boolean callRemoteNegated(BatchProgressStatus status, BatchProgress p) {
        try {
            return !status.onBatchProgress(p);
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Returns the listener's answer for p, or true when the remote call fails.
     */
    public static boolean callRemoteWithPair(BatchProgressStatus status, BatchProgress p, BatchProgress q) {
        return callRemoteWithSecond(status, p, q);
    }

    public static boolean isReadable(StoragePath sp) {
        return isMountedAndReadable(sp);
    }

    /**
     * Builds a BaseFileOperations whose hooks forward to the client's FileOperations and runs
     * resolveSources with it. Each hook maps a RemoteException to a fallback: cantConnectToService
     * for status hooks, null for descriptors and nodes, -1 for sizes. Note the pairing:
     * getFileStatus uses ops.updateAttributes, checkFileAccess uses getChildInfo, getFileStatusOf
     * uses getEntryInfo, getFileNode uses getParentEntry.
     */
    @Override
    public VolumeSet transferFiles(StoragePath[] folders, StoragePath[] files, StoragePath[] temp, boolean copy, StoragePath dest, boolean keepBoth, final FileOperations ops, BatchProgress progress, BatchProgressStatus listener) {
        // A null listener stays null instead of being wrapped in TransferCondition, so
        // resolveSources receives no condition.
        return new BaseFileOperations(executor) {

            @Override
            StorageError getFileStatus(StoragePath path, FileInfo info) {
                try {
                    return ops.updateAttributes(path, info);
                } catch (RemoteException x) {
                }
                return StorageError.cantConnectToService();
            }

            @Override
            ParcelFileDescriptor openDescriptor(StoragePath path, FileInfo info) {
                try {
                    return ops.openDescriptor(path, info);
                } catch (RemoteException x) {
                }
                return null;
            }

            @Override
            StorageError checkFileAccess(StoragePath path, FileInfo info) {
                try {
                    return ops.getChildInfo(path, info);
                } catch (RemoteException x) {
                }
                return StorageError.cantConnectToService();
            }

            @Override
            StorageError getFileStatusOf(StoragePath path) {
                try {
                    return ops.getEntryInfo(path);
                } catch (RemoteException x) {
                }
                return StorageError.cantConnectToService();
            }

            @Override
            long getFileSize(StoragePath path) {
                try {
                    return ops.getSize(path);
                } catch (RemoteException x) {
                }
                return -1;
            }

            @Override
            FileInfo getFileNode(StoragePath path) {
                try {
                    return ops.getParentEntry(path);
                } catch (RemoteException x) {
                }
                return null;
            }
        }.resolveSources(folders, files, temp, copy, dest, keepBoth, new NodeTreeBuilder.FilterTransformer() {

            @Override
            public BatchProgress transform(BatchProgress p) {
                // Each progress update is sent to the client through sendRequest and the client's
                // reply is returned as the transformed value; a failed call yields null.
                try {
                    return ops.sendRequest(p);
                } catch (RemoteException x) {
                }
                return null;
            }
        }, progress, (listener == null) ? null : new TransferCondition(listener));
    }

    @Override
    public StorageError checkAccess(String path, int flags) {
        return StorageBridge.checkAccess(path, flags);
    }

    @Override
    public StorageSnapshot startTask(StoragePath[] paths, int task, BatchProgress progress, BatchProgressStatus listener) {
        // Every hook reports notImplemented, null or -1, so resolveWithIndex runs without any
        // per-file client callbacks; the listener is wrapped with the progress object in
        // ConditionWrapper only when non-null.
        return new BaseFileOperations(executor) {

            @Override
            StorageError getFileStatus(StoragePath path, FileInfo info) {
                return StorageError.notImplemented();
            }

            @Override
            ParcelFileDescriptor openDescriptor(StoragePath path, FileInfo info) {
                return null;
            }

            @Override
            StorageError checkFileAccess(StoragePath path, FileInfo info) {
                return StorageError.notImplemented();
            }

            @Override
            StorageError getFileStatusOf(StoragePath path) {
                return StorageError.notImplemented();
            }

            @Override
            long getFileSize(StoragePath path) {
                return -1;
            }

            @Override
            FileInfo getFileNode(StoragePath path) {
                return null;
            }
        }.resolveWithIndex(paths, task, progress, (listener == null) ? null : new ConditionWrapper(listener, progress));
    }

    @Override
    public boolean hasAccess(String source, String destination) {
        // True only when StorageBridge.moveEntry from source to destination reports success; its
        // error detail is dropped.
        return StorageBridge.moveEntry(source, destination).isOk();
    }

    @Override
    public VolumeResult getFileInfo(String path) {
        return StorageBridge.getVolumes(path);
    }

    @Override
    public SearchResultsParcel searchFiles(String[] paths, String pattern, boolean copy, boolean deep, ProgressStatus progress) {
        return StorageCopier.copyListResult(paths, pattern, copy, deep, progress);
    }

    @Override
    public VolumeSet deleteFiles(StoragePath[] paths, boolean recursive, BatchProgress progress, BatchProgressStatus status) {
        // Same inert hooks as startTask; resolveList gets the recursive flag, and the status is
        // wrapped in DeleteCondition only when non-null.
        return new BaseFileOperations(executor) {

            @Override
            StorageError getFileStatus(StoragePath path, FileInfo info) {
                return StorageError.notImplemented();
            }

            @Override
            ParcelFileDescriptor openDescriptor(StoragePath path, FileInfo info) {
                return null;
            }

            @Override
            StorageError checkFileAccess(StoragePath path, FileInfo info) {
                return StorageError.notImplemented();
            }

            @Override
            StorageError getFileStatusOf(StoragePath path) {
                return StorageError.notImplemented();
            }

            @Override
            long getFileSize(StoragePath path) {
                return -1;
            }

            @Override
            FileInfo getFileNode(StoragePath path) {
                return null;
            }
        }.resolveList(paths, recursive, progress, (status == null) ? null : new DeleteCondition(status));
    }

    @Override
    public StorageError createFile(String path, FileInfo folder) {
        return StorageBridge.createEntry(path, folder);
    }

    @Override
    public SearchResultsParcel scanFiles(String[] paths, String pattern, boolean recursive, boolean deep, ProgressStatus status) {
        return StorageCopier.copyPaths(paths, pattern, recursive, deep, status);
    }

    @Override
    public DataResult readFile(String path, long offset, byte[] buffer, int size, int total) {
        return StorageBridge.readBytes(path, offset, buffer, size, total);
    }

    @Override
    public StorageError importFile(StorageReader reader, FileInfo info, String path, boolean keep, ProgressStatus status) {
        // Wraps the client's remote reader so the copier can pull data from it as a pipeline
        // stage.
        PipelineExecutor.IoStage wrapped = new CallbackReader(this, reader);
        return StorageCopier.copyFromChannel(wrapped, info, path, keep, status);
    }

    @Override
    public FolderInfo getFolder(String path) {
        return StorageBridge.getEntryInfo(path);
    }

    @Override
    public StorageError writeFile(ParcelFileDescriptor descriptor, FileInfo info, String target, boolean append, ProgressStatus status) {
        return StorageCopier.copyFromDescriptor(descriptor, info, target, append, status);
    }

    @Override
    public BytesResult listFiles(String path, ListOptions options) {
        BytesResult result = StorageBridge.readEntry(path, options);
        // Runs after the read regardless of its outcome, since the result is not inspected before
        // returning.
        service.refreshForeground();
        return result;
    }

    @Override
    public StorageError renameFile(String path, StorageWriter writer, ProgressStatus status) {
        // The copier is given path and a stage that pushes buffers to the client's StorageWriter
        // via writeBytes.
        return StorageCopier.copyToChannel(path, new ProviderReader(this, writer), status);
    }

    @Override
    public StorageError exportFile(ParcelFileDescriptor descriptor, FileInfo info, StoragePath output, BatchProgress progress, BatchProgressStatus status) {
        // The output entry is first created as a regular file. If that fails, nothing is
        // copied and that error is returned.
        FileInfo update = FileInfo.Builder.forType(FileInfo.FileType.FT_REGULAR_FILE).build();
        StorageError error = StorageBridge.createEntry(output.getPath(), update);
        if (!error.isOk()) {
            return error;
        }
        // The input stage reads the client's descriptor; the output stage writes sequentially into
        // output from offset 0, after the entry was created above.
        PipelineExecutor.IoStage in = new FileDescriptorReader(this, descriptor);
        PipelineExecutor.IoStage out = new ChunkReader(this, output);
        // The status is wrapped in FilterPredicate only when non-null; the copy's error becomes
        // the result.
        return executor.copy(in, info, out, progress, (status == null) ? null : new FilterPredicate(status));
    }

    @Override
    public StorageError saveFile(String path, ParcelFileDescriptor descriptor, ProgressStatus status) {
        return StorageCopier.copyToDescriptor(path, descriptor, status);
    }

    @Override
    public DataResult appendData(String path, long offset, byte[] buffer, int size, int total) {
        return StorageBridge.writeBytes(path, offset, buffer, size, total);
    }

    @Override
    public boolean isMounted(String path) {
        // True only when StorageBridge.removeEntry(path) reports success.
        return StorageBridge.removeEntry(path).isOk();
    }

    @Override
    public MoveResult moveFile(StoragePath[] paths, StoragePath folder) {
        // Builds the move with a fresh PathFilter and returns its result directly.
        return MoveOperation.create(new PathFilter(), paths, folder).getResult();
    }

    @Override
    public FolderInfo listDirectory(String path) {
        return StorageBridge.listDirectory(path);
    }

    @Override
    public StorageError closeFile(String path) {
        return StorageBridge.closeFile(path);
    }

    @Override
    public StorageError createFolder(String path, FileInfo info) {
        return StorageBridge.updateAttributes(path, info);
    }

    @Override
    public SearchResultsParcel getFilesInfo(String[] paths, ProgressStatus status) {
        return StorageCopier.listFiles(paths, status);
    }

    @Override
    public SearchResultsParcel getPathsInfo(String[] paths) {
        List<Pair<String, StorageError>> results = new LinkedList<>();
        // A null paths array throws NullPointerException from the loop. Example: for a (ok), b
        // (not found) and c (other error) only the pair (c, error) is kept; an all-ok input gives
        // an empty list.
        for (String path : paths) {
            StorageError result = StorageBridge.checkPath(path);
            // only failures other than "not found" are reported
            if (!result.isOk() && !result.isNotFound()) {
                results.add(new Pair<>(path, result));
            }
        }
        // The pairs are packed with a freshly prepared BatchProgress.
        return SearchResultsParcel.fromPairs(results, BatchProgress.prepare());
    }
}
