/*
 * Exposes one fixed root through the Android documents API. The root's strings and icon are read
 * from resources once, in the constructor. queryRoots returns a single root row. Paths are mapped
 * by removing the root's display name from their string form. isRoot compares against a PathValue
 * built from that display name, so getFilePath always maps the root to "/" and getRelativePath
 * always maps it to "".
 */
package com.galmefen.storage_sdk;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

/**
 * Turns off lint's API-level checks for the whole class, including the DocumentsContract calls.
 */
@SuppressLint("NewApi")
final class AndroidRootsHelper extends DocumentsHelper {

    private final int icon;
    private final String title;
    private final String summary;
    private final String displayName;
    private final PathValue rootPath;

    AndroidRootsHelper(Context context) {
        this.displayName = context.getString(SdkResources.NotificationStrings.rootName);
        this.summary = context.getString(SdkResources.NotificationStrings.rootSummary);
        this.title = context.getString(SdkResources.NotificationStrings.rootTitle);
        // The icon is the first resource id in the typed array, or 0 when that entry holds none.
        // The array is recycled right after reading, as TypedArray requires.
        TypedArray typedArray = context.getResources().obtainTypedArray(SdkResources.IconArrays.rootIcon);
        this.icon = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        this.rootPath = new PathValue(displayName);
    }

    @Override
    boolean supportsChildren() {
        return true;
    }

    @Override
    Cursor queryRoots(String[] projection, ContentResolver contentResolver, String authority) {
        // Only one row is produced. Its root id is displayName and its root document id is
        // rootPath's string. Setting the roots URI as the notification URI lets observers of that
        // URI be told to re-query.
        MatrixCursor matrixCursor = new MatrixCursor(ProjectionUtils.resolveRootProjection(projection));
        MatrixCursor.RowBuilder newRow = matrixCursor.newRow();
        newRow.add("root_id", displayName);
        newRow.add("summary", summary);
        newRow.add("flags", Integer.valueOf(getRootFlags()));
        newRow.add("title", title);
        newRow.add("document_id", rootPath.toString());
        newRow.add("icon", Integer.valueOf(icon));
        newRow.add("available_bytes", null);
        matrixCursor.setNotificationUri(contentResolver, DocumentsContract.buildRootsUri(authority));
        return matrixCursor;
    }

    @Override
    String getRelativePath(PathValue pathValue) {
        if (isRoot(pathValue)) {
            return "";
        }
        // Example: with displayName "Files" and a path whose string is "Files/a/b", getFilePath
        // gives "/a/b". Dropping the first character gives "a/b", and cutting from the next slash
        // gives "a", the top-level entry name.
        StringBuilder sb = new StringBuilder(getFilePath(pathValue));
        sb.delete(0, 1);
        if (-1 != sb.indexOf("/")) {
            sb.delete(sb.indexOf("/"), sb.length());
        }
        return sb.toString();
    }

    @Override
    String getFilePath(PathValue pathValue) {
        // replaceFirst treats displayName as a regular expression and removes only its first
        // match.
        return isRoot(pathValue) ? "/" : pathValue.toString().replaceFirst(displayName, "");
    }

    @Override
    void addDocumentRow(MatrixCursor matrixCursor, PathValue pathValue) throws FileNotFoundException {
        // Each row gets the root's display name, a fixed flags value, no size and a zero
        // modification time, whatever path is passed in.
        MatrixCursor.RowBuilder newRow = matrixCursor.newRow();
        newRow.add("document_id", pathValue.toString());
        newRow.add("_display_name", displayName);
        newRow.add("_size", null);
        newRow.add("mime_type", getMimeType());
        newRow.add("flags", 8);
        newRow.add("last_modified", 0);
    }

    @Override
    boolean isRoot(PathValue pathValue) {
        return pathValue.equals(rootPath);
    }
}
