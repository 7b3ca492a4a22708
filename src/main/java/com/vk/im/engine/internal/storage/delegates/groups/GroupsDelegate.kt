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
            val delSearch = db.compileStatement("DELETE FROM groups_search WHERE id = ?")
            val insSearch = db.compileStatement("INSERT INTO groups_search(id, title) VALUES(?,?)")
            groups.forEach { group ->
                insGroup.bindLong(1, group.id.toLong())
                insGroup.bindLong(2, group.syncTime)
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

    fun getById(ids: IntCollection): SparseArray<Group> {
        if (ids.isEmpty) return SparseArray(0)
        val cursor = SqliteCursorValues.query(env.database, "SELECT data FROM groups WHERE id IN(${ids.join(",")})")
        val result = SparseArray<Group>(cursor.count)
        cursor.use {
            while (it.moveToNext()) {
                val group = Serializer.deserialize(it.getBlob(0), Group::class.java.classLoader) as Group
                result.put(group.id, group)
            }
        }
        return result
    }
}
