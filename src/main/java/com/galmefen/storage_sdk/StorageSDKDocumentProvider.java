package com.galmefen.storage_sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;

/**
 * Shows the attached drives to other apps through the storage access framework: one root (see
 * AndroidRootsHelper) whose document ids are the root's name followed by a storage path. Open
 * documents are served through ProxyFileCallback, and call("getMediaUrl") answers with the media
 * server's URL of a document (in "url").
 */
public class StorageSDKDocumentProvider extends DocumentsProvider {

    private static volatile StorageSDKDocumentProvider instance;

    private DocumentsHelper helper;

    static StorageManager getStorageManager() {
        final StorageSDKDocumentProvider provider = instance;
        return provider == null ? null : (StorageManager) provider.getContext().getSystemService(Context.STORAGE_SERVICE);
    }

    @Override
    public boolean onCreate() {
        instance = this;
        ServiceManager.initialize(getContext());
        helper = new AndroidRootsHelper(getContext());
        return true;
    }

    private String authority() {
        return getContext().getString(com.torvibex.tcplugins_ntfs_rp.StringIds.providerAuthority);
    }

    private StoragePath pathOf(String documentId) {
        return StoragePath.ofStorageSdk(helper.getFilePath(new PathValue(documentId)));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return helper.queryRoots(projection, getContext().getContentResolver(), authority());
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        final MatrixCursor cursor = new MatrixCursor(ProjectionUtils.resolveDocumentProjection(projection));
        final PathValue document = new PathValue(documentId);
        if (helper.isRoot(document)) {
            helper.addDocumentRow(cursor, document);
            return cursor;
        }
        final FileInfo info = new AsyncCall<FileInfo>() {
            @Override
            public void execute() {
                StorageOperations.getFileInfo(pathOf(documentId), (error, item) -> complete(error.isOk() ? item : null));
            }
        }.run();
        if (info == null) {
            throw new FileNotFoundException(documentId);
        }
        addRow(cursor, documentId, info);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(ProjectionUtils.resolveDocumentProjection(projection));
        for (FileInfo child : FileOperations2.listEntries(pathOf(parentDocumentId))) {
            addRow(cursor, new PathValue(new PathValue(parentDocumentId), child.getName()).toString(), child);
        }
        cursor.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(authority(), parentDocumentId));
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId, FileInfo info) {
        final MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, info.getName());
        row.add(DocumentsContract.Document.COLUMN_SIZE, info.getLong(FileInfo.LongField.SIZE_FILE));
        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeTypeOf(info));
        row.add(DocumentsContract.Document.COLUMN_FLAGS, info.isDirectory() ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                : DocumentsContract.Document.FLAG_SUPPORTS_WRITE);
        row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, info.getLong(FileInfo.LongField.TIME_MODIFICATION));
    }

    private static String mimeTypeOf(FileInfo info) {
        if (info.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        final String name = info.getName();
        final int dot = name == null ? -1 : name.lastIndexOf('.');
        final String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        try {
            return ProxyFileCallback.openProxyFile(mode, new StorageHandle(pathOf(documentId)));
        } catch (StorageException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    /**
     * "getMediaUrl": the media server's URL of the document in extras' "uri", in "url". The
     * server is started when needed; a null bundle means no URL could be had.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getMediaUrl".equals(method) || extras == null) {
            return super.call(method, arg, extras);
        }
        final Uri documentUri = extras.getParcelable("uri");
        if (documentUri == null) {
            return null;
        }
        final String path = helper.getFilePath(new PathValue(DocumentsContract.getDocumentId(documentUri)));
        final Boolean started = new AsyncCall<Boolean>() {
            @Override
            public void execute() {
                MediaServerHelper.requestStart(this::complete);
            }
        }.run();
        final String server = Boolean.TRUE.equals(started) ? new AsyncCall<String>() {
            @Override
            public void execute() {
                MediaServerHelper.requestPath(this::complete);
            }
        }.run() : null;
        if (server == null) {
            return null;
        }
        final Bundle result = new Bundle();
        result.putParcelable("url", Uri.parse(server + Uri.encode(path, "/")));
        return result;
    }
}
