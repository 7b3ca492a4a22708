/*
 * Reads, upserts and deletes rows of the bg_tasks table through the StorageContext database. Rows
 * are keyed by id, so inserting an existing id replaces that row. getAll returns the rows in id
 * order.
 */
package com.vk.im.engine.internal.storage.delegates.attachments

import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.models.BgTaskStorageInfo

/** The stored background tasks (bg_tasks table), restored when the engine starts again. */
class BackgroundTaskDelegate(private val env: StorageContext) {

    fun getAll(): List<BgTaskStorageInfo> {
        // The cursor's count sizes the list up front, and use closes the cursor even when reading
        // throws.
        val cursor = SqliteCursorValues.query(env.database, "SELECT id, time, type, info FROM bg_tasks ORDER BY id")
        val result = ArrayList<BgTaskStorageInfo>(cursor.count)
        cursor.use {
            while (it.moveToNext()) {
                result.add(BgTaskStorageInfo(it.getInt(0), it.getLong(1), it.getString(2), it.getString(3)))
            }
        }
        return result
    }

    fun insert(info: BgTaskStorageInfo) {
        // The INSERT lists type before time, while the SELECT in getAll lists time before type;
        // the bind indexes below follow this INSERT.
        val stm = env.database.compileStatement("INSERT OR REPLACE INTO bg_tasks(id, type, time, info) VALUES(?,?,?,?)")
        stm.bindLong(1, info.id.toLong())
        stm.bindString(2, info.type)
        stm.bindLong(3, info.time)
        stm.bindString(4, info.info)
        stm.executeInsert()
        stm.close()
    }

    fun delete(id: Int) {
        env.database.delete("bg_tasks", "id = ?", arrayOf(id.toString()))
    }
}
