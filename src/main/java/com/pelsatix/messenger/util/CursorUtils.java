/*
 * Reads a string column from a Cursor by name and yields null when the column is absent.
 */
package com.pelsatix.messenger.util;

import android.database.Cursor;

public final class CursorUtils {

    private CursorUtils() {
    }

    public static String getStringByColumn(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        // getColumnIndex returns -1 for an unknown column, which is mapped to null instead of
        // letting getString fail.
        return index < 0 ? null : cursor.getString(index);
    }
}
