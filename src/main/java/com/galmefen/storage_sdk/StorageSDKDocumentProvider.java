/*
 * Exposes attached drives to the storage access framework by turning each document id into a
 * StoragePath through the roots helper and serving every request through the storage client.
 * Metadata, listing and open calls read from storage, and the change operations first pass a
 * FeatureSupport check before calling FileOperations2. Asynchronous storage calls are wrapped in
 * AsyncCall so that each provider method returns its result directly. onCreate must run before any
 * other method, because it sets the helper, the feature set and the static instance.
 */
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
 * AndroidRootsHelper) whose document ids are the root's name followed by a storage path. The
 * document operations that FeatureSupport enables are served through the storage client (open
 * documents through ProxyFileCallback), and call("getMediaUrl") answers with the media server's URL
 * of a document (in "url").
 */
public class StorageSDKDocumentProvider extends DocumentsProvider {

    /**
     * Set in onCreate and read by getStorageManager, so that static callers can reach the
     * provider's context.
     */
    private static volatile StorageSDKDocumentProvider instance;

    private DocumentsHelper helper;
    private FeatureSupport features;

    /**
     * Returns null until onCreate has stored an instance.
     */
    static StorageManager getStorageManager() {
        final StorageSDKDocumentProvider provider = instance;
        return provider == null ? null : (StorageManager) provider.getContext().getSystemService(Context.STORAGE_SERVICE);
    }

    @Override
    public boolean onCreate() {
        // The instance is stored before the rest of the setup, so getStorageManager already works
        // while that setup runs.
        instance = this;
        ServiceManager.initialize(getContext());
        helper = new AndroidRootsHelper(getContext());
        features = new FeatureSupport(getContext());
        return true;
    }

    private String authority() {
        return getContext().getString(com.torvibex.tcplugins_ntfs_rp.StringIds.providerAuthority);
    }

