/*
 * Static client API for file operations on a storage path, which may be a java.io file path, a SAF
 * content URI or a path served by the remote storage SDK service. Each public call enqueues a
 * ServiceManager.RemoteCall. Once the service is connected, single-item calls branch on the path
 * kind: they handle java.io and SAF paths in this process and forward storage-SDK paths to
 * service.getStorageInfo(). Bulk calls (sizes, copy, move, delete) hand every path to
 * StorageFileOps. ResultCallback outcomes go through notifyResult on the calling thread, while the
 * other callbacks are posted through a deliver helper that uses CallbackState.execute; a
 * RemoteException that is swallowed leaves a null reply, which is reported as
 * cantConnectToService.
 */
package com.galmefen.storage_sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static; the only state kept across calls is the shared PipelineExecutor.
 */
public final class StorageOperations {

    /**
     * One executor shared by every FileOps built in this class (createFile, getFileInfo,
     * getChildren), handed out through getHelper.
     */
    private static final PipelineExecutor helper = new PipelineExecutor();

    private static boolean initialized = true;

    // The SAF branches work with the context the service is bound with.
    static Context getContext() {
        return ServiceManager.instance.getContext();
    }

    static PipelineExecutor getHelper() {
        return helper;
    }

    /**
     * Package-level entry to checkFileAccess for the rest of the package; it returns the same
     * outcome it reports to the callback.
     */
    static boolean canAccessFile(
        StoragePath path, FileInfo.AttributeFlags required_flags,
        ServiceManager.CallbackState state, ResultCallback callback
    ) {
        return checkFileAccess(path, required_flags, state, callback);
    }

    /**
     * Package-level entry to checkDocumentAccess; the path must hold a content URI string, not a
     * file system path.
     */
    static boolean canAccessDocument(
        StoragePath path, FileInfo.AttributeFlags required_flags,
        ServiceManager.CallbackState state, ResultCallback callback
    ) {
        return checkDocumentAccess(path, required_flags, state, callback);
    }

    /**
     * Package-level wrapper over notifyResult; state is accepted, but the callback still runs on
     * the calling thread.
     */
    static void reportResultTo(
        ServiceManager.CallbackState state, final ResultCallback callback, StorageError error
    ) {
        notifyResult(state, callback, error);
    }

    /**
     * Maps the requested flags to java.io permissions: standard to read, unwritable to write,
     * protected to execute. Every requested permission must hold. The outcome, notFound, ok or
     * noPermission, goes to the callback.
     */
    private static boolean checkFileAccess(
        StoragePath path, FileInfo.AttributeFlags required_flags,
        ServiceManager.CallbackState state, ResultCallback callback
    ) {
        File file = new File(path.getPath());
        // A missing file is reported as notFound before any permission is looked at, and false is
        // returned.
        if (!file.exists()) {
            notifyResult(state, callback, StorageError.notFound());
            return false;
        }
        // result starts true only when the standard flag is requested and the file is readable,
        // and the other flags can only clear it. Example: standard and unwritable requested on a
        // read-only file gives true & false, so noPermission is reported. A request without the
        // standard flag yields false whatever the file allows.
        boolean result = required_flags.isStandard() && file.canRead();
        if (required_flags.isUnwritable())
            result &= file.canWrite();
        if (required_flags.isProtected())
            result &= file.canExecute();
        notifyResult(state, callback, result ? StorageError.ok() : StorageError.noPermission());
        return result;
    }

    private static boolean checkDocumentAccess(
        StoragePath path, FileInfo.AttributeFlags required_flags,
        ServiceManager.CallbackState state, ResultCallback callback
    ) {
        // The path string is parsed as a content URI and wrapped as a single document, whose
        // exists, canRead and canWrite answers feed the same rules as the java.io check.
        DocumentFile tree_file = DocumentFile.fromSingleUri(getContext(),
                Uri.parse(path.getPath()));
        if (!tree_file.exists()) {
            notifyResult(state, callback, StorageError.notFound());
            return false;
        }
        // Same accumulation as checkFileAccess: standard must be requested and readable, then
        // unwritable also needs write access.
        boolean result = required_flags.isStandard() && tree_file.canRead();
        if (required_flags.isUnwritable())
            result &= tree_file.canWrite();
        // documents never grant execute access
        if (required_flags.isProtected())
            result = false;
        notifyResult(state, callback, result ? StorageError.ok() : StorageError.noPermission());
        return result;
    }

