package com.galmefen.storage_sdk;

import android.util.Pair;

import java.util.List;

public final class FileOperations2 {


    public interface ProgressCallback {
        boolean onProgress(long progress, long total);
    }

    /**
     * An empty result is reported as a cancel error, not as ok.
     */
    public static StorageError emptyResult() {
        return StorageError.cancel();
    }

    /** Copy file or whole directory to new location.
     * @params source Path to source file/directory.
     * @params target Path to target file/directory.
     * @params overwrite true to rewrite file if it exists
     * @params callback Progress callback
     * */
    public static StorageError copy(final StoragePath source,
                                    final StoragePath target,
                                    final boolean overwrite,
                                    final ProgressCallback callback)
    {
        // Each AsyncCall ends when its callback calls complete(), and run() returns that value.
        return new AsyncCall<StorageError>() {
            public void execute() {
                StorageOperations.copyFile(source, target, overwrite, new StorageOperations.ProgressCallback() {
                    public void onResult(List<Pair<StoragePath, StorageError>> result) {
                        // Only the first per-path error is returned. An empty result list means
                        // success.
                        if(result.size() != 0) {
                            complete(result.get(0).second);
                        }
                        else {
                            complete(StorageError.ok());
                        }
                    }

                    public boolean onProgress(long op, long total) {
                        // The callback must be non-null. Its return value is forwarded as the
                        // continue flag.
                        return callback.onProgress(op, total);
                    }
                });
            }
        }.run();
    }

    /** Create new file with given size and modification time
     *  @param path Path of the new file to create.
     *  @param size Size of the new file.
     *  @param time Modification time of the new file.
     *  @param remove Remove file before create
     * */
    public static StorageError create(StoragePath path, final long size, final long time, boolean remove) {
        StorageError result = StorageError.ok();
        if(path != null) {
            // An existing path fails with exist() unless remove is set. Even then, only a regular
            // file is deleted; a directory yields isDirectory().
            if (exists(path)) {
                if (remove) {
                    if (isRegularFile(path)) {
                        result = delete(path);
                    } else {
                        result = StorageError.isDirectory();
                    }
                } else {
                    result = StorageError.exist();
                }
            }

            if (result.isOk()) {
                // The new file is a regular file created with the given size and modification time,
                // and it is not hidden.
                final FileInfo info = FileInfo.Builder.forType(FileInfo.FileType.FT_REGULAR_FILE)
                        .setLong(FileInfo.LongField.SIZE_FILE, size)
                        .setLong(FileInfo.LongField.TIME_MODIFICATION, time)
                        .setAttribute(FileInfo.AttributeFlag.HIDDEN, false)
                        .build();

                StorageError error = new AsyncCall<StorageError>() {
                    public void execute() {
                        StorageOperations.createFile(path, info, new ResultCallbackAdapter(this));
                    }
                }.run();
                // A null completion counts as success.
                result = (error == null) ? StorageError.ok() : error;
            }
        } else {
            // A null path gives writeError().
            result = StorageError.writeError();
        }

        return result;
    }

    /** Delete file.
     *  @param target Path to delete
     * */
    public static StorageError delete(final StoragePath target) {
        StorageError result = new AsyncCall<StorageError>() {
            public void execute() {
                // Only the first reported error is returned. Progress is never cancelled here.
                StorageOperations.deleteFile(target, new StorageOperations.ProgressCallback() {
                    public void onResult(List<Pair<StoragePath, StorageError>> result) {
                        if(result.size() != 0) {
                            complete(result.get(0).second);
                        }
                        else {
                            complete(null);
                        }
                    }

                    public boolean onProgress(long op, long total) {
                        return true;
                    }
                });
            }
        }.run();

        // A null result from an empty list is mapped to ok.
        return result == null ? StorageError.ok() : result;
    }

    public static StorageError deleteWithProgress(final StoragePath target, final ProgressCallback callback) {
        return new AsyncCall<StorageError>() {
            public void execute() {
                StorageOperations.deleteFile(target, new StorageOperations.ProgressCallback() {
                    public void onResult(List<Pair<StoragePath, StorageError>> result) {
                        if(result.size() != 0) {
                            complete(result.get(0).second);
                        }
                        else {
                            complete(StorageError.ok());
                        }
                    }

                    public boolean onProgress(long op, long total) {
                        return callback.onProgress(op, total);
                    }
                });
            }
        }.run();
    }

    /** Check if given path exists
     *  @param file Path to check
     * */
    public static boolean exists(final StoragePath file) {
        final StorageError error = new AsyncCall<StorageError>() {
            public void execute() {
                // Existence is checked with access mode 0. A null or non-ok result counts as
                // absent.
                StorageOperations.checkAccess(file, 0, new ResultCallback() {
                    public void onResult(StorageError error) { complete(error); }
                });
            }
        }.run();
        return (error != null) && error.isOk();
    }

    /** Check for files availability
     * @param file Path to check
     * */
    public static Pair<Boolean,Long> getAvailability(final StoragePath file) {
        // A null path counts as available with size 0.
        if (file == null) {
            return new Pair<Boolean, Long>(true, 0L);
        }
        return new AsyncCall<Pair<Boolean, Long>>() {
            public void execute() {
                StorageOperations.getFileSize(file, 1000L, new StorageOperations.SizeCallback() {
                    @Override
                    public void onResult(StorageError error, long size) {
                        complete(new Pair<Boolean, Long>(error.isOk(), size));
                    }
                });
            }
        }.run();
    }