    /**
     * The roots helper maps the document id to a storage path, and that path becomes a StoragePath
     * of the SDK type.
     */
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
        // A root row is built by the helper alone, with no storage call.
        if (helper.isRoot(document)) {
            helper.addDocumentRow(cursor, document);
            return cursor;
        }
        // Waits for the asynchronous file info. Any error is turned into null here, and that null
        // then becomes FileNotFoundException below.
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
            // Each child id is the parent id joined with the entry name, so the same id can be fed
            // back into pathOf.
            addRow(cursor, childId(parentDocumentId, child.getName()), child);
        }
        // Registers the children URI, so clients that watch a folder listing receive change
        // notifications for it.
        cursor.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(authority(), parentDocumentId));
        return cursor;
    }

    private void addRow(MatrixCursor cursor, String documentId, FileInfo info) {
        final MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, info.getName());
        row.add(DocumentsContract.Document.COLUMN_SIZE, info.getLong(FileInfo.LongField.SIZE_FILE));
        row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, mimeTypeOf(info));
        row.add(DocumentsContract.Document.COLUMN_FLAGS, flagsOf(info));
        row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, info.getLong(FileInfo.LongField.TIME_MODIFICATION));
    }

    /** The operations that FeatureSupport enables. */
    private int flagsOf(FileInfo info) {
        // The create flag is given only to folders and the write flag only to files, while the
        // other flags apply to both. For example, a folder with create and delete enabled gets
        // FLAG_DIR_SUPPORTS_CREATE | FLAG_SUPPORTS_DELETE.
        return (info.isDirectory() ? (features.supportsCreateDocument() ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : 0)
                        : (features.supportsWriteDocument() ? DocumentsContract.Document.FLAG_SUPPORTS_WRITE : 0))
                | (features.supportsDelete() ? DocumentsContract.Document.FLAG_SUPPORTS_DELETE : 0)
                | (features.supportsRename() ? DocumentsContract.Document.FLAG_SUPPORTS_RENAME : 0)
                | (features.supportsCopy() ? DocumentsContract.Document.FLAG_SUPPORTS_COPY : 0)
                | (features.supportsMove() ? DocumentsContract.Document.FLAG_SUPPORTS_MOVE : 0)
                | (features.supportsRemove() ? DocumentsContract.Document.FLAG_SUPPORTS_REMOVE : 0);
    }

    private static String mimeTypeOf(FileInfo info) {
        if (info.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        final String name = info.getName();
        // "Clip.MP4" has its last dot at index 4, so "mp4" is looked up after lower-casing. A null
        // name, a name with no dot, or an unknown extension falls back to
        // application/octet-stream.
        final int dot = name == null ? -1 : name.lastIndexOf('.');
        final String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // Each mode letter is checked on its own, so "rw" requires both the read and the write
        // feature.
        if (mode.contains("r")) {
            features.checkSupported(FeatureSupport.Operation.OpReadDocument);
        }
        if (mode.contains("w")) {
            features.checkSupported(FeatureSupport.Operation.OpWriteDocument);
        }
        try {
            // StorageException is rethrown as FileNotFoundException, the only checked exception
            // this method may throw.
            return ProxyFileCallback.openProxyFile(mode, new StorageHandle(pathOf(documentId)));
        } catch (StorageException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        features.checkSupported(FeatureSupport.Operation.OpCreateDocument);
        final String documentId = childId(parentDocumentId, displayName);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
            // isDirectory makes the folder, and is true once it is made.
            if (!FileOperations2.isDirectory(pathOf(documentId))) {
                throw new FileNotFoundException(documentId);
            }
        } else {
            // Creates the file with the current time, and any storage error is reported against
            // the new id.
            check(FileOperations2.create(pathOf(documentId), 0, System.currentTimeMillis(), false), documentId);
        }
        return documentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        features.checkSupported(FeatureSupport.Operation.OpDelete);
        // deleteDocument and removeDocument make the same delete call and differ only in which
        // feature they check.
        check(FileOperations2.delete(pathOf(documentId)), documentId);
    }

    @Override
    public void removeDocument(String documentId, String parentDocumentId) throws FileNotFoundException {
        features.checkSupported(FeatureSupport.Operation.OpRemove);
        check(FileOperations2.delete(pathOf(documentId)), documentId);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        features.checkSupported(FeatureSupport.Operation.OpRename);
        // The new id keeps everything up to the last '/' and swaps the name, so "usb1/a/old.txt"
        // renamed to "new.txt" becomes "usb1/a/new.txt".
        final String renamedId = childId(documentId.substring(0, documentId.lastIndexOf('/')), displayName);
        // The progress callback answers true every time, so the move is never cancelled from here.
        check(FileOperations2.move(pathOf(documentId), pathOf(renamedId), false, (done, total) -> true), documentId);
        return renamedId;
    }

    @Override
    public String copyDocument(String sourceDocumentId, String targetParentDocumentId) throws FileNotFoundException {
        features.checkSupported(FeatureSupport.Operation.OpCopy);
        // The copy keeps the source's name, placed under the target parent.
        final String copyId = childId(targetParentDocumentId, pathOf(sourceDocumentId).getName());
        check(FileOperations2.copy(pathOf(sourceDocumentId), pathOf(copyId), false, (done, total) -> true), sourceDocumentId);
        return copyId;
    }

    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId)
            throws FileNotFoundException {
        features.checkSupported(FeatureSupport.Operation.OpMove);
        // As with copy, the moved document keeps its name under the new parent.
        final String movedId = childId(targetParentDocumentId, pathOf(sourceDocumentId).getName());
        check(FileOperations2.move(pathOf(sourceDocumentId), pathOf(movedId), false, (done, total) -> true), sourceDocumentId);
        return movedId;
    }

    private static String childId(String parentDocumentId, String name) {
        return new PathValue(new PathValue(parentDocumentId), name).toString();
    }

    /**
     * Any result that is not OK becomes FileNotFoundException, with the document id and the error
     * text in the message.
     */
    private static void check(StorageError error, String documentId) throws FileNotFoundException {
        if (!error.isOk()) {
            throw new FileNotFoundException(documentId + ": " + error);
        }
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // The trailing '/' prevents "usb1/ab" from counting as a child of "usb1/a". Descendants at
        // any depth count as children.
        return documentId.startsWith(parentDocumentId + "/");
    }

    /**
     * "getMediaUrl": the media server's URL of the document in extras' "uri", in "url". The
     * server is started when needed; a null bundle means no URL could be had.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method, or a call without extras, is passed to the superclass.
        if (!"getMediaUrl".equals(method) || extras == null) {
            return super.call(method, arg, extras);
        }
        final Uri documentUri = extras.getParcelable("uri");
        if (documentUri == null) {
            return null;
        }
        // The document id from the URI is mapped to the storage path that the server URL ends
        // with.
        final String path = helper.getFilePath(new PathValue(DocumentsContract.getDocumentId(documentUri)));
        final Boolean started = new AsyncCall<Boolean>() {
            @Override
            public void execute() {
                MediaServerHelper.requestStart(this::complete);
            }
        }.run();
        // The server path is requested only after the start has answered TRUE. A false or null
        // start answer leads to a null result.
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
        // Every character except '/' is encoded, so "/My Music/a.mp3" becomes "/My%20Music/a.mp3"
        // before it is appended to the server string.
        result.putParcelable("url", Uri.parse(server + Uri.encode(path, "/")));
        return result;
    }
}
