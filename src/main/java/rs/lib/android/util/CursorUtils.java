/*
 * Looks up a column by name in the current row and returns its text. An absent column or an SQL
 * NULL gives null instead of an exception.
 */
package rs.lib.android.util;

import android.database.Cursor;

/**
 * Reads cursor columns by name.
 */
public final class CursorUtils {
    private CursorUtils() {
    }

    /**
     * The column's text in the current row, or null when the column is missing or null.
     */
    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        return cursor.getString(index);
    }
}
