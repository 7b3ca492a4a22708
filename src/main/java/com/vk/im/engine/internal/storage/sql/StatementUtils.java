/*
 * Clears a compiled statement's bindings and then closes it; null is ignored, which suits finally
 * blocks.
 */
package com.vk.im.engine.internal.storage.sql;

import android.database.sqlite.SQLiteStatement;

public final class StatementUtils
{
    public static void close(SQLiteStatement statement)
    {
        if(statement != null)
        {
            statement.clearBindings();
            statement.close();
        }
    }
}
