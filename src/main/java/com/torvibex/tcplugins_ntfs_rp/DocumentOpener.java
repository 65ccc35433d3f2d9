/*
 * Opens a document URI in another app with an ACTION_VIEW intent. open first queries the
 * document's MIME type. openWithMediaUrl then requires the URI's authority to match the provider
 * authority string. For non-text types it asks that provider for a media URL and views that URL
 * with the type. On an ActivityNotFoundException or a missing URL it falls back to viewing the
 * document URI without a type. One shared instance is created in the static initializer and
 * reached through getInstance.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

class DocumentOpener {
    private static class MimeChecks {
        /**
         * Returns true for every input, null included, so open always proceeds to
         * openWithMediaUrl.
         */
        static boolean isMimeAllowed(String mimeType) {
            return true;
        }

        /**
         * Null counts as non-text. Otherwise any type starting with "text", such as "text/plain",
         * is text, while "image/png" is not.
         */
        static boolean isNotTextType(String mimeType) {
            boolean textType = false;

            if (mimeType == null)
                return true;

            if (mimeType.startsWith("text")) {
                textType = true;
            }

            return !textType;
        }
    }

    class ProviderMismatchException extends Exception {}

    class UnsupportedMimeException extends Exception {}

    private static DocumentOpener instance;
    static {
        instance = new DocumentOpener();
    }

    private DocumentOpener() {}

    private String queryMimeType(Context context, Uri documentUri) {
        String[] result_columns = new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE};

        ContentResolver contentResolver = context.getContentResolver();

        String mimeType = null;
        // Only the first row is read. A null or empty cursor or a missing column leaves the type null.
        Cursor cursor = contentResolver.query(documentUri, result_columns, null, null, null, null);
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int columnIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
            if (hasRow && columnIdx >= 0 && columnIdx < cursor.getColumnCount()) {
                mimeType = cursor.getString(columnIdx);
            }
            cursor.close();
        }

        return mimeType;
    }

    /**
     * Calls the provider's custom "getMediaUrl" method with the URI string as argument and the URI
     * in the extras, then reads the "url" parcelable from the reply. A null reply gives null.
     */
    private Uri getMediaUrl(Context context, Uri documentUri) {
        Bundle args = new Bundle();
        args.putParcelable("uri", documentUri);
        ContentResolver contentResolver = context.getContentResolver();
        Bundle result = contentResolver
                .call(documentUri, "getMediaUrl", documentUri.toString(), args);

        Uri mediaUrl = null;
        if (result != null) {
            mediaUrl = result.getParcelable("url");
        }

        return mediaUrl;
    }

    static DocumentOpener getInstance() {
        return instance;
    }

    private  void openWithMediaUrl(Context context, Uri documentUri, String mimeType)
            throws ProviderMismatchException, ActivityNotFoundException {
        try {
            String sdkAuthority = context.getString(StringIds.providerAuthority);

            // A foreign authority is reported to the caller instead of falling back, because the
            // catch below only handles ActivityNotFoundException.
            if (!documentUri.getAuthority().equals(sdkAuthority)) {
                throw new ProviderMismatchException();
            }

            if (!MimeChecks.isNotTextType(mimeType)) {
                throw new ActivityNotFoundException();
            }

            Uri mediaUrl = getMediaUrl(context, documentUri);
            if (mediaUrl == null) {
                throw new ActivityNotFoundException();
            }

            startViewIntentWithType(context, mediaUrl, mimeType);
        } catch (ActivityNotFoundException e) {
            startViewIntent(context, documentUri);
        }
    }

    private void startViewIntent(Context context, Uri documentUri) throws ActivityNotFoundException {
        startViewIntentWithType(context, documentUri, null);
    }

    private void startViewIntentWithType(Context context, Uri uri, String mimeType) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A null type leaves the intent's type unset. The read flag grants the receiving app
        // access to the URI.
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    void open(Context context, Uri uri)
            throws ActivityNotFoundException, ProviderMismatchException, UnsupportedMimeException {
        String mimeType = queryMimeType(context, uri);
        if (!MimeChecks.isMimeAllowed(mimeType)) {
            throw new UnsupportedMimeException();
        }

        openWithMediaUrl(context, uri, mimeType);
    }
}
