/*
 * Persists resumable attachment upload state in the resumable_upload table, one row per
 * attach_local_id. getResumableUploadInfo reads a row back into a ResumableAttachUploadInfo,
 * saveResumableUploadInfo replaces it by deleting and re-inserting inside one transaction, and
 * deleteResumableUploadInfo drops it. Boolean fields are stored as 1 or 0 integers and read back
 * as nonzero checks, so save and get must keep the same column mapping.
 */
package com.vk.im.engine.internal.storage.delegates.friends;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.vk.im.engine.internal.storage.StorageContext;
import com.vk.im.engine.internal.storage.sql.CursorUtils;
import com.vk.im.engine.internal.storage.sql.StatementUtils;
import com.vk.im.engine.models.upload.ResumableAttachUploadInfo;

public final class FriendsDelegate
{
    private final StorageContext storageContext;

    public FriendsDelegate(StorageContext storageContext)
    {
        this.storageContext = storageContext;
    }

    /**
     * Returns the first matching row as a new object, or null when no row has this id; the cursor
     * is closed in finally on both paths, including the early null return.
     */
    public final ResumableAttachUploadInfo getResumableUploadInfo(int id)
    {
        SQLiteDatabase db = storageContext.getDatabase();

        ResumableAttachUploadInfo info;
        Cursor cursor = null;
        try
        {
            String sql = "SELECT * FROM resumable_upload WHERE attach_local_id = " + id;
            cursor = db.rawQuery(sql, null);
            // moveToFirst is false on an empty result, which is the only case that yields null.
            if (cursor.moveToFirst())
            {
                info = new ResumableAttachUploadInfo();
                info.attachLocalId = cursor.getInt(cursor.getColumnIndexOrThrow("attach_local_id"));
                info.targetFile = cursor.getString(cursor.getColumnIndexOrThrow("target_file"));
                // Any nonzero stored value reads as true; save writes exactly 1 or 0.
                info.targetFileRemovable = cursor.getInt(cursor.getColumnIndexOrThrow("target_file_removable")) != 0;
                info.isPrepared = cursor.getInt(cursor.getColumnIndexOrThrow("is_prepared")) != 0;
                info.contentFileName = cursor.getString(cursor.getColumnIndexOrThrow("content_filename"));
                info.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
                info.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"));
                // Read with getInt, so byte counts are limited to the int range on the way back
                // out.
                info.bytesUploaded = cursor.getInt(cursor.getColumnIndexOrThrow("bytes_uploaded"));
                info.bytesTotal = cursor.getInt(cursor.getColumnIndexOrThrow("bytes_total"));
            } else
                return null;
        }
        finally
        {
            CursorUtils.close(cursor);
        }

        return info;
    }

    /**
     * Delete and insert run in one non-exclusive transaction: if any step throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the delete back, so the old row
     * survives.
     */
    public final void saveResumableUploadInfo(ResumableAttachUploadInfo info)
    {
        SQLiteDatabase db = storageContext.getDatabase();

        db.beginTransactionNonExclusive();
        SQLiteStatement stmt = null;
        try
        {
            // Удаляем текущие данные
            {
                String sql = "DELETE FROM resumable_upload WHERE attach_local_id = " + info.attachLocalId;
                db.execSQL(sql);
            }

            // Сохраняем новые данные
            {
                String sql = "INSERT INTO resumable_upload " +
                        "( attach_local_id, target_file, target_file_removable, is_prepared, content_filename, content_type, session_id, bytes_uploaded, bytes_total ) " +
                        "VALUES (?,?,?,?,?,?,?,?,?)";
                stmt = db.compileStatement(sql);

                stmt.bindLong(1, info.attachLocalId);
                // bindString rejects null with IllegalArgumentException, so targetFile,
                // contentFileName, contentType and sessionId must be non-null or the whole save is
                // rolled back.
                stmt.bindString(2, info.targetFile);
                stmt.bindLong(3, info.targetFileRemovable ? 1 : 0);
                stmt.bindLong(4, info.isPrepared ? 1 : 0);
                stmt.bindString(5, info.contentFileName);
                stmt.bindString(6, info.contentType);
                stmt.bindString(7, info.sessionId);
                stmt.bindLong(8, info.bytesUploaded);
                stmt.bindLong(9, info.bytesTotal);

                stmt.executeInsert();
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();
        }
        finally
        {
            // StatementUtils.close ignores null, which covers a failure before compileStatement
            // ran; the statement is closed before the transaction ends.
            StatementUtils.close(stmt);
            db.endTransaction();
        }
    }

    /**
     * Runs outside any transaction; deleting an id with no row is a no-op.
     */
    public final void deleteResumableUploadInfo(int attachId)
    {
        SQLiteDatabase db = storageContext.getDatabase();

        // Удаляем текущие данные
        String sql = "DELETE FROM resumable_upload WHERE attach_local_id = " + attachId;
        db.execSQL(sql);
    }
}
