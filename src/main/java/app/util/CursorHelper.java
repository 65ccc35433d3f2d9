/*
 * Wraps a cursor so columns are read by name; the strict getters throw IllegalArgumentException
 * for an unknown column, while getInt with a default accepts one.
 */
package app.util;

import android.database.Cursor;

/**
 * Reads columns of the cursor's current row by column name.
 */
public class CursorHelper {
    private final Cursor cursor;

    public CursorHelper(Cursor cursor) {
        this.cursor = cursor;
    }

    public int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The default is returned when the column is missing or holds null.
     */
    public int getInt(String column, int defaultValue) {
        int index = cursor.getColumnIndex(column);
        // Checks isNull before reading, since reading a null column with getInt would not give the
        // caller's default.
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    public long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public String getString(String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
