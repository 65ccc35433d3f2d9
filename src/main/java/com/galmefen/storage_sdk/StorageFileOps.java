/*
 * Copies, moves and deletes StoragePath items that live either in the local java.io file system or
 * behind a StorageSDKFileManager service, and sums their sizes. The entry points copy, move,
 * delete and computeTotalSize work out the target and whether a lone source takes the target's own
 * name. With rename set, they first move conflicting target items aside to ".tmp" names. They then
 * split sources with StorageNodeGroups and dispatch each group to a service call, a TreeCopier or
 * TreeWalker subclass, or plain File operations. Every helper appends (path, error) pairs to one
 * shared list, which is reported through the callback's onResult when the operation finishes.
 * Temporary items are deleted afterwards.
 */
package com.galmefen.storage_sdk;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Pair;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

final class StorageFileOps {
    /**
     * Single executor created when the class loads and handed out by getInstance; nothing else in
     * this class touches it.
     */
    private static final PipelineExecutor instance = new PipelineExecutor();

    /**
     * Moves items that need the service by copying them with modification-time syncing turned on
     * and then deleting the sources.
     */
    private static List<Pair<StoragePath, StorageError>> moveRemote(StoragePath[] paths, StoragePath target, boolean rename, boolean singleTopLevel, final StorageOperations.ProgressCallback callback, StorageSDKFileManager fileManager) {
        List<Pair<StoragePath, StorageError>> result = transferItems(paths, target, rename, singleTopLevel, callback, fileManager, true);
        // Sources are deleted only when the whole transfer reported no error at all, so one failed
        // file keeps every source in place.
        if (result.size() == 0) {
            result.addAll(deleteItems(paths, callback, fileManager));
        }
        return result;
    }

    /**
     * Returns true when the caller may go on creating or writing at path, false when an error was
     * recorded. A failed checkAccess is taken to mean nothing is there yet, so the caller
     * proceeds.
     */
    private static boolean copyRemoteItem(StoragePath path, boolean rename, List<Pair<StoragePath, StorageError>> errors, final StorageOperations.ProgressCallback callback, StorageSDKFileManager fileManager) {
        try {
            // A successful checkAccess is treated as "item already present", which without rename
            // ends in an exist error below.
            if (!fileManager.checkAccess(path.getPath(), 0).isOk()) {
                return true;
            }
            if (rename) {
                // overwrite: remove what already exists at the target
                if (path.isTopLevelDir()) {
                    // For a top-level directory only its children go through getFilesInfo, the
                    // same service call deleteItems uses for service paths. The directory itself
                    // stays, matching onCreateDirectory, which never creates top-level
                    // directories.
                    FileInfo[] subItems = fileManager.listDirectory(path.getPath()).getInfos();
                    for (FileInfo item : subItems) {
                        String subPath = path.getPath() + "/" + item.getName();
                        fileManager.getFilesInfo(new String[]{subPath}, new ProgressStatus.ProgressStatusStub() {
                            @Override
                            public boolean onProgress(long readed, long all) {
                                return callback == null || callback.onProgress(readed, all);
                            }
                        });
                    }
                    // Errors from the per-child calls are not inspected, so a top-level directory
                    // always lets the caller continue.
                    return true;
                }
                SearchResultsParcel section = fileManager.getFilesInfo(new String[]{path.getPath()}, new ProgressStatus.ProgressStatusStub() {
                    @Override
                    public boolean onProgress(long readed, long all) {
                        return callback == null || callback.onProgress(readed, all);
                    }
                });
                // A successful result lets the caller continue. Otherwise every pair from the
                // result is kept as an error.
                if (section.isSuccessful()) {
                    return true;
                }
                errors.addAll(section.toPairs());
                return false;
            }
            // Item exists and overwriting was not requested.
            errors.add(new Pair<>(StoragePath.ofStorageSdk(path.getPath()), StorageError.exist()));
            return false;
        } catch (RemoteException e) {
            // Any binder failure is reported against the item as a lost service connection.
            errors.add(new Pair<>(StoragePath.ofStorageSdk(path.getPath()), StorageError.cantConnectToService()));
            return false;
        }
    }

    /**
     * Makes room for a local target. It returns true when nothing exists there, or when rename is
     * set and deleteLocal removed the old item without errors. Otherwise it records why and
     * returns false.
     */
    private static boolean prepareTarget(File targetFile, StoragePath target, boolean rename, List<Pair<StoragePath, StorageError>> errors, StorageOperations.ProgressCallback callback) {
        if (targetFile.exists()) {
            if (rename) {
                // Deletion goes through deleteLocal, so an existing directory is removed
                // recursively and the same progress callback can stop it.
                List<Pair<StoragePath, StorageError>> removeErrors = deleteLocal(new StoragePath[]{target}, callback);
                if (removeErrors.size() > 0) {
                    errors.addAll(removeErrors);
                    return false;
                }
                return true;
            }
            // Existing target without rename: reported against the target path.
            errors.add(new Pair<>(target, StorageError.exist()));
            return false;
        }
        return true;
    }

    /**
     * Copies a service-side mode and modification time onto a local file. Bits are only ever
     * granted, never cleared, and each grant applies to the owner alone unless a group or others
     * bit of the same kind is also set.
     */
    private static void applyAttributes(File file, FileInfo info) {
        if (info.isLongValid(FileInfo.LongField.PERMISSION_UGM_MODE)) {
            FileInfo.AttributeFlags mode = new FileInfo.AttributeFlags((int) info.getLong(FileInfo.LongField.PERMISSION_UGM_MODE));
            if (mode.isOwnerExecutable()) {
                // Example: mode 0755 has owner and group execute, so ownerOnly is false and the
                // file becomes executable for everybody. Mode 0700 gives ownerOnly true.
                file.setExecutable(true, (mode.isGroupExecutable() || mode.isOthersExecutable()) ? false : true);
            }
            if (mode.isOwnerWritable()) {
                file.setWritable(true, (mode.isGroupWritable() || mode.isOthersWritable()) ? false : true);
            }
            if (mode.isOwnerReadable()) {
                file.setReadable(true, (mode.isGroupReadable() || mode.isOthersReadable()) ? false : true);
            }
        }
        // The time is applied only when the service marked the field valid.
        if (info.isLongValid(FileInfo.LongField.TIME_MODIFICATION)) {
            file.setLastModified(info.getLong(FileInfo.LongField.TIME_MODIFICATION));
        }
    }

