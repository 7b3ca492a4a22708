/*
 * Stores pending mark-as-read tasks in the pending_mark_as_read table, each row holding a task id,
 * dialog id and the vk id to read up to. getByDialogId loads every task for a dialog, save writes
 * one task through REPLACE, and deleteByTaskId removes one. Only the database from the
 * StorageContext is used, and none of the writes opens its own transaction.
 */
package com.vk.im.engine.internal.storage.delegates.messages.pending;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.vk.im.engine.internal.storage.StorageContext;
import com.vk.im.engine.internal.storage.sql.CursorUtils;
import com.vk.im.engine.internal.storage.sql.StatementUtils;
import com.vk.im.engine.models.messages.PendingMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class PendingMsgsDelegate
{
    private final StorageContext storageContext;

    public PendingMsgsDelegate(StorageContext storageContext)
    {
        this.storageContext = storageContext;
    }

    /**
     * Returns every row for the dialog, or an empty list when there are none, never null; the list
     * is presized from the cursor count.
     */
    public final List<PendingMsg> getByDialogId(int dialogId)
    {
        SQLiteDatabase db = storageContext.getDatabase();

        List<PendingMsg> list;
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT * FROM pending_mark_as_read WHERE dialog_id = " + dialogId, null);
            list = new ArrayList<>(cursor.getCount());
            // A false moveToFirst leaves the list empty, and the loop reads each remaining row
            // until moveToNext fails.
            if (cursor.moveToFirst())
            {
                do
                {
                    PendingMsg item = new PendingMsg();
                    item.taskId = cursor.getInt(cursor.getColumnIndexOrThrow("task_id"));
                    item.dialogId = cursor.getInt(cursor.getColumnIndexOrThrow("dialog_id"));
                    item.tillMsgVkId = cursor.getInt(cursor.getColumnIndexOrThrow("till_msg_vk_id"));
                    list.add(item);
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            CursorUtils.close(cursor);
        }

        return list;
    }

    /**
     * Wraps the single task so it shares the batch write path.
     */
    public final void save(PendingMsg msg)
    {
        save(Collections.singleton(msg));
    }

    /**
     * An empty collection returns before touching the database. One compiled statement is reused
     * for each item, with bindings cleared between rows; REPLACE overwrites a row whose unique key
     * already exists instead of failing.
     */
    private void save(Collection<PendingMsg> items)
    {
        if (items.isEmpty())
            return;

        SQLiteDatabase db = storageContext.getDatabase();
        SQLiteStatement stmt = null;
        try
        {
            final String sql = "REPLACE INTO pending_mark_as_read " +
                    "(task_id, dialog_id, till_msg_vk_id) " +
                    "VALUES(?,?,?) ";
            stmt = db.compileStatement(sql);
            for (PendingMsg item : items)
            {
                stmt.bindLong(1, item.taskId);
                stmt.bindLong(2, item.dialogId);
                stmt.bindLong(3, item.tillMsgVkId);

                stmt.executeInsert();
                stmt.clearBindings();
            }
        }
        finally
        {
            StatementUtils.close(stmt);
        }
    }

    /**
     * Deleting a task id that has no row is a no-op.
     */
    public final void deleteByTaskId(int taskId)
    {
        String sql = "DELETE FROM pending_mark_as_read WHERE task_id = " + taskId;
        SQLiteDatabase db = storageContext.getDatabase();
        db.execSQL(sql);
    }
}