    /**
     * Receives the total size of the given paths; -1 goes with cantConnectToService when the
     * service cannot be reached.
     */
    public interface SizeCallback {
        void onResult(StorageError error, long totalSize);
    }

    /**
     * In the local branches, items is null exactly when the error is notFound; storage-SDK replies
     * pass the service's own error and items through.
     */
    public interface ItemsCallback {
        void onResult(StorageError error, FileInfo[] items);
    }

    /**
     * item is null with notFound, cantConnectToService and notImplemented, and when a storage-SDK
     * reply holds no items.
     */
    public interface ItemCallback {
        void onResult(StorageError error, FileInfo item);
    }

    /**
     * Used by copy, move and delete. onResult receives a list of (path, error) pairs built by
     * StorageFileOps; when the service cannot be reached, the list holds a single pair whose path
     * is null.
     */
    public interface ProgressCallback {
        boolean onProgress(long currentSize, long totalSize);

        void onResult(List<Pair<StoragePath, StorageError>> errors);
    }

    /**
     * Receives a byte count: the bytes read or written, 0 when a local read is at end of data, -1
     * with most errors.
     */
    public interface CountCallback {
        void onResult(StorageError error, int count);
    }

    /**
     * volume is null whenever the error comes from this class's own branches rather than from a
     * successful lookup.
     */
    public interface FileSystemCallback {
        void onResult(StorageError error, StorageVolume volume);
    }

    public static void getFileSize(
        final StoragePath file, final long timeout, final SizeCallback callback
    ) {
        // Single-path form; the path is wrapped in a one-element array.
        getFileSizes(new StoragePath[] { file }, timeout, callback);
    }