    /**
     * Sums the sizes of all regular files under paths and reports the total through
     * callback.onResult. A timeout of -1 means no limit. Otherwise a timer raises a flag after
     * timeout milliseconds, the walk stops at its next step, and the partial total is reported
     * with a cancel error.
     */
    static void computeTotalSize(StorageSDKFileManager service, StoragePath[] paths, long timeout, final StorageOperations.SizeCallback callback) {
        final AtomicBoolean skipCompute = new AtomicBoolean(false);
        // Only -1 disables the timer; any other value, including 0, schedules it.
        if (-1 != timeout) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    skipCompute.set(true);
                }
            }, timeout);
        }
        // The walker's total and cancelled fields are read in onFinished, so the result is
        // delivered from the walk itself rather than after walk returns here.
        new TreeWalker() {
            private long total = 0;
            private boolean cancelled = false;

            @Override
            protected boolean shouldContinue(int level, int indexAtLevel) {
                // The flag is polled before each item, so cancellation takes effect between items,
                // not inside one.
                if (skipCompute.get()) {
                    this.cancelled = true;
                    return false;
                }
                return true;
            }

            @Override
            protected void onFinished() {
                // callback is used without a null check, so computeTotalSize needs a non-null
                // callback.
                callback.onResult(this.cancelled ? StorageError.cancel() : StorageError.ok(), this.total);
            }

            @Override
            protected void onFile(StorageItem item) {
                // Directories add nothing themselves; only entries reached through onFile count.
                if (item instanceof StorageEntry) {
                    this.total += ((StorageEntry) item).getSize();
                }
            }
        }.walk(StorageEntry.fromLocations(paths, service));
    }

    // Moves the item called name out of the way to a free name with a ".tmp" suffix.
    private static String findFreeTempName(StorageSDKFileManager service, final StoragePath dir, String name, Set<String> names, List<Pair<StoragePath, StorageError>> errors) {
        // The single-element array is the source for every move attempt below; only the
        // destination name changes.
        StoragePath[] targets = {dir.resolve(name)};
        // 14 extra chars fit ".tmp" plus the up to 10 digits of a non-negative int counter.
        StringBuilder builder = new StringBuilder(name.length() + 14);
        builder.append(name);
        // The first pass uses the bare name.tmp, then name.tmp0, name.tmp1 and so on. Example:
        // with "a" and "a.tmp" both in names, "a.tmp" is skipped and "a.tmp0" is tried.
        for (int i = -1; i >= -1; i++) {
            builder.setLength(name.length());
            builder.append(".tmp");
            if (i >= 0) {
                builder.append(i);
            }
            String newName = builder.toString();
            // Names already listed as sources are never used, even if free on disk.
            if (!names.contains(newName)) {
                final StoragePath newPath = dir.resolve(newName);
                final List<Pair<StoragePath, StorageError>> collectedErrors = new LinkedList<>();
                move(service, targets, newPath, false, new StorageOperations.ProgressCallback() {
                    @Override
                    public boolean onProgress(long readed, long all) {
                        return true;
                    }

                    @Override
                    public void onResult(List<Pair<StoragePath, StorageError>> results) {
                        for (Pair<StoragePath, StorageError> error : results) {
                            if (error != null && error.first != null && error.second != null && !((StorageError) error.second).isOk()) {
                                collectedErrors.add(error);
                            }
                        }
                    }
                });
                // No error pair left means dir/name now lives under newName.
                if (collectedErrors.isEmpty()) {
                    return newName;
                }
                // A lone exist error on the candidate path means that name is taken, so the loop
                // tries the next suffix.
                if (collectedErrors.size() == 1) {
                    Pair<StoragePath, StorageError> e = collectedErrors.get(0);
                    if (((StoragePath) e.first).equals(newPath) && ((StorageError) e.second).isExist()) {
                        continue;
                    }
                }
                // Any other failure is handed to the caller, and null tells it the item was not
                // moved aside.
                errors.addAll(collectedErrors);
                return null;
            }
        }
        return null;
    }

    /**
     * Finds total, used and free space for a path, climbing to parent directories until one
     * reports a non-zero total or free size. This lets the lookup work on a file that does not
     * exist yet.
     */
    private static Pair<StorageError, StorageVolume> getStorageInfo(String path) {
        File mountPoint = new File(path);
        long totalBytes = 0;
        long freeBytes = 0;
        String label = "";
        // mountPoint is advanced after reading, so after the loop it holds the parent of the
        // directory that finally reported space.
        while (0 == totalBytes && 0 == freeBytes && mountPoint != null) {
            totalBytes = mountPoint.getTotalSpace();
            freeBytes = mountPoint.getFreeSpace();
            mountPoint = mountPoint.getParentFile();
        }
        // Zero total after reaching the root means no ancestor reported any space, which is
        // reported as notFound with no volume.
        if (0 == totalBytes) {
            return new Pair<>(StorageError.notFound(), null);
        }
        StorageError error = StorageError.ok();
        // The label is the name of that parent, or "" if the climb ended at the root.
        if (mountPoint != null) {
            label = mountPoint.getName();
        }
        int state = StorageVolume.FsState.toValue(StorageVolume.FsState.FS_STATE_MOUNTED);
        // Used space is derived as total minus free. Example: 64000 total and 16000 free gives
        // 48000 used.
        StorageVolume storageVolume = new StorageVolume(label, totalBytes, totalBytes - freeBytes, freeBytes, -1, state);
        return new Pair<>(error, storageVolume);
    }

    /**
     * Returns the shared executor field.
     */
    static PipelineExecutor getInstance() {
        return instance;
    }

    /**
     * Closes and ignores IOException, so a close failure never replaces the result of the transfer
     * it follows.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Package-visible entry to createDirectory, used from the anonymous copier in transferItems.
     */
    static boolean createLocalDirectory(StoragePath dir, boolean rename, List errors, StorageOperations.ProgressCallback callback) {
        return createDirectory(dir, rename, errors, callback);
    }

    /**
     * Package-visible entry to copyRemoteItem, with the same return meaning: true when the caller
     * may go on.
     */
    static boolean copyRemoteEntry(StoragePath path, boolean rename, List errors, StorageOperations.ProgressCallback callback, StorageSDKFileManager fileManager) {
        return copyRemoteItem(path, rename, errors, callback, fileManager);
    }

    /**
     * Package-visible entry to prepareTarget.
     */
    static boolean prepareLocalTarget(File localFile, StoragePath target, boolean rename, List errors, StorageOperations.ProgressCallback callback) {
        return prepareTarget(localFile, target, rename, errors, callback);
    }

    /**
     * Package-visible entry to applyAttributes.
     */
    static void applyFileAttributes(File file, FileInfo info) {
        applyAttributes(file, info);
    }

    /**
     * Package-visible entry to getStorageInfo; the raw Pair holds the error and volume, in that
     * order.
     */
    static Pair queryStorageInfo(String path) {
        return getStorageInfo(path);
    }

    /**
     * Filters sources through TransferValidator against the target's info and returns only those
     * that passed. Errors are recorded against the target, not the failing source.
     */
    private static StoragePath[] collectSucceeded(StorageSDKFileManager service, StoragePath[] paths, StoragePath target, FileInfo targetFileInfo, List<Pair<StoragePath, StorageError>> errors, boolean rename, boolean singleTopLevel) {
        List<StoragePath> succeeded = new LinkedList<>();
        for (StoragePath path : paths) {
            // getItemInfo may return null for missing or unreachable sources; the validator
            // receives that null as-is.
            StorageError err = TransferValidator.check(path, getItemInfo(path, service), target, targetFileInfo, rename, singleTopLevel);
            if (!err.isOk()) {
                errors.add(new Pair<>(target, err));
                // A not-a-directory error ends the scan. Sources after it are neither kept nor
                // reported.
                if (err.isNotDirectory()) {
                    break;
                }
            } else {
                succeeded.add(path);
            }
        }
        return (StoragePath[]) succeeded.toArray(new StoragePath[0]);
    }

    /**
     * Copies paths to remotePath and reports all errors through callback.onResult. A trailing "/"
     * on remotePath means "into this directory". Without it, a single source is copied under the
     * target's own name.
     */
    static void copy(StorageSDKFileManager service, StoragePath[] paths, StoragePath remotePath, final boolean rename, final StorageOperations.ProgressCallback callback) {
        logRequest("copy", paths, remotePath);
        // parentPath is the normalized target; later checks use it, while the trailing-slash tests
        // still read the raw remotePath.
        StoragePath parentPath = StoragePath.withPath(remotePath, PathUtils2.normalizePath(remotePath.getPath()));
        FileInfo targetFileInfo = getItemInfo(parentPath, service);
        // Example: one source copied to "/b/y" gives true, so the source becomes /b/y. One source
        // copied to "/b/" where /b exists gives false, so it lands at /b/<name>. Several sources
        // always give false.
        boolean singleTopLevel = 1 == paths.length && (!remotePath.getPath().endsWith("/") || targetFileInfo == null);
        List<Pair<StoragePath, StorageError>> errors = new LinkedList<>();
        // Sources are pre-validated only for a directory-style target; otherwise all are passed on
        // unchecked.
        StoragePath[] sources = remotePath.getPath().endsWith("/") ? collectSucceeded(service, paths, parentPath, targetFileInfo, errors, singleTopLevel, false) : paths;
        // A non-empty target that does not start with "/" is rejected before anything is changed,
        // and the method returns without logging.
        if (!parentPath.getPath().isEmpty() && parentPath.getPath().charAt(0) != '/') {
            errors.add(new Pair<>(parentPath, StorageError.invalidArgument()));
            if (callback != null) {
                callback.onResult(errors);
            }
            return;
        }
        // Receives the ".tmp" paths that resolveTargets creates, so they can be deleted after the
        // copy.
        List<StoragePath> temporary = new LinkedList<>();
        if (rename) {
            sources = resolveTargets(service, sources, parentPath, singleTopLevel, temporary, errors);
        }
        // The partition splits sources into inner nodes and path nodes, and each group is routed
        // differently below.
        StorageNodeGroups separated = StorageNodeGroups.partition(sources);
        // Service target: inner nodes go to the service in one searchFiles call, and path nodes
        // are pushed item by item by the TreeCopier in transferItems.
        if (parentPath.isStorageSdk()) {
            if (service != null) {
                if (separated.getInnerNodes().length != 0) {
                    try {
                        errors.addAll(service.searchFiles(StorageNodeGroups.namesOf(separated.getInnerNodes()), parentPath.getPath(), rename, singleTopLevel, new ProgressStatus.ProgressStatusStub() {
                            @Override
                            public boolean onProgress(long readed, long all) {
                                return callback == null || callback.onProgress(readed, all);
                            }
                        }).toPairs());
                    } catch (RemoteException e) {
                        errors.addAll(StorageNodeGroups.pairWithLocation(separated.getInnerNodes(), StorageError.cantConnectToService()));
                    }
                }
                if (separated.getPathNodes().length != 0) {
                    errors.addAll(copyRemoteItems(separated.getPathNodes(), parentPath, rename, singleTopLevel, callback, service));
                }
            } else {
                errors.addAll(StorageNodeGroups.pairWithLocation(sources, StorageError.cantConnectToService()));
            }
        } else if (parentPath.isJavaIo()) {
            if (separated.getInnerNodes().length != 0) {
                if (service != null) {
                    errors.addAll(copyRemoteItems(separated.getInnerNodes(), parentPath, rename, singleTopLevel, callback, service));
                } else {
                    errors.addAll(StorageNodeGroups.pairWithLocation(separated.getInnerNodes(), StorageError.cantConnectToService()));
                }
            }
            if (separated.getPathNodes().length != 0) {
                errors.addAll(copyLocal(separated.getPathNodes(), parentPath, rename, singleTopLevel, callback));
            }
        } else {
            // Targets that are neither service nor java.io paths fail every source with
            // notImplemented.
            errors.addAll(StorageNodeGroups.pairWithLocation(sources, StorageError.notImplemented()));
        }
        // When temporaries were made, deleting them replaces the final top-level query. Otherwise
        // getPathsInfo results for the target's top-level name are appended to errors.
        if (!deleteTemporaries(service, temporary, errors, callback)) {
            deleteRemoteEntries(service, null, parentPath, errors);
        }
        // Errors are reported once, after every step above has run.
        if (callback != null) {
            callback.onResult(errors);
        }
        logResult("copy", errors);
    }

    /**
     * Copies local sources to dir with LocalCopier, which appends into the returned list. Entries
     * are built without a service.
     */
    private static List<Pair<StoragePath, StorageError>> copyLocal(StoragePath[] list, StoragePath dir, boolean rename, boolean singleTopLevel, StorageOperations.ProgressCallback callback) {
        List<Pair<StoragePath, StorageError>> list2 = new LinkedList<>();
        new LocalCopier(callback, rename, list2).transfer(StorageEntry.fromLocations(list, null), dir, singleTopLevel);
        return list2;
    }

    private static List<Pair<StoragePath, StorageError>> copyRemoteItems(StoragePath[] list, StoragePath target, boolean rename, boolean singleTopLevel, StorageOperations.ProgressCallback callback, StorageSDKFileManager fileManager) {
        return transferItems(list, target, rename, singleTopLevel, callback, fileManager, false);
    }

    /**
     * Runs a TreeCopier over the sources and records every failure in one list shared by all the
     * hooks below. Each file moves between the local file system and the service in either
     * direction. syncDateTime, true only from moveRemote, also copies modification times onto
     * created files and directories.
     */
    private static List<Pair<StoragePath, StorageError>> transferItems(StoragePath[] list, StoragePath target, final boolean rename, boolean singleTopLevel, final StorageOperations.ProgressCallback callback, final StorageSDKFileManager fileManager, final boolean syncDateTime) {
        final List<Pair<StoragePath, StorageError>> errors = new LinkedList<>();
        new TreeCopier() {
            // Creates the local file if missing and applies the source's mode and time before
            // opening it. Any IOException, including a failed open, is reported as noPermission
            // and yields null.
            private ParcelFileDescriptor openForWrite(String fullPath, FileInfo info) {
                File file = new File(fullPath);
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // Attributes are applied before data is written, so the file's modification
                    // time is set again after the save when syncDateTime is on.
                    StorageFileOps.applyFileAttributes(file, info);
                    // read-write, truncate
                    return ParcelFileDescriptor.open(file, 872415232);
                } catch (IOException e) {
                    errors.add(new Pair<>(StoragePath.ofJavaIo(fullPath), StorageError.noPermission()));
                    return null;
                }
            }

            // A missing local source is reported as notFound and yields null, which makes
            // onCopyFile skip that file.
            private ParcelFileDescriptor openForRead(String fullPath) {
                try {
                    // read-only
                    return ParcelFileDescriptor.open(new File(fullPath), ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException fne) {
                    errors.add(new Pair<>(StoragePath.ofJavaIo(fullPath), StorageError.notFound()));
                    return null;
                }
            }

            // The progress callback receives the tree level and the index at that level, not byte
            // counts. Returning false stops the copy.
            @Override
            protected boolean shouldContinue(int level, int indexAtLevel) {
                if (callback == null || callback.onProgress((long) level, (long) indexAtLevel)) {
                    return true;
                }
                // A transfer stopped by the callback is reported as cancelled.
                errors.add(new Pair<>(target, StorageError.cancel()));
                return false;
            }

            @Override
            protected boolean onCreateDirectory(StorageItem item, StoragePath destination) {
                // Service destination: copyRemoteEntry first clears or rejects whatever already
                // exists there.
                if (destination.isStorageSdk()) {
                    if (StorageFileOps.copyRemoteEntry(destination, rename, errors, callback, fileManager)) {
                        try {
                            // top-level directories are not created
                            if (destination.getPath().lastIndexOf("/") == 0 && destination.getPath().length() > 1) {
                                return true;
                            }
                            // Only nested directories are created through the service, as a
                            // directory-typed FileInfo.
                            StorageError error = fileManager.createFile(destination.getPath(), FileInfo.Builder.forType(FileInfo.FileType.FT_DIRECTORY).build());
                            if (error.isOk()) {
                                return true;
                            }
                            errors.add(new Pair<>(destination, error));
                        } catch (RemoteException e) {
                            errors.add(new Pair<>(destination, StorageError.cantConnectToService()));
                        }
                    }
                } else if (destination.isJavaIo()) {
                    return StorageFileOps.createLocalDirectory(destination, rename, errors, callback);
                }
                return false;
            }

            @Override
            protected void onDirectoryDone(StoragePath destination, StorageItem item) {
                // Runs after a directory's contents are copied, so the time set here is not
                // disturbed by later writes into it. Errors in this step are ignored.
                if (item instanceof StorageEntry && syncDateTime) {
                    String fullPath = ((StorageEntry) item).getPath();
                    // Service destination: the local source directory's time is sent with
                    // createFolder.
                    if (destination.isStorageSdk()) {
                        File localFile = new File(fullPath);
                        if (!localFile.exists()) {
                            return;
                        }
                        long modifiedTime = localFile.lastModified();
                        FileInfo info = FileInfo.Builder.forType(FileInfo.FileType.FT_DIRECTORY).setLong(FileInfo.LongField.TIME_MODIFICATION, modifiedTime).build();
                        try {
                            fileManager.createFolder(destination.getPath(), info);
                        } catch (RemoteException e) {
                        }
                    } else if (destination.isJavaIo()) {
                        // Local destination: the source folder's time is read from the service and
                        // set on the new local directory.
                        try {
                            FolderInfo folderInfo = fileManager.getFolder(fullPath);
                            if (folderInfo.getError().isOk() && folderInfo.getInfos() != null && folderInfo.getInfos().length > 0 && folderInfo.getInfos()[0] != null) {
                                long modifiedTime = folderInfo.getInfos()[0].getLong(FileInfo.LongField.TIME_MODIFICATION);
                                new File(destination.getPath()).setLastModified(modifiedTime);
                            }
                        } catch (RemoteException e) {
                        }
                    }
                }
            }

            // Copies one file. Source data comes from the entry's path, and its FileInfo supplies
            // type, mode and time. A missing FileInfo is reported as notFound against the source
            // location.
            @Override
            protected void onCopyFile(StorageItem item, StoragePath destination) {
                if (item instanceof StorageEntry) {
                    StorageEntry entry = (StorageEntry) item;
                    String fullPath = entry.getPath();
                    FileInfo info = entry.getInfo();
                    if (info == null) {
                        errors.add(new Pair<>(entry.getLocation(), StorageError.notFound()));
                        return;
                    }
                    try {
                        StoragePath dir = destination.getParent();
                        if (destination.isStorageSdk()) {
                            // The parent directory must pass checkAccess before any data is sent;
                            // otherwise its error is recorded and the file is skipped.
                            StorageError error = fileManager.checkAccess(dir.getPath(), 0);
                            if (!error.isOk()) {
                                errors.add(new Pair<>(dir, error));
                                return;
                            }
                            // The read descriptor is always closed in the finally block, whether
                            // writeFile succeeds or fails.
                            ParcelFileDescriptor fd = openForRead(fullPath);
                            if (fd != null) {
                                StorageError writeError;
                                try {
                                    // The service writes the file itself and receives rename, so
                                    // overwrite handling for single files happens service-side.
                                    writeError = fileManager.writeFile(fd, info, destination.getPath(), rename, new ProgressStatus.ProgressStatusStub() {
                                        @Override
                                        public boolean onProgress(long readed, long all) {
                                            return callback == null || callback.onProgress(readed, all);
                                        }
                                    });
                                } finally {
                                    StorageFileOps.closeQuietly(fd);
                                }
                                if (!writeError.isOk()) {
                                    errors.add(new Pair<>(destination, writeError));
                                } else if (syncDateTime) {
                                    FileInfo.Builder attributes = FileInfo.Builder.forType(info.getType());
                                    FileInfo fileInfo = attributes.setLong(FileInfo.LongField.TIME_MODIFICATION, info.getLong(FileInfo.LongField.TIME_MODIFICATION)).build();
                                    StorageError result = fileManager.createFolder(destination.getPath(), fileInfo);
                                    if (!result.isOk()) {
                                        errors.add(new Pair<>(destination, result));
                                    }
                                }
                            }
                        } else if (destination.isJavaIo()) {
                            // Local destination: the parent directory must already exist, because
                            // nothing here creates missing parents.
                            if (!new File(dir.getPath()).exists()) {
                                errors.add(new Pair<>(dir, StorageError.notFound()));
                            } else if (StorageFileOps.prepareLocalTarget(new File(destination.getPath()), destination, rename, errors, callback)) {
                                // SpaceCheck receives volume information through getStorageInfo.
                                // When it reports a conflict, the file is skipped with
                                // differentVolumes before anything is created.
                                SpaceCheck check = new SpaceCheck(info, destination.getPath()) {
                                    @Override
                                    Pair<StorageError, StorageVolume> queryVolumes(String path) {
                                        return StorageFileOps.queryStorageInfo(path);
                                    }
                                };
                                if (check.conflicts()) {
                                    errors.add(new Pair<>(destination, StorageError.differentVolumes()));
                                    return;
                                }
                                // The target file is created, given its attributes and opened
                                // before the service streams data into it.
                                ParcelFileDescriptor outFd = openForWrite(destination.getPath(), info);
                                if (outFd != null) {
                                    StorageError saveResult;
                                    try {
                                        // saveFile pulls the source at fullPath from the service
                                        // into the open descriptor, which is closed in finally.
                                        saveResult = fileManager.saveFile(fullPath, outFd, new ProgressStatus.ProgressStatusStub() {
                                            @Override
                                            public boolean onProgress(long readed, long all) {
                                                return callback == null || callback.onProgress(readed, all);
                                            }
                                        });
                                    } finally {
                                        StorageFileOps.closeQuietly(outFd);
                                    }
                                    if (!saveResult.isOk()) {
                                        errors.add(new Pair<>(destination, saveResult));
                                    } else if (syncDateTime) {
                                        long modifiedTime = info.getLong(FileInfo.LongField.TIME_MODIFICATION);
                                        File file = new File(destination.getPath());
                                        file.setLastModified(modifiedTime);
                                    }
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        errors.add(new Pair<>(destination, StorageError.cantConnectToService()));
                    }
                }
            }
        }.transfer(StorageEntry.fromLocations(list, fileManager), target, singleTopLevel);
        return errors;
    }

    /**
     * Deletes paths and reports errors through callback.onResult. Inner nodes go to the service
     * and path nodes to deleteLocal, and afterwards getPathsInfo results for the sources'
     * top-level names are appended.
     */
    static void delete(StorageSDKFileManager service, StoragePath[] paths, StorageOperations.ProgressCallback callback) {
        logRequest("delete", paths, null);
        // Without a service, only the inner nodes fail with cantConnectToService; local path nodes
        // are still deleted.
        StorageNodeGroups separated = StorageNodeGroups.partition(paths);
        List<Pair<StoragePath, StorageError>> errors = new LinkedList<>();
        if (separated.getInnerNodes().length != 0) {
            if (service != null) {
                errors.addAll(deleteItems(separated.getInnerNodes(), callback, service));
            } else {
                errors.addAll(StorageNodeGroups.pairWithLocation(separated.getInnerNodes(), StorageError.cantConnectToService()));
            }
        }
        if (separated.getPathNodes().length != 0) {
            errors.addAll(deleteLocal(separated.getPathNodes(), callback));
        }
        // A null parent lets collectTopLevelNames work from the sources alone.
        deleteRemoteEntries(service, separated, null, errors);
        if (callback != null) {
            callback.onResult(errors);
        }
        logResult("delete", errors);
    }

    /**
     * Deletes the ".tmp" items created for name conflicts, forwarding progress and appending all
     * result pairs to errors. Returns whether there were any, which decides if the caller still
     * runs deleteRemoteEntries.
     */
    private static boolean deleteTemporaries(StorageSDKFileManager service, List<StoragePath> temporary, final List<Pair<StoragePath, StorageError>> errors, final StorageOperations.ProgressCallback callback) {
        boolean existsTemporaries = temporary.size() > 0;
        if (existsTemporaries) {
            // delete calls onResult before it returns, so errors is complete when this method
            // returns.
            delete(service, (StoragePath[]) temporary.toArray(new StoragePath[temporary.size()]), new StorageOperations.ProgressCallback() {
                @Override
                public boolean onProgress(long readed, long all) {
                    return callback == null || callback.onProgress(readed, all);
                }

                @Override
                public void onResult(List<Pair<StoragePath, StorageError>> result) {
                    errors.addAll(result);
                }
            });
        }
        // The return value reflects only whether temporaries existed, not whether deleting them
        // succeeded.
        return existsTemporaries;
    }

    /**
     * Deletes local trees depth-first. Files are removed as they are visited, and each directory
     * is removed when the walker leaves it, after its contents.
     */
    private static List<Pair<StoragePath, StorageError>> deleteLocal(StoragePath[] list, StorageOperations.ProgressCallback callback) {
        final List<Pair<StoragePath, StorageError>> list2 = new LinkedList<>();
        new TreeWalker() {
            // Holds the paths of entered directories. It relies on the walker's leave calls
            // mirroring its enter calls, so each pop matches the directory being left.
            private final Stack<String> dirs = new Stack<>();

            @Override
            protected boolean shouldContinue(int level, int indexAtLevel) {
                return callback == null || callback.onProgress((long) level, (long) indexAtLevel);
            }

            // Only StorageEntry directories are entered and pushed; returning false for others
            // skips their contents.
            @Override
            protected boolean onEnterDirectory(StorageItem item) {
                if (item instanceof StorageEntry) {
                    this.dirs.push(((StorageEntry) item).getPath());
                    return true;
                }
                return false;
            }

            @Override
            protected void onFile(StorageItem item) {
                if (item instanceof StorageEntry) {
                    StorageEntry entry = (StorageEntry) item;
                    // An entry that is no longer there is reported as notFound instead of
                    // being deleted.
                    if (entry.hasInfo()) {
                        File file = new File(entry.getPath());
                        if (!file.delete()) {
                            list2.add(new Pair(entry.getLocation(), StorageError.noPermission()));
                            return;
                        }
                        return;
                    }
                    list2.add(new Pair(entry.getLocation(), StorageError.notFound()));
                }
            }

            // A directory that cannot be deleted, for example because a child inside it failed, is
            // reported as notEmpty.
            @Override
            protected void onLeaveDirectory(StorageItem item) {
                if (!this.dirs.empty()) {
                    String dir = this.dirs.pop();
                    File file = new File(dir);
                    if (!file.delete()) {
                        list2.add(new Pair(StoragePath.ofJavaIo(dir), StorageError.notEmpty()));
                    }
                }
            }
        }.walk(StorageEntry.fromLocations(list, null));
        return list2;
    }

    /**
     * Deletes a batch that is either all local or all service-side. Only the first path's type is
     * checked, and it decides the route for the whole array.
     */
    private static List<Pair<StoragePath, StorageError>> deleteItems(StoragePath[] paths, final StorageOperations.ProgressCallback callback, StorageSDKFileManager fileManager) {
        if (paths.length > 0) {
            // A java.io first path sends the entire array to deleteLocal.
            if (paths[0].isJavaIo()) {
                return deleteLocal(paths, callback);
            }
            // Service paths are sent by name in one getFilesInfo call, and its pairs are returned
            // as the results.
            try {
                SearchResultsParcel result = fileManager.getFilesInfo(StorageNodeGroups.namesOf(paths), new ProgressStatus.ProgressStatusStub() {
                    @Override
                    public boolean onProgress(long readed, long all) {
                        return callback == null || callback.onProgress(readed, all);
                    }
                });
                return result.toPairs();
            } catch (RemoteException e) {
                return StorageNodeGroups.pairWithLocation(paths, StorageError.cantConnectToService());
            }
        }
        // Empty input yields an empty list without touching the service.
        return new LinkedList();
    }

    /**
     * Appends the getPathsInfo result pairs for top-level names derived from either the source
     * groups or a single service parent path. Nothing happens without a service or names. Binder
     * failures are silently ignored.
     */
    private static void deleteRemoteEntries(StorageSDKFileManager service, StorageNodeGroups nodes, StoragePath parentPath, List<Pair<StoragePath, StorageError>> errors) {
        if (service != null) {
            List<String> toBeDeleted = new LinkedList<>();
            // Source groups take precedence; parentPath is only used alone when no groups are
            // given and it is a service path.
            if (nodes != null) {
                toBeDeleted.addAll(nodes.collectTopLevelNames(parentPath));
            } else if (parentPath != null && parentPath.isStorageSdk()) {
                toBeDeleted.add(StorageNodeGroups.topLevelName(parentPath));
            }
            if (toBeDeleted.size() > 0) {
                try {
                    List<Pair<StoragePath, StorageError>> result = service.getPathsInfo((String[]) toBeDeleted.toArray(new String[0])).toPairs();
                    if (errors != null) {
                        errors.addAll(result);
                    }
                } catch (RemoteException e) {
                }
            }
        }
    }

    /**
     * Returns the first FileInfo for a service path, or a FileInfo built from a local file. It
     * returns null when the item is missing, the service is absent or fails, or the path is of
     * another type. Callers read null as "target does not exist".
     */
    private static FileInfo getItemInfo(StoragePath path, StorageSDKFileManager service) {
        if (path.isStorageSdk()) {
            if (service == null) {
                return null;
            }
            try {
                // getFolder is assumed to return at least one info whenever its error is ok.
                FolderInfo info = service.getFolder(path.getPath());
                if (info.getError().isOk()) {
                    return info.getInfos()[0];
                }
                return null;
            } catch (RemoteException ex) {
                ex.printStackTrace();
                return null;
            }
        } else if (path.isJavaIo()) {
            File file = new File(path.getPath());
            if (file.exists()) {
                return toItemInfo(file);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Builds a FileInfo from a local file: directory or regular type, name, modification time,
     * length and hidden flag. The length is kept for directories too.
     */
    static FileInfo toItemInfo(File localFile) {
        return FileInfo.Builder.forType(localFile.isDirectory() ? FileInfo.FileType.FT_DIRECTORY : FileInfo.FileType.FT_REGULAR_FILE).setString(FileInfo.StringField.FILE_NAME, localFile.getName()).setLong(FileInfo.LongField.TIME_MODIFICATION, localFile.lastModified()).setLong(FileInfo.LongField.SIZE_FILE, localFile.length()).setAttribute(FileInfo.AttributeFlag.HIDDEN, localFile.isHidden()).build();
    }

    // Returns the part of path below target/name, or null when path is not inside it.
    private static String relativePath(StoragePath path, String name, StoragePath target) {
        String relative = null;
        if (path != null && name != null && path.isSameType(target)) {
            StoragePath file = target.resolve(name);
            String pathStr = path.getPath();
            // Climbs path's ancestors until one equals target/name or the parent stops changing at
            // the root. Example: path "/d/a/b/c", target "/d", name "a" gives "/d/a", and the
            // result is "/b/c". A path equal to target/name itself gives null, since only proper
            // ancestors are compared.
            while (true) {
                StoragePath oldPath = path;
                path = path.getParent();
                if (path.equals(oldPath)) {
                    break;
                } else if (path.equals(file)) {
                    relative = pathStr.substring(file.getPath().length());
                    break;
                }
            }
        }
        return relative;
    }

    /**
     * Creates one local directory after prepareTarget has removed or rejected anything existing.
     * mkdir creates a single level, so a missing parent makes it fail and report noPermission.
     */
    private static boolean createDirectory(StoragePath dir, boolean rename, List<Pair<StoragePath, StorageError>> errors, StorageOperations.ProgressCallback callback) {
        File localFile = new File(dir.getPath());
        if (prepareTarget(localFile, dir, rename, errors, callback)) {
            if (!localFile.mkdir()) {
                errors.add(new Pair<>(dir, StorageError.noPermission()));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds "action -> {path:error,...}" with one pair per line, or "action -> { No error }" for
     * an empty list.
     */
    private static void logResult(String actionName, List<Pair<StoragePath, StorageError>> errors) {
        StringBuilder builder = new StringBuilder(actionName);
        if (errors.size() != 0) {
            builder.append(" -> {");
            boolean empty = true;
            for (Pair<StoragePath, StorageError> error : errors) {
                // The empty flag puts the separator only between entries, never before the first.
                builder.append(empty ? "" : ",\n");
                builder.append(error.first.toString());
                builder.append(":");
                builder.append(error.second.toString());
                empty = false;
            }
            builder.append("}");
        } else {
            builder.append(" -> { No error }");
        }
    }

    /**
     * Builds "name: {src,...} -> target", or "name: {src,...}" when target is null, with one
     * source per line.
     */
    private static void logRequest(String name, StoragePath[] paths, StoragePath target) {
        StringBuilder builder = new StringBuilder(name);
        builder.append(": {");
        boolean empty = true;
        for (StoragePath path : paths) {
            builder.append(empty ? "" : ",\n");
            builder.append(path.toString());
            empty = false;
        }
        if (target != null) {
            builder.append("} -> ").append(target.toString());
        } else {
            builder.append("}");
        }
    }

    /**
     * Moves paths to target and reports errors through callback.onResult. Target handling,
     * validation and the ".tmp" conflict step follow copy. Sources then go through
     * StoragePath_Resolver before being split.
     */
    static void move(StorageSDKFileManager service, StoragePath[] paths, StoragePath target, boolean rename, final StorageOperations.ProgressCallback callback) {
        StorageNodeGroups separated;
        logRequest("move", paths, target);
        StoragePath dstDir = StoragePath.withPath(target, PathUtils2.normalizePath(target.getPath()));
        FileInfo targetFileInfo = getItemInfo(dstDir, service);
        // Same rule as in copy: a lone source takes the target's name unless the target ends in
        // "/" and already exists.
        boolean singleTopLevel = 1 == paths.length && (!target.getPath().endsWith("/") || targetFileInfo == null);
        List<Pair<StoragePath, StorageError>> errors = new LinkedList<>();
        StoragePath[] sources = target.getPath().endsWith("/") ? collectSucceeded(service, paths, dstDir, targetFileInfo, errors, singleTopLevel, true) : paths;
        if (!dstDir.getPath().isEmpty() && dstDir.getPath().charAt(0) != '/') {
            errors.add(new Pair<>(dstDir, StorageError.invalidArgument()));
            if (callback != null) {
                callback.onResult(errors);
            }
            return;
        }
        List<StoragePath> temporary = new LinkedList<>();
        if (rename) {
            sources = resolveTargets(service, sources, dstDir, singleTopLevel, temporary, errors);
        }
        // The resolver rewrites the source list and may reject some sources; its errors are added
        // and only its paths are moved.
        StoragePath_Resolver resolver = new StoragePath_Resolver(sources, dstDir);
        StoragePath[] resolvedPaths = resolver.getPaths();
        errors.addAll(resolver.getErrors());
        StorageNodeGroups sourcePaths = StorageNodeGroups.partition(resolvedPaths);
        // Every non-local target takes the service branch, including paths that are neither
        // service nor java.io. Inner nodes use scanFiles, and path nodes are copied and then
        // deleted by moveRemote.
        if (!dstDir.isJavaIo()) {
            separated = sourcePaths;
            if (service != null) {
                if (separated.getInnerNodes().length != 0) {
                    try {
                        errors.addAll(service.scanFiles(StorageNodeGroups.namesOf(separated.getInnerNodes()), dstDir.getPath(), rename, singleTopLevel, new ProgressStatus.ProgressStatusStub() {
                            @Override
                            public boolean onProgress(long readed, long all) {
                                return callback == null || callback.onProgress(readed, all);
                            }
                        }).toPairs());
                    } catch (RemoteException e) {
                        errors.addAll(StorageNodeGroups.pairWithLocation(separated.getInnerNodes(), StorageError.cantConnectToService()));
                    }
                }
                if (separated.getPathNodes().length != 0) {
                    errors.addAll(moveRemote(separated.getPathNodes(), dstDir, rename, singleTopLevel, callback, service));
                }
            } else {
                errors.addAll(StorageNodeGroups.pairWithLocation(resolvedPaths, StorageError.cantConnectToService()));
            }
        } else if (!NodeTreeBuilder.isValidFileName(dstDir)) {
            errors.add(new Pair<>(target, StorageError.invalidArgument()));
        } else {
            // Local target: path nodes are renamed locally first, then inner nodes are pulled from
            // the service by moveRemote.
            if (sourcePaths.getPathNodes().length != 0) {
                errors.addAll(moveLocal(sourcePaths.getPathNodes(), dstDir, rename, singleTopLevel, callback));
            }
            if (sourcePaths.getInnerNodes().length != 0) {
                if (service != null) {
                    errors.addAll(moveRemote(sourcePaths.getInnerNodes(), dstDir, rename, singleTopLevel, callback, service));
                } else {
                    errors.addAll(StorageNodeGroups.pairWithLocation(sourcePaths.getInnerNodes(), StorageError.cantConnectToService()));
                }
            }
        }
        // Same cleanup as in copy, except the final query receives the source groups and the raw
        // target.
        if (!deleteTemporaries(service, temporary, errors, callback)) {
            deleteRemoteEntries(service, sourcePaths, target, errors);
        }
        if (callback != null) {
            callback.onResult(errors);
        }
        logResult("move", errors);
    }

    // Sources that would land inside an existing target item get their conflicting item moved aside first.
    private static StoragePath[] resolveNameConflicts(final StorageSDKFileManager service, ArrayList<Pair<StoragePath, String>> storageSrcName, final StoragePath dstDir, List<StoragePath> temporary, List<Pair<StoragePath, StorageError>> errors) {
        // Example: moving "/d/a/b" to "/d/a" pairs the source with name "a" and base "/d". The
        // relative part "/b" is recorded, "/d/a" is moved aside to "/d/a.tmp", and the source
        // becomes "/d/a.tmp/b". listNames maps each conflicting name to the relative parts of
        // sources inside it, and vocabulary holds every name so temp names avoid them.
        Map<String, List<String>> listNames = new TreeMap<>();
        Set<String> vocabulary = new TreeSet<>();
        int size = storageSrcName.size();
        // Iterating backwards lets remove(i) drop an entry without shifting entries still to be
        // visited.
        for (int i = size - 1; i >= 0; i--) {
            Pair<StoragePath, String> item = storageSrcName.get(i);
            if (item != null) {
                StoragePath path = item.first;
                String name = (String) item.second;
                vocabulary.add(name);
                String relativePath = relativePath(path, name, dstDir);
                if (relativePath != null) {
                    List<String> nameKeys = listNames.get(name);
                    if (nameKeys == null) {
                        nameKeys = new LinkedList<>();
                        listNames.put(name, nameKeys);
                    }
                    nameKeys.add(relativePath);
                    storageSrcName.remove(i);
                }
            }
        }
        // Second pass: a remaining source inside any recorded name gets its relative part added
        // under the first matching name in sorted order, and is removed.
        for (int i = storageSrcName.size() - 1; i >= 0; i--) {
            Pair<StoragePath, String> item = storageSrcName.get(i);
            if (item != null) {
                StoragePath path = item.first;
                String collisionKey = null;
                for (String name : listNames.keySet()) {
                    collisionKey = relativePath(path, name, dstDir);
                    if (collisionKey != null) {
                        listNames.get(name).add(collisionKey);
                        break;
                    }
                }
                if (collisionKey != null) {
                    storageSrcName.remove(i);
                }
            }
        }
        List<StoragePath> collisionPaths = Collections.emptyList();
        // Only when some source was removed are conflicting items moved aside. A name whose move
        // fails is skipped, so its sources appear in neither the result nor temporary.
        if (storageSrcName.size() < size) {
            collisionPaths = new ArrayList<>(size - storageSrcName.size());
            for (String name : listNames.keySet()) {
                // Each conflicting dstDir/name is moved aside once, however many sources point
                // into it.
                String newName = findFreeTempName(service, dstDir, name, vocabulary, errors);
                if (newName != null) {
                    StoragePath tmp = dstDir.resolve(newName);
                    temporary.add(tmp);
                    for (String collisionKey : listNames.get(name)) {
                        collisionPaths.add(StoragePath.withPath(dstDir, tmp.getPath() + collisionKey));
                    }
                }
            }
        }
        // The result lists the unaffected sources first, then the redirected ones under the temp
        // names.
        StoragePath[] all = new StoragePath[storageSrcName.size() + collisionPaths.size()];
        for (int i = 0; i < storageSrcName.size(); i++) {
            all[i] = storageSrcName.get(i).first;
        }
        for (int i = 0; i < collisionPaths.size(); i++) {
            all[storageSrcName.size() + i] = collisionPaths.get(i);
        }
        return all;
    }

    /**
     * Chooses the base directory and (source, name) pairs for conflict resolution, or returns
     * paths unchanged when there is nothing to compare.
     */
    private static StoragePath[] resolveTargets(final StorageSDKFileManager service, StoragePath[] paths, StoragePath dstDir, boolean singleTopLevel, List<StoragePath> temporary, List<Pair<StoragePath, StorageError>> errors) {
        String name;
        List<Pair<StoragePath, String>> storageSrcName = null;
        StoragePath baseDir = dstDir;
        // A lone source taking the target's name is checked against the target's own name in the
        // target's parent. If the target is the root, whose parent is itself, no pair is made.
        if (singleTopLevel && paths.length == 1) {
            StoragePath parent = baseDir.getParent();
            if (!baseDir.equals(parent)) {
                storageSrcName = new ArrayList<>(1);
                storageSrcName.add(new Pair<>(paths[0], baseDir.getName()));
            }
            baseDir = parent;
        } else if (singleTopLevel || paths.length <= 1) {
            baseDir = null;
        } else {
            // Several sources into a directory are each checked under their own name; a null
            // source gets "".
            storageSrcName = new ArrayList<>(paths.length);
            for (StoragePath path : paths) {
                if (path != null) {
                    name = path.getName();
                } else {
                    name = "";
                }
                storageSrcName.add(new Pair<>(path, name));
            }
        }
        // Conflicts are resolved only when both a base directory and pairs exist.
        return (baseDir == null || storageSrcName == null) ? paths : resolveNameConflicts(service, (ArrayList) storageSrcName, baseDir, temporary, errors);
    }

    /**
     * Moves local items one by one, first trying File.renameTo. A source is skipped when its
     * destination is the same path or prepareTarget refuses it.
     */
    private static List<Pair<StoragePath, StorageError>> moveLocal(StoragePath[] list, StoragePath target, boolean rename, boolean singleTopLevel, StorageOperations.ProgressCallback callback) {
        List<Pair<StoragePath, StorageError>> errors = new LinkedList<>();
        for (StoragePath srcPath : list) {
            // A single-top-level move uses target itself as the destination; otherwise the source
            // keeps its name inside target.
            StoragePath dstPath = singleTopLevel ? target : target.resolve(srcPath.getName());
            File targetFile = new File(dstPath.getPath());
            // Comparing the path strings keeps an item moved onto itself from being deleted by
            // prepareTarget.
            if (!srcPath.getPath().equals(dstPath.getPath()) && prepareTarget(targetFile, dstPath, rename, errors, callback)) {
                File srcFile = new File(srcPath.getPath());
                // fall back to copy and delete when a rename is not possible
                if (!srcFile.renameTo(targetFile)) {
                    // The copy goes to target with the same singleTopLevel flag, so it lands where
                    // the rename would have. The source is deleted only when the copy reported no
                    // errors.
                    List<Pair<StoragePath, StorageError>> errCopy = copyLocal(new StoragePath[]{srcPath}, target, rename, singleTopLevel, callback);
                    if (errCopy.size() == 0) {
                        List<Pair<StoragePath, StorageError>> errDelete = deleteLocal(new StoragePath[]{srcPath}, callback);
                        if (errDelete.size() > 0) {
                            errors.addAll(errDelete);
                        }
                    } else {
                        errors.addAll(errCopy);
                    }
                }
            }
        }
        return errors;
    }
}
