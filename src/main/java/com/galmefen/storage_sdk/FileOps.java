/*
 * Turns java.io files and SAF DocumentFile entries into FileInfo values, and lists folders of
 * either kind. java.io paths go through StorageFileOps in both directions, while DocumentFile
 * entries are built here by toInfo. The static helpers find the mount point of a file path and the
 * volume id of a SAF URI.
 */
package com.galmefen.storage_sdk;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Entry information of java.io files and SAF documents for StorageOperations, in the FileInfo
 * shape the storage service uses.
 */
final class FileOps {

    FileOps(Object owner, PipelineExecutor executor) {
    }

    void applyFileInfo(StoragePath path, FileInfo info) {
        StorageFileOps.applyFileAttributes(new File(path.getPath()), info);
    }

    FileInfo getFileInfo(StoragePath path) {
        return StorageFileOps.toItemInfo(new File(path.getPath()));
    }

    FileInfo getDocumentInfo(StoragePath path, DocumentFile document) {
        return toInfo(document);
    }

    /** Null when the path is no readable folder. */
    FileInfo[] listFiles(StoragePath path) {
        // listFiles gives null for a missing path, a non-folder or an I/O error, and that null is
        // passed on instead of an empty array.
        final File[] files = new File(path.getPath()).listFiles();
        if (files == null) {
            return null;
        }
        final FileInfo[] result = new FileInfo[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = StorageFileOps.toItemInfo(files[i]);
        }
        return result;
    }

    /** Null when the tree URI is no readable folder. */
    FileInfo[] listDocuments(StoragePath path, Context context) {
        // fromTreeUri can give null, and a tree that is not a folder has no children, so both
        // cases give null, as listFiles does.
        final DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(path.getPath()));
        if (tree == null || !tree.isDirectory()) {
            return null;
        }
        final DocumentFile[] documents = tree.listFiles();
        final FileInfo[] result = new FileInfo[documents.length];
        for (int i = 0; i < documents.length; i++) {
            result[i] = toInfo(documents[i]);
        }
        return result;
    }

    private static FileInfo toInfo(DocumentFile document) {
        // Only name, modification time and size are filled in. A DocumentFile whose isDirectory is
        // false is reported as a regular file.
        return FileInfo.Builder.forType(document.isDirectory() ? FileInfo.FileType.FT_DIRECTORY : FileInfo.FileType.FT_REGULAR_FILE)
                .setString(FileInfo.StringField.FILE_NAME, document.getName())
                .setLong(FileInfo.LongField.TIME_MODIFICATION, document.lastModified())
                .setLong(FileInfo.LongField.SIZE_FILE, document.length())
                .build();
    }

    /** The nearest folder at or above path that reports a size: the mount point. Null if none. */
    static File findMountPoint(String path) {
        File mountPoint = new File(path);
        // getTotalSpace is 0 for a path that names no partition, such as one that does not exist
        // yet, so the loop climbs until a folder reports space. Past the filesystem root
        // getParentFile gives null, and the method returns that null.
        while (mountPoint != null && mountPoint.getTotalSpace() == 0) {
            mountPoint = mountPoint.getParentFile();
        }
        return mountPoint;
    }

    /** The storage volume id of a SAF URI ("primary" for primary:dir/file), or "" if none. */
    static String getVolumeName(String uri, Context context) {
        try {
            final Uri parsed = Uri.parse(uri);
            final String id = DocumentsContract.isTreeUri(parsed) ? DocumentsContract.getTreeDocumentId(parsed)
                    : DocumentsContract.getDocumentId(parsed);
            final int colon = id.indexOf(':');
            return colon < 0 ? id : id.substring(0, colon);
        } catch (IllegalArgumentException e) {
            // getDocumentId throws IllegalArgumentException for a URI that is no document URI.
            return "";
        }
    }
}
