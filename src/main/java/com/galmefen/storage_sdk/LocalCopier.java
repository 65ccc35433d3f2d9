/*
 * TreeCopier subclass for copies whose source and target are both java.io paths. The walk calls
 * shouldContinue between steps, onCreateDirectory and onDirectoryDone for each folder, and
 * onCopyFile for each file. Every failure is appended to the shared errors list instead of being
 * thrown, so one failed entry does not end the walk.
 */
package com.galmefen.storage_sdk;

import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies java.io entries to a java.io target, with the same rules as the transfer to and from the
 * drive: existing targets are replaced only with rename (overwrite), progress goes to the
 * callback and its false answer stops the copy, and failures are collected as (path, error).
 */
class LocalCopier extends TreeCopier {
    private final StorageOperations.ProgressCallback callback;
    private final boolean rename;
    private final List<Pair<StoragePath, StorageError>> errors;

    LocalCopier(StorageOperations.ProgressCallback callback, boolean rename, List<Pair<StoragePath, StorageError>> errors) {
        this.callback = callback;
        this.rename = rename;
        this.errors = errors;
    }

    @Override
    protected boolean shouldContinue(int level, int indexAtLevel) {
        // A null callback never cancels. A false answer adds a cancel entry with a null path and
        // returns false.
        if (callback == null || callback.onProgress((long) level, (long) indexAtLevel)) {
            return true;
        }
        errors.add(new Pair<StoragePath, StorageError>(null, StorageError.cancel()));
        return false;
    }

    @Override
    protected boolean onCreateDirectory(StorageItem item, StoragePath destination) {
        return StorageFileOps.createLocalDirectory(destination, rename, errors, callback);
    }

    @Override
    protected void onDirectoryDone(StoragePath destination, StorageItem item) {
        // Only entries with FileInfo have attributes to copy; any other item leaves the folder as
        // it was created.
        if (item instanceof StorageEntry && ((StorageEntry) item).hasInfo()) {
            StorageFileOps.applyFileAttributes(new File(destination.getPath()), ((StorageEntry) item).getInfo());
        }
    }

    @Override
    protected void onCopyFile(StorageItem item, StoragePath destination) {
        if (!(item instanceof StorageEntry)) {
            return;
        }
        final StorageEntry entry = (StorageEntry) item;
        // An entry without info is reported as notFound before the target is touched.
        if (!entry.hasInfo()) {
            errors.add(new Pair<>(entry.getLocation(), StorageError.notFound()));
            return;
        }
        final File target = new File(destination.getPath());
        // When prepareLocalTarget refuses the target, for example an existing file while rename is
        // false, this entry is not copied.
        if (!StorageFileOps.prepareLocalTarget(target, destination, rename, errors, callback)) {
            return;
        }
        final long total = entry.getSize();
        long done = 0;
        final byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(entry.getPath()); OutputStream out = new FileOutputStream(target)) {
            int count;
            // Progress is cumulative. A 150 KiB file read in full 64 KiB chunks reports 65536,
            // 131072 and then 153600, each against a total of 153600.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                done += count;
                if (callback != null && !callback.onProgress(done, total)) {
                    errors.add(new Pair<>(destination, StorageError.cancel()));
                    break;
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including a source that cannot be opened, is recorded against the
            // destination as writeError, and the attributes are not applied.
            errors.add(new Pair<>(destination, StorageError.writeError()));
            return;
        }
        StorageFileOps.applyFileAttributes(target, entry.getInfo());
    }
}
