/*
 * Abstract description of one documents-provider root. Subclasses say how roots are queried, how
 * document ids map to relative and storage paths, and how document rows are filled, while the base
 * supplies the root flags and the folder MIME type.
 */
package com.galmefen.storage_sdk;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

/**
 * How the documents provider shows its root: the root row, the root document's row, and the
 * mapping of document ids (PathValue) to storage paths.
 */
abstract class DocumentsHelper {

    abstract boolean supportsChildren();

    abstract Cursor queryRoots(String[] projection, ContentResolver contentResolver, String authority);

    /** The volume label part of the document's path ("" for the root). */
    abstract String getRelativePath(PathValue pathValue);

    /** The storage path of the document ("/" for the root). */
    abstract String getFilePath(PathValue pathValue);

    abstract void addDocumentRow(MatrixCursor matrixCursor, PathValue pathValue) throws FileNotFoundException;

    abstract boolean isRoot(PathValue pathValue);

    /**
     * FLAG_LOCAL_ONLY marks the root's documents as being on the device, and
     * FLAG_SUPPORTS_IS_CHILD lets the framework ask whether one document lies under another.
     */
    int getRootFlags() {
        return DocumentsContract.Root.FLAG_LOCAL_ONLY | DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD;
    }

    /** The root is a folder. */
    String getMimeType() {
        return DocumentsContract.Document.MIME_TYPE_DIR;
    }
}