    public static void getFileSizes(
        final StoragePath[] files, final long timeout, final SizeCallback callback
    ) {
        // Every path kind goes to StorageFileOps.computeTotalSize with the service's storage info,
        // and timeout is passed through there. No fallback runnable is given to enqueue (null),
        // unlike the single-item calls.
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                // Queue type 1 is shared by getFileSizes, copyFiles, deleteFiles and moveFiles;
                // the single-item calls use 0.
                return 1;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) throws RemoteException {
                StorageFileOps.computeTotalSize(service.getStorageInfo(), files, timeout, callback);
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                // Reported straight to the callback, not through state, with -1 as the size.
                callback.onResult(StorageError.cantConnectToService(), -1);
            }
        }, null);
    }

    public static void checkAccess(
        final StoragePath file, final int open_mode, final ResultCallback callback
    ) {
        ServiceManager.instance.enqueue(
            new ServiceManager.RemoteCall() {
                @Override
                public int getQueueType() {
                    return 0;
                }

                @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                // java.io and SAF paths are checked in this process; only storage-SDK paths use
                // the service.
                if (file.isJavaIo() || file.isSafClient()) {
                    // The flags are built from open_mode, and their standard, unwritable and
                    // protected bits select the read, write and execute checks.
                    FileInfo.AttributeFlags required_flags = new FileInfo.AttributeFlags(open_mode);
                    if (file.isJavaIo())
                        canAccessFile(file, required_flags, state, callback);
                    else
                        canAccessDocument(file, required_flags, state, callback);
                } else if (file.isStorageSdk()) {
                    // error stays null if the remote call throws. notifyResult then turns that
                    // null into cantConnectToService.
                    StorageError error = null;
                    try {
                        // For storage-SDK paths, open_mode is passed to the service unconverted.
                        error = service.getStorageInfo().checkAccess(file.getPath(), open_mode);
                    } catch (RemoteException e) { }
                    reportResultTo(state, callback, error);
                } else {
                    reportResultTo(state, callback, StorageError.notImplemented());
                }
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                StorageOperations.reportResultTo(state, callback, StorageError.cantConnectToService());
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The fallback runnable given to enqueue reports cantConnectToService directly,
                // skipping state; like notifyResult, it tolerates a null callback.
                if (callback != null)
                    callback.onResult(StorageError.cantConnectToService());
            }
        });
    }

    public static void copyFile(StoragePath sourceFile, StoragePath targetFolder, boolean recursive, ProgressCallback handler) {
        // Single-source form; the path is wrapped in a one-element array.
        copyFiles(new StoragePath[] { sourceFile }, targetFolder, recursive, handler);
    }

    public static void copyFiles(
        final StoragePath[] source_files, final StoragePath target_folder,
        final boolean recursive, final ProgressCallback callback
    ) {
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 1;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) throws RemoteException {
                // All path kinds and the recursive flag go to StorageFileOps.copy, which reports
                // progress and errors through the callback.
                StorageFileOps.copy(
                    service.getStorageInfo(), source_files, target_folder, recursive, callback);
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                // On connection failure the error list holds one pair with a null path, because no
                // single source is at fault.
                callback.onResult(Arrays.asList(new Pair<StoragePath, StorageError>(null, StorageError.cantConnectToService())));
            }
        }, null);
    }

    /*
    File management operations
    */

    //create file or folder
    public static void createFile(final StoragePath path, final FileInfo file_info, final ResultCallback callback) {
        ServiceManager.instance.enqueue(
            new ServiceManager.RemoteCall() {
                @Override
                public int getQueueType() {
                    return 0;
                }

                @Override
                public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                    // Creates a folder or a regular file depending on file_info's type; any other
                    // type is invalidArgument for java.io and SAF paths.
                    if (path.isJavaIo()) {
                        if (FileInfo.FileType.FT_DIRECTORY == file_info.getType()) {
                            // mkdir creates only the last level. It returns false when the parent
                            // is missing or the entry already exists, and that is reported as
                            // notFound.
                            reportResultTo(state, callback, new File(path.getPath()).mkdir() ?
                                    StorageError.ok() : StorageError.notFound()
                            );
                        } else if (FileInfo.FileType.FT_REGULAR_FILE == file_info.getType()) {
                            try {
                                // createNewFile returns false when the entry already exists, and
                                // that is reported as noPermission. file_info's attributes are
                                // applied only after a successful creation, and their result is
                                // not consulted before ok is reported.
                                if (new File(path.getPath()).createNewFile()) {
                                    new FileOps(null, getHelper()).applyFileInfo(path, file_info);
                                    reportResultTo(state, callback, StorageError.ok());
                                }
                                else
                                    reportResultTo(state, callback, StorageError.noPermission());
                            } catch (IOException err) {
                                // An IOException from createNewFile, for instance when the parent
                                // folder is missing, maps to notFound.
                                reportResultTo(state, callback, StorageError.notFound());
                            }
                        }
                        else {
                            reportResultTo(state, callback, StorageError.invalidArgument());
                        }
                    } else if (path.isSafClient()) {
                        List<String> ListWords = new ArrayList<String>();
                        // Collects every escaped ':' in the raw path, in order, so each can be
                        // put back between the ':'-separated parts when rebuilding tree URIs level
                        // by level. Other escapes are not captured.
                        // The path must hold at least one captured escape per part after the
                        // first, or ListWords.get(i - 1) runs out of range.
                        Pattern pattern = Pattern.compile("%3[Aa]");
                        Matcher matcher = pattern.matcher(path.getPath());

                        while(matcher.find() == true) {
                            String temp = path.getPath().substring(matcher.start(), matcher.start() + 3);
                            ListWords.add(temp);
                        }
                        Uri uri = Uri.parse(path.getPath());
                        List<String> parts = Arrays.asList(uri.getLastPathSegment().split(":"));
                        Uri.Builder buildertree = new Uri.Builder();

                        buildertree.scheme(uri.getScheme())
                                .authority(uri.getAuthority())
                                .appendPath("tree");
                        buildertree.appendPath(parts.get(0));
                        String cur = buildertree.build().toString();

                        // i indexes parts; part 0 is the root, which is already in cur.
                        int i = 1;
                        if (FileInfo.FileType.FT_DIRECTORY ==  file_info.getType()) {
                            // The directory case walks every level. With [x, b, c], i=1 makes cur
                            // .../tree/x%3Ab and creates b under .../tree/x if it is missing; i=2
                            // makes .../tree/x%3Ab%3Ac and creates c under the previous level.
                            // Reusing the captured escape keeps cur in the same encoded form,
                            // including case, as the input.
                            while (i < parts.size()) {
                                Uri prev = Uri.parse(cur);

                                cur = cur + ListWords.get(i - 1) + parts.get(i);
                                String docidtree = DocumentsContract.getTreeDocumentId(Uri.parse(cur));
                                // Each level is probed first, and a level that already exists is
                                // left alone, so a repeated call creates only what is missing.
                                DocumentFile tree = DocumentFile.fromTreeUri(getContext().getApplicationContext(), Uri.parse(cur));
                                if (!tree.exists()) {
                                    DocumentFile workDir = DocumentFile.fromTreeUri(getContext().getApplicationContext(), prev);
                                    workDir.createDirectory(parts.get(i));
                                }
                                ++i;
                            }
                            // Success is judged by the original path resolving to an existing
                            // tree, not by the createDirectory results.
                            DocumentFile tree = DocumentFile.fromTreeUri(getContext().getApplicationContext(), Uri.parse(path.getPath()));
                            reportResultTo(state, callback, tree.exists() ? StorageError.ok() : StorageError.notFound());
                        } else if (FileInfo.FileType.FT_REGULAR_FILE == file_info.getType()) {
                            // The regular-file case stops one level short because the last part is
                            // the file name. With [x, b, c], only b is ensured, and c is then
                            // created as a file inside the tree at .../tree/x%3Ab.
                            while (i < parts.size() - 1) {
                                Uri prev = Uri.parse(cur);

                                cur = cur + ListWords.get(i - 1) + parts.get(i);
                                DocumentFile tree = DocumentFile.fromTreeUri(getContext().getApplicationContext(), Uri.parse(cur));
                                if (!tree.exists()) {
                                    DocumentFile workDir = DocumentFile.fromTreeUri(getContext().getApplicationContext(), prev);
                                    workDir.createDirectory(parts.get(i));
                                }
                                ++i;
                            }
                            DocumentFile tree = DocumentFile.fromTreeUri(getContext().getApplicationContext(), Uri.parse(cur));
                            // createFile returns null when the provider refuses, so a null or
                            // missing document is reported as noPermission.
                            tree = tree.createFile("*/*", parts.get(parts.size() - 1));
                            if (tree != null && tree.exists()) {
                                // Attributes are applied through the original path string, not
                                // through the URI of the document just created.
                                new FileOps(null, getHelper()).applyFileInfo(path, file_info);
                                reportResultTo(state, callback, StorageError.ok());
                            } else {
                                reportResultTo(state, callback, StorageError.noPermission());
                            }
                        } else {
                            reportResultTo(state, callback, StorageError.invalidArgument());
                        }
                    } else if (path.isStorageSdk()) {
                        StorageError error = null;
                        try {
                            error = service.getStorageInfo().createFile(path.getPath(), file_info);
                        } catch (RemoteException e) { }
                        reportResultTo(state, callback, error);
                    } else {
                        reportResultTo(state, callback, StorageError.notImplemented());
                    }
                }

                @Override
                public void onConnectionFailed(ServiceManager.CallbackState state) {
                    reportResultTo(state, callback, StorageError.cantConnectToService());
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onResult(StorageError.cantConnectToService());
                }
            });
    }

    public static void deleteFile(StoragePath path, ProgressCallback callback) {
        // Single-path form; the path is wrapped in a one-element array.
        deleteFiles(new StoragePath[]{ path }, callback);
    }

    public static void deleteFiles(final StoragePath[] paths, final ProgressCallback callback) {
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 1;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) throws RemoteException {
                // Deletion of every path kind goes to StorageFileOps.delete; this class does not
                // branch on the path scheme here.
                StorageFileOps.delete(service.getStorageInfo(), paths, callback);
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                callback.onResult(Arrays.asList(new Pair<StoragePath, StorageError>(null, StorageError.cantConnectToService())));
            }
        }, null);
    }

    public static void closeFile(final StoragePath path, final ResultCallback callback) {
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                // Only storage-SDK paths are closed through the service. The java.io and SAF
                // branches of readFile and writeFile open and close their own streams per call, so
                // the other path kinds report ok without doing anything.
                if (path.isStorageSdk()) {
                    StorageError error = null;
                    try {
                        error = service.getStorageInfo().closeFile(path.getPath());
                    } catch (RemoteException e) {
                    }
                    reportResultTo(state, callback, error);
                } else {
                    reportResultTo(state, callback, StorageError.ok());
                }
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                reportResultTo(state, callback, StorageError.cantConnectToService());
            }
        }, new Runnable() {
            @Override
        public void run() {
            if (callback != null)
                callback.onResult(StorageError.cantConnectToService());
            }
        });
    }

    public static void getFileInfo(final StoragePath path, final ItemCallback callback) {
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                // For java.io paths, existence is checked first, so FileOps.getFileInfo is called
                // only on a file that is present.
                if (path.isJavaIo()) {
                        File file = new File(path.getPath());
                        if (file.exists()) {
                        deliver(state, callback, StorageError.ok(), new FileOps(null, getHelper()).getFileInfo(path));
                    } else {
                        deliver(state, callback, StorageError.notFound(), null);
                    }
                } else if (path.isSafClient()) {
                    // The URI is first tried as a single document, and if that does not exist it
                    // is retried as a tree URI, so both document and tree URIs resolve. A tree
                    // that reports being a directory counts even when exists is false.
                    Uri uri = Uri.parse(path.getPath());
                    DocumentFile doc = DocumentFile.fromSingleUri(getContext().getApplicationContext(), uri);
                    if (doc.exists()) {
                        deliver(state, callback, StorageError.ok(), new FileOps(null, getHelper()).getDocumentInfo(path, doc));
                    } else {
                        DocumentFile tree = DocumentFile.fromTreeUri(getContext().getApplicationContext(), uri);
                        if (tree.exists() || tree.isDirectory()) {
                            deliver(state, callback, StorageError.ok(), new FileOps(null, getHelper()).getDocumentInfo(path, tree));
                        } else {
                            deliver(state, callback, StorageError.notFound(), null);
                        }
                    }
                } else if (path.isStorageSdk()) {
                    FolderInfo folder_info = null;
                    try {
                        // getFolder's reply carries the service error and an item array. Only the
                        // first item is delivered, and an empty or null array gives a null item
                        // together with the service's error.
                        folder_info = service.getStorageInfo().getFolder(path.getPath());
                    } catch (RemoteException e) {
                    }
                    if (folder_info != null) {
                        FileInfo[] items = folder_info.getInfos();
                        deliver(state, callback, folder_info.getError(),
                                items != null && items.length > 0 ? items[0] : null);
                    } else {
                        deliver(state, callback, StorageError.cantConnectToService(), null);
                    }
                } else {
                    deliver(state, callback, StorageError.notImplemented(), null);
                }
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                deliver(state, callback, StorageError.cantConnectToService(), null);
            }

            // Unlike notifyResult, results here are posted through state.execute, so the callback
            // runs wherever CallbackState dispatches it; a null callback is not tolerated.
            private void deliver(ServiceManager.CallbackState state, final ItemCallback callback,
                                final StorageError error, final FileInfo item) {
                state.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(error, item);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The fallback calls the callback directly, without state.
                callback.onResult(StorageError.cantConnectToService(), null);
            }
        });
    }

    public static void getChildren(final StoragePath path, final ItemsCallback callback) {
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                if (path.isJavaIo()) {
                    // A null array from listFiles is reported as notFound; any array, even an
                    // empty one, is ok.
                    FileInfo[] result = new FileOps(null, getHelper()).listFiles(path);
                    deliver(state, callback, result == null ? StorageError.notFound() : StorageError.ok(), result);
                } else if (path.isSafClient()) {
                    // SAF listing needs the bound context to query the provider, and it uses the
                    // same null-to-notFound mapping.
                    FileInfo[] result = new FileOps(null, getHelper()).listDocuments(path, getContext());
                    deliver(state, callback, result == null ? StorageError.notFound() : StorageError.ok(), result);
                } else if (path.isStorageSdk()) {
                    FolderInfo folder_info = null;
                    try {
                        folder_info = service.getStorageInfo().listDirectory(path.getPath());
                    } catch (RemoteException e) {
                    }
                    if (folder_info != null) {
                        // The service's listing carries its own error, which is passed through
                        // unchanged with its items.
                        deliver(state, callback, folder_info.getError(), folder_info.getInfos());
                    } else {
                        deliver(state, callback, StorageError.cantConnectToService(), null);
                    }
                } else {
                    deliver(state, callback, StorageError.notImplemented(), null);
                }
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                deliver(state, callback, StorageError.cantConnectToService(), null);
            }

            void deliver(ServiceManager.CallbackState state, final ItemsCallback callback,
                                 final StorageError error, final FileInfo[] items) {
                state.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(error, items);
                    }
                });
            }
        }, new Runnable() {
            @Override
        public void run() {
            callback.onResult(StorageError.cantConnectToService(), null);
            }
        });
    }

    public static void moveFile(
        StoragePath source_file, StoragePath target_folder, boolean recursive, ProgressCallback callback
    ) {
        // Single-source form; the path is wrapped in a one-element array.
        moveFiles(new StoragePath[] { source_file }, target_folder, recursive, callback);
    }

    public static void moveFiles(
        final StoragePath[] source_files, final StoragePath target_folder,
        final boolean recursive, final ProgressCallback callback
    ) {
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 1;
            }

            @Override
        public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) throws RemoteException {
            // All path kinds go to StorageFileOps.move, just as copyFiles goes to
            // StorageFileOps.copy.
            StorageFileOps.move(
                    service.getStorageInfo(), source_files, target_folder, recursive, callback);
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
            callback.onResult(Arrays.asList(new Pair<StoragePath, StorageError>(null, StorageError.cantConnectToService())));
            }
        }, null);
    }

    public static void readFile(
            final StoragePath path, final long offset, final byte[] buffer,
            final int offset_in_buffer, final int size, final CountCallback callback) {
        // The range is checked before anything is enqueued, and a failure is reported
        // synchronously on the caller's thread. Example: a 10-byte buffer with offset_in_buffer 4
        // and size 8 needs bytes 4 to 11, and 12 > 10 gives invalidArgument with -1. An empty
        // buffer is rejected even for size 0.
        if (0 == buffer.length || offset_in_buffer + size > buffer.length) {
            callback.onResult(StorageError.invalidArgument(), -1);
            return;
        }
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                if (path.isJavaIo()) {
                    RandomAccessFile input = null;
                    try {
                        // The file is opened anew for each call and closed in finally, so no
                        // handle outlives the request.
                        input = new RandomAccessFile(path.getPath(), "r");
                        input.seek(offset);
                        // read may return fewer than size bytes, and that count is passed on as
                        // is. At or past the end it returns -1, which is delivered as ok with 0:
                        // with a 100-byte file, offset 100 gives a count of 0.
                        int read_count = input.read(buffer, offset_in_buffer, size);
                        deliver(state, callback, StorageError.ok(), -1 != read_count ? read_count : 0);
                    } catch (FileNotFoundException e) {
                        deliver(state, callback, StorageError.notFound(), -1);
                    } catch (IOException e) {
                        deliver(state, callback, StorageError.readError(), -1);
                    } finally {
                        if (input != null)
                            try {
                                input.close();
                            } catch (IOException e) {
                            }
                    }
                } else if (path.isSafClient()) {
                    InputStream stream = null;
                    try {
                        // A content stream cannot seek, so the offset is reached by skipping.
                        stream = getContext().getContentResolver().openInputStream(Uri.parse(path.getPath()));
                        long skipped = 0;
                        // skip may move less than asked or return 0, and on 0 a single byte is
                        // read to advance or to detect the end. Example: offset 100 with a skip of
                        // 60 and then 0 reads one byte (61), then skips 39 to reach 100. If the
                        // stream ends first, the loop stops and the later read returns -1,
                        // delivered as count 0.
                        while (skipped < offset) {
                            long step = stream.skip(offset - skipped);
                            if (step <= 0) {
                                if (stream.read() == -1)
                                    break;
                                step = 1;
                            }
                            skipped += step;
                        }
                        // A single read; as in the java.io branch, it may return fewer than size
                        // bytes.
                        int read_count = stream.read(buffer, offset_in_buffer, size);
                        deliver(state, callback, StorageError.ok(), -1 != read_count ? read_count : 0);
                    } catch (FileNotFoundException e) {
                        deliver(state, callback, StorageError.notFound(), -1);
                    } catch (IOException e) {
                        deliver(state, callback, StorageError.readError(), -1);
                    } finally {
                        if (stream != null)
                            StorageFileOps.closeQuietly(stream);
                    }
                } else if (path.isStorageSdk()) {
                    DataResult file_data = null;
                    try {
                        file_data = service.getStorageInfo().readFile(
                                path.getPath(), offset, buffer, offset_in_buffer, size);
                    } catch (RemoteException e) {
                    }
                    // The service reports its own error and count. A null reply means the remote
                    // call failed and becomes cantConnectToService with -1.
                    if (file_data != null)
                        deliver(state, callback, file_data.getError(), file_data.getCount());
                    else
                        deliver(state, callback, StorageError.cantConnectToService(), -1);
                } else {
                    deliver(state, callback, StorageError.notImplemented(), -1);
                }
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                deliver(state, callback, StorageError.cantConnectToService(), -1);
            }

            // Posts the count through state, like the deliver helpers of the other item calls.
            void deliver(ServiceManager.CallbackState state, final CountCallback callback,
                                final StorageError error, final int count) {
                state.execute(new Runnable() {
                    @Override
            public void run() {
                callback.onResult(error, count);
            }
        });
    }
        }, new Runnable() {
            @Override
        public void run() {
            // This fallback reports a count of 0 directly, without state.
            callback.onResult(StorageError.cantConnectToService(), 0);
        }
    });
    }

    public static void writeFile(
            final StoragePath path, final long offset, final byte[] buffer,
            final int offset_in_buffer, final int size, final CountCallback callback) {
        // Same synchronous range check as readFile: an empty buffer or a range past its end gives
        // invalidArgument with -1 before enqueueing.
        if (0 == buffer.length || offset_in_buffer + size > buffer.length) {
            callback.onResult(StorageError.invalidArgument(), -1);
            return;
        }
        ServiceManager.instance.enqueue(new ServiceManager.RemoteCall() {
            @Override
            public int getQueueType() {
                return 0;
            }

            @Override
            public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                if (path.isJavaIo()) {
                    RandomAccessFile output = null;
                    try {
                        // rw mode creates the file when it is missing, so notFound here means the
                        // path could not be opened at all, for instance because the parent folder
                        // is missing.
                        output = new RandomAccessFile(path.getPath(), "rw");
                        // Seeking past the end is allowed, and the write then extends the file to
                        // offset + size.
                        output.seek(offset);
                        output.write(buffer, offset_in_buffer, size);
                        // write either stores all size bytes or throws, so size is reported as the
                        // count.
                        deliver(state, callback, StorageError.ok(), size);
                    } catch (FileNotFoundException e) {
                        deliver(state, callback, StorageError.notFound(), -1);
                    } catch (IOException e) {
                        deliver(state, callback, StorageError.writeError(), -1);
                    } finally {
                        if (output != null)
                            try {
                                output.close();
                            } catch (IOException e) {
                            }
                    }
                } else if (path.isSafClient()) {
                    OutputStream stream = null;
                    try {
                        // The stream is opened in "rw" mode and placed at offset, and the whole
                        // requested range is written in one call.
                        if (offset != 0) {
                            // The descriptor is wrapped in an AutoCloseOutputStream so that its
                            // channel can be positioned at offset; closing the stream in finally
                            // also closes the descriptor.
                            FileOutputStream file_stream = new ParcelFileDescriptor.AutoCloseOutputStream(
                                    getContext().getContentResolver().openFileDescriptor(Uri.parse(path.getPath()), "rw"));
                            stream = file_stream;
                            file_stream.getChannel().position(offset);
                        } else
                            stream = getContext().getContentResolver().openOutputStream(Uri.parse(path.getPath()), "rw");
                        stream.write(buffer, offset_in_buffer, size);
                        deliver(state, callback, StorageError.ok(), size);
                    } catch (FileNotFoundException e) {
                        deliver(state, callback, StorageError.notFound(), -1);
                    } catch (IOException e) {
                        deliver(state, callback, StorageError.writeError(), -1);
                    } finally {
                        if (stream != null)
                            StorageFileOps.closeQuietly(stream);
                    }
                } else if (path.isStorageSdk()) {
                    DataResult file_data = null;
                    try {
                        // Storage-SDK writes go through the service's appendData with the offset
                        // passed along; its reply supplies the error and count that are reported.
                        file_data = service.getStorageInfo().appendData(
                                path.getPath(), offset, buffer, offset_in_buffer, size);
                    } catch (RemoteException e) {
                    }
                    if (file_data != null)
                        deliver(state, callback, file_data.getError(), file_data.getCount());
                    else
                        deliver(state, callback, StorageError.cantConnectToService(), -1);
                } else {
                    deliver(state, callback, StorageError.notImplemented(), -1);
                }
            }

            @Override
            public void onConnectionFailed(ServiceManager.CallbackState state) {
                deliver(state, callback, StorageError.cantConnectToService(), -1);
            }

            void deliver(ServiceManager.CallbackState state, final CountCallback callback,
                                 final StorageError error, final int count) {
                state.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(error, count);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // This fallback reports a count of 0 directly, without state.
                callback.onResult(StorageError.cantConnectToService(), 0);
            }
        });
    }

    /**
     * Tolerates a null callback. A null error is reported as cantConnectToService, which covers remote
     * calls whose RemoteException was swallowed. The callback runs directly on the calling thread,
     * not through state.
     */
    private static void notifyResult(
        ServiceManager.CallbackState state, final ResultCallback callback, StorageError error
    ) {
        if (callback != null)
            callback.onResult(error != null ? error : StorageError.cantConnectToService());
    }

    public static void getFileSystemStats(final StoragePath path, final FileSystemCallback callback) {
        ServiceManager.instance.enqueue(
            new ServiceManager.RemoteCall() {
                @Override
                public int getQueueType() {
                    return 0;
                }

                @Override
                public void onConnected(IStorageSdkService service, ServiceManager.CallbackState state) {
                    if (path.isJavaIo()) {
                        File file = null;
                        // FileOps locates the mount point that holds the path, and null is
                        // reported as notFound.
                        file = FileOps.findMountPoint(path.getPath());
                        if (file != null) {
                            // Used space is derived as total minus free: 64,000,000,000 total with
                            // 20,000,000,000 free gives 44,000,000,000 used. The volume is always
                            // reported as mounted and is named after the mount point's last path
                            // component.
                            long totalSpace = file.getTotalSpace();
                            long freeSpace = file.getFreeSpace();
                            deliver(state, callback, StorageError.ok(),
                                    new StorageVolume(file.getName(), totalSpace, totalSpace - freeSpace,
                                            freeSpace, -1,
                                            StorageVolume.FsState.toValue(StorageVolume.FsState.FS_STATE_MOUNTED)));
                        } else {
                            deliver(state, callback, StorageError.notFound(), null);
                        }
                    } else if (path.isSafClient()) {
                        String name = FileOps.getVolumeName(path.getPath(), getContext());
                        // An empty volume name from FileOps is reported as notFound.
                        if(!name.isEmpty()) {
                            // The URI is no file system path: the stats come from the volume's
                            // folder, "primary" being the shared storage and any other volume /storage/<id>.
                            StatFs file_system = new StatFs("primary".equals(name)
                                    ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + name);
                            long totalSpace = file_system.getTotalBytes();
                            // Free space here is the number of bytes available to applications,
                            // and used is total minus that figure.
                            long freeSpace = file_system.getAvailableBytes();
                            deliver(state, callback, StorageError.ok(),
                                    new StorageVolume(name, totalSpace, totalSpace - freeSpace,
                                            freeSpace, -1,
                                            StorageVolume.FsState.toValue(StorageVolume.FsState.FS_STATE_MOUNTED)));
                        } else {
                            deliver(state, callback, StorageError.notFound(), null);
                        }
                    } else if (path.isStorageSdk()) {
                        VolumeResult volume_result = null;
                        try {
                            // The reply carries the error in getVolume() and the volumes in
                            // getPartitions(); only the first partition is delivered, or null when
                            // there is none.
                            volume_result = service.getStorageInfo().getFileInfo(path.getPath());
                        } catch (RemoteException e) {
                        }
                        if (volume_result != null) {
                            StorageVolume[] volumes = volume_result.getPartitions();
                            deliver(state, callback, volume_result.getVolume(),
                                    volumes != null && volumes.length != 0 ? volumes[0] : null);
                        } else {
                            deliver(state, callback, StorageError.cantConnectToService(), null);
                        }
                    } else {
                        deliver(state, callback, StorageError.notImplemented(), null);
                    }
                }

                @Override
                public void onConnectionFailed(ServiceManager.CallbackState state) {
                    deliver(state, callback, StorageError.cantConnectToService(), null);
                }

                void deliver(ServiceManager.CallbackState state,
                                     final FileSystemCallback callback, final StorageError error, final StorageVolume volume) {
                    state.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(error, volume);
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // The fallback calls the callback directly, without state, with a null volume.
                    callback.onResult(StorageError.cantConnectToService(), null);
                }
            }
        );
    }
}
