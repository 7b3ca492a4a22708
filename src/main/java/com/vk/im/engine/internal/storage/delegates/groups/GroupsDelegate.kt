/*
 * Stores each Group whole as a serialized blob in groups, beside its id and sync time, and puts
 * its lowercased title in groups_search. getById deserializes the blobs back into a SparseArray.
 * groups_msg_receive_pending holds a per-group receive flag and a version number.
 * putMsgReceiveEnabled creates or updates that row, and putLastMsgId only updates the version of a
 * row that already exists.
 */
package com.vk.im.engine.internal.storage.delegates.groups

import android.util.SparseArray
import com.vk.core.serialize.Serializer
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Groups storage: each group is kept whole (serialized) in the groups table, its title in
 * groups_search.
 */
class GroupsDelegate(private val env: StorageContext) {

    fun put(groups: Collection<Group>) {
        if (groups.isEmpty()) return
        SqliteCursorValues.inTransaction(env.database) { db ->
            val insGroup = db.compileStatement("INSERT OR REPLACE INTO groups(id, sync_time, data) VALUES(?,?,?)")
            // The search row is deleted before it is inserted again. Without the delete, putting
            // the same group twice would leave two title rows for it.
            val delSearch = db.compileStatement("DELETE FROM groups_search WHERE id = ?")
            val insSearch = db.compileStatement("INSERT INTO groups_search(id, title) VALUES(?,?)")
            groups.forEach { group ->
                insGroup.bindLong(1, group.id.toLong())
                insGroup.bindLong(2, group.syncTime)
                // The whole group goes into the blob, and getById reads only this column back.
                insGroup.bindBlob(3, Serializer.serialize(group))
                insGroup.executeInsert()
                delSearch.bindLong(1, group.id.toLong())
                delSearch.executeUpdateDelete()
                insSearch.bindLong(1, group.id.toLong())
                insSearch.bindString(2, group.title.toLowerCase())
                insSearch.executeInsert()
            }
            insGroup.close()
            delSearch.close()
            insSearch.close()
        }
    }

    /** The receive-messages choice made for a group (groups_msg_receive_pending). */
    fun putMsgReceiveEnabled(groupId: Int, enabled: Boolean) {
        val db = env.database
        // The upsert takes two statements. The UPDATE changes an existing row. The INSERT … WHERE
        // NOT EXISTS adds a row with version 0 only when the group has none, so repeated calls
        // still leave one row.
        db.execSQL("UPDATE groups_msg_receive_pending SET is_msg_receive_enabled = ? WHERE group_id = ?", arrayOf<Any>(if (enabled) 1 else 0, groupId))
        db.execSQL("INSERT INTO groups_msg_receive_pending(group_id, is_msg_receive_enabled, version) SELECT ?, ?, 0 WHERE NOT EXISTS(SELECT 1 FROM groups_msg_receive_pending WHERE group_id = ?)",
                arrayOf<Any>(groupId, if (enabled) 1 else 0, groupId))
    }

    /** The last message id known when the group's receive choice was sent (the row's version). */
    fun putLastMsgId(groupId: Int, lastMsgId: Int) {
        val db = env.database
        // This is an UPDATE only. A group with no row yet, because putMsgReceiveEnabled was never
        // called for it, gets no version stored.
        db.execSQL("UPDATE groups_msg_receive_pending SET version = ? WHERE group_id = ?", arrayOf<Any>(lastMsgId, groupId))
    }

    fun getById(ids: IntCollection): SparseArray<Group> {
        if (ids.isEmpty) return SparseArray(0)
        val cursor = SqliteCursorValues.query(env.database, "SELECT data FROM groups WHERE id IN(${SqliteCursorValues.params(ids.size())})", *ids.toArray().toTypedArray())
        val result = SparseArray<Group>(cursor.count)
        cursor.use {
            while (it.moveToNext()) {
                // The key comes from the deserialized group's id, not from a column, so ids with
                // no row are simply absent from the result.
                val group = Serializer.deserialize(it.getBlob(0), Group::class.java.classLoader) as Group
                result.put(group.id, group)
            }
        }
        return result
    }
}
