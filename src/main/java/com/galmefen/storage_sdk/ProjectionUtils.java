/*
 * Supplies the column lists a documents provider reports for roots and documents. Each resolve
 * method returns the caller's projection unchanged when one is given and the matching default
 * array otherwise, so a null projection still yields a full column set.
 */
package com.galmefen.storage_sdk;

import android.provider.DocumentsContract;

/**
 * Default column sets of the documents provider, used when a query names none.
 */
final class ProjectionUtils {

    static final String[] ROOT_PROJECTION = {
        DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_SUMMARY, DocumentsContract.Root.COLUMN_FLAGS,
        DocumentsContract.Root.COLUMN_TITLE, DocumentsContract.Root.COLUMN_DOCUMENT_ID, DocumentsContract.Root.COLUMN_ICON,
        DocumentsContract.Root.COLUMN_AVAILABLE_BYTES
    };

    static final String[] DOCUMENT_PROJECTION = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_LAST_MODIFIED
    };

    private ProjectionUtils() {
    }

    /**
     * The default arrays are shared static instances and are returned directly, not as copies.
     */
    static String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : ROOT_PROJECTION;
    }

    static String[] resolveDocumentProjection(String[] projection) {
        return projection != null ? projection : DOCUMENT_PROJECTION;
    }
}
