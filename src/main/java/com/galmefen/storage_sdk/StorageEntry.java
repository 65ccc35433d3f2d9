/*
 * Wraps a storage location and its file metadata as a browsable StorageItem, backed either by
 * java.io files or by a remote storage SDK file manager. fromLocation and fromLocations look up
 * metadata once and store it, and getChildren lists a directory's contents into new entries. Each
 * child gets the parent's remote manager. Failures never throw out of these methods: they produce
 * entries without info, or empty child arrays.
 */
package com.galmefen.storage_sdk;

import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class StorageEntry implements StorageItem {
    private final FileInfo           info;
    private final StorageSDKFileManager remote;
    private final StoragePath location;

    private StorageEntry(final StoragePath location, final FileInfo info, final StorageSDKFileManager remote) {
        this.location = location;
        this.info = info;
        this.remote = remote;
    }

    /**
     * Static accessors let the anonymous BackgroundTask in getChildren reach the enclosing entry's
     * fields.
     */
    static StorageSDKFileManager getRemote(final StorageEntry item) {
        return item.remote;
    }

    static StoragePath getLocationOf(final StorageEntry item) {
        return item.location;
    }

    /**
     * Never returns null. Any failure yields an entry with no info and no remote, so callers test
     * hasInfo() or isDirectory() rather than catching exceptions.
     */
    static StorageEntry fromLocation(final StoragePath location, final StorageSDKFileManager fileManager) {
        StorageEntry result = null;
        // File-system access runs inside a BackgroundTask, and its result is returned by
        // execute().
        if (location.isJavaIo()) {
            result = new ServiceManager.BackgroundTask<StorageEntry>() {
                @Override
                protected StorageEntry call() {
                    StorageEntry result = null;
                    final File item = new File(location.getPath());
                    if (item.exists()) {
                        result = new StorageEntry(location, StorageFileOps.toItemInfo(item), null);
                    }
                    return result;
                }
            }.execute();
            // Covers both a missing file and a task that returned null.
            if (result == null) {
                result = new StorageEntry(location, null, null);
            }
        } else if (location.isStorageSdk() && fileManager != null) {
            try {
                final FolderInfo folderInfo = fileManager.getFolder(location.getPath());
                if ((folderInfo.getInfos() != null) && (folderInfo.getError().isOk())) {
                    final FileInfo fileInfo = folderInfo.getInfos()[0];
                    result = new StorageEntry(location, fileInfo, fileManager);
                } else {
                    result = new StorageEntry(location, null, null);
                }
            } catch (RemoteException e) {
                result = new StorageEntry(location, null, null);
            }
        } else {
            // Used for any other kind of location, and for SDK paths when no file manager was
            // supplied.
            result = new StorageEntry(location, null, null);
        }
        return result;
    }

    /**
     * One entry per location, in input order; an empty input gives an empty array.
     */
    static StorageEntry[] fromLocations(final StoragePath[] locations, final StorageSDKFileManager fileManager) {
        final List<StorageEntry> result = new ArrayList<StorageEntry>(locations.length);
        for (final StoragePath location : locations) {
            result.add(fromLocation(location, fileManager));
        }
        return result.toArray(new StorageEntry[0]);
    }

    /**
     * An entry without info is never a directory, so getChildren returns nothing for it.
     */
    @Override
    public boolean isDirectory() {
        return ((this.info != null) && (this.info.isDirectory()));
    }

    FileInfo getInfo() {
        return this.info;
    }

    @Override
    public String getName() {
        return this.location.getName();
    }

    String getPath() {
        return this.location.getPath();
    }

    StoragePath getLocation() {
        return this.location;
    }

    boolean hasInfo() {
        return (this.info != null);
    }

    @Override
    public StorageEntry[] getChildren() {
        // Starts as an empty array, so a non-directory, a failed listing or a RemoteException all
        // return empty rather than null.
        StorageEntry[] result = new StorageEntry[0];
        if (this.isDirectory()) {
            if (this.location.isJavaIo()) {
                result = new ServiceManager.BackgroundTask<StorageEntry[]>() {
                    @Override
                    protected StorageEntry[] call() {
                        StorageEntry[] result = null;
                        // listFiles returns null when the directory can't be read; that null is
                        // turned into an empty array below.
                        final File[] files = new File(getLocationOf(StorageEntry.this).getPath()).listFiles();
                        if (files != null) {
                            final List<StorageEntry> list = new ArrayList<StorageEntry>(files.length);
                            for (final File file : files) {
                                // Skips files that no longer exist by the time their info would be
                                // read.
                                if (file.exists()) {
                                    list.add(
                                        new StorageEntry(
                                            StoragePath.ofJavaIo(file.getAbsolutePath()),
                                            StorageFileOps.toItemInfo(file),
                                            getRemote(StorageEntry.this)
                                        )
                                    );
                                }
                            }
                            result = list.toArray(new StorageEntry[0]);
                        }
                        return result;
                    }
                }.execute();
                if (result == null) {
                    result = new StorageEntry[0];
                }
            } else if (this.location.isStorageSdk() && this.remote != null) {
                try {
                    // Asks the remote manager for the directory's contents; a null info array or a
                    // non-ok error leaves the result empty.
                    final FolderInfo folderInfo = this.remote.listDirectory(this.location.getPath());
                    final FileInfo[] dirs = folderInfo.getInfos();
                    if ((dirs != null) && folderInfo.getError().isOk()) {
                        final int count = dirs.length;
                        result = new StorageEntry[count];
                        // Child paths are the parent path plus "/" plus the child's name, e.g.
                        // "/usb/docs" and "pics" give "/usb/docs/pics".
                        final String parentPath = this.location.getPath() + "/";
                        for (int i = 0; i < count; i++) {
                            final FileInfo info = dirs[i];
                            result[i] = new StorageEntry(StoragePath.ofStorageSdk(parentPath + info.getName()), info, this.remote);
                        }
                    }
                } catch (RemoteException e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns -1 when there is no info, so callers can tell "unknown" apart from an empty file of
     * size 0.
     */
    long getSize() {
        return (this.info == null) ? -1L : this.info.getLong(FileInfo.LongField.SIZE_FILE);
    }
}
