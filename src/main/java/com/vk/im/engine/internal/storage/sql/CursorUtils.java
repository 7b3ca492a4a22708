package com.vk.im.engine.internal.storage.sql;

import android.database.Cursor;
import android.support.annotation.Nullable;

/**
 * Closes a cursor that may be null (a query that threw before returning one).
 */
public final class CursorUtils {
    private CursorUtils() {
    }

    public static void close(@Nullable Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