    private static Pair<StorageError, FileInfo> getInfoPair(final StoragePath file) {
        return new AsyncCall<Pair<StorageError, FileInfo>>() {
            public void execute() {
                StorageOperations.getFileInfo(file, new StorageOperations.ItemCallback() {
                    public void onResult(final StorageError error, final FileInfo info) {
                        complete(new Pair<StorageError, FileInfo>(error, info));
                    }
                });
            }
        }.run();
    }

    /** Get file size
     *  @param file Path to check
     */
    public static long getSize(final StoragePath file) {
        final Pair<StorageError, FileInfo> error = getInfoPair(file);
        // Returns 0 on any error, so a failure cannot be told apart from an empty file.
        return (null != error.first && error.first.isOk()) ? error.second.getLong(FileInfo.LongField.SIZE_FILE) : 0L;
    }

    /** Get total space
     *  @param file Path to check
     * */
    public static long getTotalSpace(final StoragePath file) {
        final Pair<StorageError, StorageVolume> error = getSpaceInfo(file);
        // Returns 0 when the stats query fails.
        return (null != error.first && error.first.isOk()) ? error.second.getTotalSize() : 0L;
    }

    /** Get free space
     *   @param target Path to check
     */
    public static long getFreeSpace( final StoragePath target) {
        final Pair<StorageError, StorageVolume> error = getSpaceInfo(target);
        return (null != error.first && error.first.isOk()) ? error.second.getFreeSpace() : 0L;
    }

    private static Pair<StorageError, StorageVolume> getSpaceInfo(final StoragePath target) {
        return new AsyncCall<Pair<StorageError, StorageVolume>>() {
            public void execute() {
                StorageOperations.getFileSystemStats(target, new StorageOperations.FileSystemCallback() {
                    public void onResult(final StorageError error, final StorageVolume info) {
                        complete(new Pair<StorageError, StorageVolume>(error, info));
                    }
                });
            }
        }.run();
    }

    /** Check if given file path is accessible
     *   @param file Path to check
     */
    public static boolean isAccessible(final StoragePath file) {
        final Pair<StorageError, FileInfo> error = getInfoPair(file);
        // True only for directory-like entries. A regular file gives false even when it can be
        // queried.
        return (null != error.first && error.first.isOk()) ? error.second.isDirectory() : false;
    }

    /** Check if given file path is regular file
     *   @param file Path to check
     */
    public static boolean isRegularFile(final StoragePath file) {
        final Pair<StorageError, FileInfo> error = getInfoPair(file);
        return (null != error.first && error.first.isOk() && error.second.getType() == FileInfo.FileType.FT_REGULAR_FILE);
    }

    /** Check if given file path is volume
     *   @param file Path to check
     */
    public static boolean isVolume(final StoragePath file) {
        final Pair<StorageError, FileInfo> error = getInfoPair(file);
        return (null != error.first && error.first.isOk() && error.second.getType() == FileInfo.FileType.FT_VOLUME);
    }

    /** Get list of files in target directory
     *    @param file Path to directory
     * */
    public static FileInfo[] listEntries(final StoragePath file) {
        Pair<StorageError, FileInfo[]> error = new AsyncCall<Pair<StorageError, FileInfo[]>>() {
            public void execute() {
                StorageOperations.getChildren(file, new StorageOperations.ItemsCallback() {
                    public void onResult(StorageError error, FileInfo[] result) {
                        complete(new Pair<StorageError, FileInfo[]>(error, result));
                    }
                });
            }
        }.run();
        FileInfo[] dummy = new FileInfo[0];
        // On error an empty array is returned rather than null.
        return (error.first != null && error.first.isOk()) ? error.second : dummy;
    }

    /**
     * Create a directory at the given path
     * */
    public static boolean isDirectory(final StoragePath target) {
        StorageError error = new AsyncCall<StorageError>() {
            public void execute() {
                StorageOperations.createFile(target, FileInfo.Builder.forType(FileInfo.FileType.FT_DIRECTORY).build(), new ResultCallback() {
                    public void onResult(StorageError error) { complete(error); }
                });
            }
        }.run();
        return error != null && error.isOk();
    }

    /** Move file or whole directory to new location
     *  @param source Source path to move
     *  @param target Target path
     *  @param overwrite true to rewrite file if it exists
     *  @param callback Progress Callback
     * */
    public static StorageError move(final StoragePath source,
                                    final StoragePath target,
                                    final boolean overwrite,
                                    final ProgressCallback callback) {

        // Same result rules as copy(): the first per-path error, or ok when the list is empty.
        return new AsyncCall<StorageError>() {
            public void execute() {
                StorageOperations.moveFile(source, target, overwrite, new StorageOperations.ProgressCallback() {
                    public void onResult(List<Pair<StoragePath, StorageError>> result) {

                        if(result.size() != 0) {
                            complete(result.get(0).second);
                        }
                        else {
                            complete(StorageError.ok());
                        }
                    }

                    public boolean onProgress(long op, long total) {
                        return callback.onProgress(op, total);
                    }
                });
            }
        }.run();
    }

    /**
     * Write given data to target path with offset
     * @params target Full path to target file.
     * @params in Byte array to write.
     * @params off Offset in target file to start writing.
     * @params len Length of data to write.
     * */
    public static StorageError write(final StoragePath target,
                                     final long off,
                                     final byte[] in,
                                     final int len) {
        StorageError result = null;
        // A null target gives writeError() and null data gives readError(), and both return before
        // any I/O.
        if(target != null) {
            if (in != null) {
                result = new StorageTasks.WriteTask(target, off, in, len).run();
            } else {
                result = StorageError.readError();
            }
        } else {
            result = StorageError.writeError();
        }

        // A null task result is mapped to ok.
        return result == null ? StorageError.ok() : result;
    }
}
