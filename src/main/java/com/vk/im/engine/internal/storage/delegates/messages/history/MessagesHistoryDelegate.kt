/*
 * Reads and writes a dialog's message history in SQLite: the `messages_history` rows, one
 * `messages_history_latest` row per dialog and a per-dialog `messages_history_meta` row. Every SQL
 * text is built by putting the values straight into the string. Reads map rows through
 * `readMessage`. Each write to `messages_history` (replace, delete, phase update) then updates
 * `messages_history_latest` for the dialogs it touched, so that table keeps following the history.
 * `weight` is the ordering key that range, neighbour and member lookups all use.
 */
package com.vk.im.engine.internal.storage.delegates.messages.history

import android.database.Cursor
import android.util.SparseArray
import com.vk.core.sqlite.bindBoolean
import com.vk.core.sqlite.firstIntOrNull
import com.vk.core.sqlite.rawQuery
import com.vk.core.sqlite.readBoolean
import com.vk.core.sqlite.readInt
import com.vk.core.sqlite.readLong
import com.vk.core.sqlite.withDatabase
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.internal.storage.delegates.messages.entry.MsgCondition
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Nearest
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.messages.DialogMigration
import com.vk.im.engine.models.messages.HistoryEntry
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection

class MessagesHistoryDelegate(private val env: StorageContext) {

    /**
     * Returns null when the dialog has no meta row. `server_is_empty_value` is stored as an
     * integer, and any non-zero value reads as true.
     */
    fun getHistoryMeta(dialogId: Int): DialogMigration? {
        val sql = """
            SELECT server_is_empty_value, server_is_empty_phase
            FROM messages_history_meta
            WHERE dialog_id = $dialogId
            """
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            if (cursor.moveToFirst()) {
                return DialogMigration(dialogId, cursor.getInt(0) != 0, cursor.getInt(1))
            } else {
                return null
            }
        }
    }

    /**
     * The boolean is written as 1 or 0 to match how `getHistoryMeta` reads it back. REPLACE first
     * deletes any row that conflicts on a unique key and then inserts, so saving twice leaves one
     * row per key, not an error.
     */
    fun saveHistoryMeta(meta: DialogMigration) {
        val sql = """
            REPLACE INTO messages_history_meta(dialog_id, server_is_empty_value, server_is_empty_phase)
            VALUES(${meta.dialogId}, ${if (meta.serverIsEmptyValue) 1 else 0}, ${meta.serverIsEmptyPhase})
            """
        val db = env.database
        db.execSQL(sql)
    }

    /**
     * The comparison operator comes from `Direction.comparisonSign`. The sort follows the
     * direction so that rows nearest to `startWeight` come first. For example, with weights 10, 20
     * and 30 and a BEFORE start of 25, the rows come back as 20 then 10, and `limit` cuts from the
     * nearest end.
     */
    fun queryMessagesByWeight(
        dialogId: Int,
        startWeight: Peer,
        direction: Direction,
        limit: Int
    ): List<HistoryEntry> {
        val weightSign = direction.comparisonSign
        val orderType = if (direction == Direction.BEFORE) "DESC" else "ASC"
        val sql = """
            SELECT *
            FROM messages_history
            WHERE dialog_id = $dialogId AND weight $weightSign ${startWeight.getValue()}
            ORDER BY weight $orderType
            LIMIT $limit
            """
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            var result = ArrayList<HistoryEntry>(cursor.count)
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    result.add(readMessage(cursor))
                    cursor.moveToNext()
                }
            }
            return result
        }
    }


    /**
     * Spans all dialogs in the latest table, one row per dialog, and keeps weights between the two
     * bounds. The lower bound uses the sign of `startWeightDirection` and the upper bound uses the
     * sign of the opposite direction. The sort follows `startWeightDirection`, so `limit` keeps
     * the rows nearest `startWeight`.
     */
    fun queryLatestMessages(
        startWeight: Peer,
        startWeightDirection: Direction,
        endWeight: Peer,
        limit: Int
    ): List<HistoryEntry> {
        val includedFromSign = startWeightDirection.comparisonSign
        val includedToDirection = if (startWeightDirection == Direction.AFTER)
            Direction.BEFORE else Direction.AFTER
        val includedToSign = includedToDirection.comparisonSign
        val orderType = if (startWeightDirection == Direction.BEFORE) "DESC" else "ASC"
        val sql = """
            SELECT *
            FROM messages_history_latest
            WHERE weight $includedFromSign ${startWeight.getValue()} AND weight $includedToSign ${endWeight.getValue()}
            ORDER BY weight $orderType
            LIMIT $limit
            """
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            val result = ArrayList<HistoryEntry>(cursor.count)
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    result.add(readMessage(cursor))
                    cursor.moveToNext()
                }
            }
            return result
        }
    }

    /**
     * Maps each dialog id to the weight of its latest visible entry. Dialogs with no row in the
     * latest table are missing from the result, not mapped to a default.
     */
    fun getLatestWeights(dialogIds: IntCollection): SparseArray<Peer> {
        // With no ids there is nothing to look up, so an empty array is returned without running a
        // query.
        if (dialogIds.isEmpty()) {
            return SparseArray(0)
        }
        val dialogIdsSql = dialogIds.join(",")
        val sql = "SELECT dialog_id, weight FROM messages_history_latest WHERE dialog_id IN($dialogIdsSql)"
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            val result = SparseArray<Peer>(cursor.count)
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val dialogId = cursor.readInt("dialog_id")
                    val weight = cursor.readLong("weight")
                    result.put(dialogId, Peer(weight))
                    cursor.moveToNext()
                }
            }
            return result
        }
    }

    /**
     * BETWEEN includes both ends. For weights 10, 20 and 30 with bounds 10 and 20, the count is 2.
     * If the start is greater than the end, the count is 0. COUNT always yields one row, which is
     * why the non-null assertion holds.
     */
    fun countMessages(dialogId: Int, startWeight: Peer, endWeight: Peer): Int {
        val sql = """
            SELECT COUNT(1)
            FROM messages_history
            WHERE dialog_id = $dialogId
                AND weight BETWEEN ${startWeight.getValue()} AND ${endWeight.getValue()}
            """
        val db = env.database
        return db.rawQuery(sql).firstIntOrNull()!!
    }

    /**
     * `condition.toSql()` is placed inside `IN(...)`, so it must produce local ids, either as a
     * list or as a subselect. No ORDER BY is given, so the row order is not defined.
     */
    fun findMessagesByCondition(condition: MsgCondition): List<HistoryEntry> {
        val sql = "SELECT * FROM messages_history WHERE local_id IN(${condition.toSql()})"
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            val result = ArrayList<HistoryEntry>(cursor.count)
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    result.add(readMessage(cursor))
                    cursor.moveToNext()
                }
            }
            return result
        }
    }

    /**
     * Works the same way as `findMessagesByCondition`, but takes a `MsgHistoryEntryCondition`.
     */
    fun findMessagesByEntryCondition(condition: MsgHistoryEntryCondition): List<HistoryEntry> {
        val sql = "SELECT * FROM messages_history WHERE local_id IN(${condition.toSql()})"
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            val result = ArrayList<HistoryEntry>(cursor.count)
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    result.add(readMessage(cursor))
                    cursor.moveToNext()
                }
            }
            return result
        }
    }

    fun getMessageByLocalId(localId: Int): HistoryEntry? {
        val sql = "SELECT * FROM messages_history WHERE local_id = $localId"
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            return if (cursor.moveToFirst()) {
                readMessage(cursor)
            } else {
                null
            }
        }
    }

    fun getMessageByVkId(vkId: Int): HistoryEntry? {
        val sql = "SELECT * FROM messages_history WHERE vk_id = $vkId"
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            return if (cursor.moveToFirst()) {
                readMessage(cursor)
            } else {
                null
            }
        }
    }

    /**
     * Matches across all dialogs and returns the first row the cursor yields. If several rows
     * share the weight, which one comes back is not defined.
     */
    fun getMessageByWeight(weight: Peer): HistoryEntry? {
        val sql = "SELECT * FROM messages_history WHERE weight = ${weight.getValue()}"
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            return if (cursor.moveToFirst()) {
                readMessage(cursor)
            } else {
                null
            }
        }
    }

    /**
     * Same lookup as `getMessageByWeight`, but reads only the first column (`vk_id`) instead of
     * the full entry.
     */
    fun getVkIdByWeight(weight: Peer): Int? {
        val sql = "SELECT vk_id FROM messages_history WHERE weight = ${weight.getValue()}"
        val db = env.database
        db.rawQuery(sql).use { cursor ->
            return if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                null
            }
        }
    }

    fun saveMessage(msg: HistoryEntry) {
        replaceMessages(listOf(msg))
    }

    /**
     * Replaces by `local_id`: existing rows with these ids are deleted, then every entry is
     * inserted again. Saving an entry that already exists therefore overwrites it instead of
     * duplicating it.
     */
    fun replaceMessages(values: Collection<HistoryEntry>) {
        if (values.isEmpty()) {
            return
        }
        // Collects each affected dialog id once, so the latest table is rebuilt once per dialog
        // even when many entries share a dialog.
        val affectedDialogs = if (values.isEmpty()) {
            IntArraySet(0)
        } else {
            val set = IntArraySet()
            values.forEach { set.add(it.dialogId) }
            set
        }
        val localIds = IntArrayList(values.size)
        values.forEach { localIds.add(it.localId) }

        val sqlDelete = """
            DELETE FROM messages_history
            WHERE local_id IN(${localIds.join(",")})
            """
        val sqlInsert = """
            INSERT INTO messages_history(
                dialog_id,local_id,vk_id,cnv_msg_id,time,is_hidden,weight,
                has_space_before,has_space_after,phase_id)
            VALUES(?,?,?,?,?,?,?,?,?,?)
            """
        val db = env.database
        db.withDatabase {
            execSQL(sqlDelete)
            // Binding positions follow the column list in `sqlInsert`. The bindings are cleared
            // after each row so no value carries over to the next entry.
            compileStatement(sqlInsert).use { stmt ->
                values.forEach { h ->
                    stmt.bindLong(1, h.dialogId.toLong())
                    stmt.bindLong(2, h.localId.toLong())
                    stmt.bindLong(3, h.vkId.toLong())
                    stmt.bindLong(4, h.cnvMsgId.toLong())
                    stmt.bindLong(5, h.time)
                    stmt.bindBoolean(6, h.isHidden)
                    stmt.bindLong(7, h.weight.getValue())
                    stmt.bindBoolean(8, h.hasSpaceBefore)
                    stmt.bindBoolean(9, h.hasSpaceAfter)
                    stmt.bindLong(10, h.phaseId.toLong())

                    stmt.executeInsert()
                    stmt.clearBindings()
                }
            }
            // Runs after the inserts, so the rebuilt latest row can pick up the new entries.
            updateLatestDialogs(affectedDialogs)
        }
    }

    /**
     * Only rows with `vk_id = 0` in the dialog get the new phase. The latest table gets the same
     * update so its copy stays in step with `messages_history`.
     */
    fun updatePhase(dialogId: Int, phase: Int) {
        val sql = "UPDATE messages_history SET phase_id = ? WHERE vk_id = 0 AND dialog_id = ?"
        val db = env.database
        db.withDatabase {
            execSQL(sql, arrayOf(phase, dialogId))
            updateLatestPhase(dialogId, 0, phase)
        }
    }

    /**
     * Builds both statements from the same condition text so they select the same rows.
     */
    fun deleteMessages(condition: MsgCondition) {
        val conditionSql = condition.toSql()
        val sqlDiff = "SELECT DISTINCT dialog_id FROM messages_history WHERE local_id IN($conditionSql)"
        val sqlDelete = "DELETE FROM messages_history WHERE local_id IN($conditionSql)"
        val db = env.database
        db.withDatabase {
            // Dialog ids are read before the delete, because once the rows are gone their dialogs
            // can no longer be found.
            val dialogIds = rawQuery(sqlDiff).use { readIds(it) }

            execSQL(sqlDelete)

            // A dialog left with no visible entries gets no new latest row.
            updateLatestDialogs(dialogIds)
        }
    }

    /**
     * Each query asks for two rows because the first one may be the message itself. For example,
     * with stored vk ids 5, 7 and 9 and `msgVkId` 7, the before query yields 7 then 5, giving
     * earlier = 5, and the after query yields 7 then 9, giving later = 9. For `msgVkId` 8, which
     * is not stored, the results are earlier = 7 and later = 9.
     */
    fun getNeighbourMessagesByVkId(dialogId: Int, msgVkId: Int): Nearest<HistoryEntry> {
        val sqlBefore = """
            SELECT *
            FROM messages_history
            WHERE dialog_id = $dialogId AND vk_id <= $msgVkId
            ORDER BY vk_id DESC
            LIMIT 2
            """
        val sqlAfter = """
            SELECT *
            FROM messages_history
            WHERE dialog_id = $dialogId AND vk_id >= $msgVkId
            ORDER BY vk_id ASC
            LIMIT 2
            """
        val db = env.database
        return db.withDatabase {
            val earlierResult = rawQuery(sqlBefore).use { earlier ->
                val result = ArrayList<HistoryEntry>(earlier.count)
                if (earlier.moveToFirst()) {
                    while (!earlier.isAfterLast) {
                        result.add(readMessage(earlier))
                        earlier.moveToNext()
                    }
                }
                result
            }
            val laterResult = rawQuery(sqlAfter).use { later ->
                val result = ArrayList<HistoryEntry>(later.count)
                if (later.moveToFirst()) {
                    while (!later.isAfterLast) {
                        result.add(readMessage(later))
                        later.moveToNext()
                    }
                }
                result
            }
            val neighbours = Nearest<HistoryEntry>()
            neighbours.earlier = null
            neighbours.later = null
            // The queries include the message itself, so skip it when it comes first
            if (earlierResult.isNotEmpty()) {
                val first = earlierResult[0]
                val second = earlierResult.getOrNull(1)
                neighbours.earlier = if (msgVkId != first.vkId) first else second
            }
            if (laterResult.isNotEmpty()) {
                val first = laterResult[0]
                val second = laterResult.getOrNull(1)
                neighbours.later = if (msgVkId != first.vkId) first else second
            }
            neighbours
        }
    }

    /**
     * Uses the same two-row approach as the vk-id version, but takes the rows from
     * `queryMessagesByWeight` and compares by weight. An entry whose weight equals `weight` is
     * skipped in favour of the row after it.
     */
    fun getNeighbourMessagesByWeight(dialogId: Int, weight: Peer): Nearest<HistoryEntry> {
        val db = env.database
        return db.withDatabase {
            val earlierResult = queryMessagesByWeight(dialogId, weight, Direction.BEFORE, 2)
            val laterResult = queryMessagesByWeight(dialogId, weight, Direction.AFTER, 2)
            val neighbours = Nearest<HistoryEntry>()
            neighbours.earlier = null
            neighbours.later = null
            if (earlierResult.isNotEmpty()) {
                val first = earlierResult[0]
                val second = earlierResult.getOrNull(1)
                neighbours.earlier = if (weight.getValue() != first.weight.getValue()) first else second
            }
            if (laterResult.isNotEmpty()) {
                val first = laterResult[0]
                val second = laterResult.getOrNull(1)
                neighbours.later = if (weight.getValue() == first.weight.getValue()) second else first
            }
            neighbours
        }
    }

    /**
     * Looks at up to 100 entries from `weight` in `direction`, then fetches their senders in one
     * call by local id. The result follows the history order and has one member per message, so
     * the same member can appear more than once. Entries without a known sender are left out.
     */
    fun getMembersByWeight(
        dialogId: Int,
        weight: Peer,
        direction: Direction,
        phaseId: Int
    ): List<Member> {
        val historyEntries = queryMessagesByWeight(dialogId, weight, direction, 100)
        val localIds = IntArrayList(historyEntries.size)
        historyEntries.forEach { localIds.add(it.localId) }
        val members = env.storage.messagesDelegate.entryDelegate.getSendersByLocalIds(localIds)
        val result = ArrayList<Member>()
        historyEntries.forEach { historyEntry ->
            val member = members[historyEntry.localId]
            if (member != null) {
                result.add(member)
            }
        }
        return result.toList()
    }

    // Rebuilds the latest visible history entry of each given dialog
    private fun updateLatestDialogs(dialogsIds: IntCollection) {
        // An empty collection returns before any SQL runs.
        if (dialogsIds.isEmpty()) {
            return
        }
        // All latest rows of the given dialogs are removed first. The insert then adds at most one
        // row per dialog.
        val sqlDelete = """
            DELETE FROM messages_history_latest
            WHERE dialog_id IN(${dialogsIds.join(",")})
            """
        // Copies the highest-weight entry with `is_hidden = 0` from `messages_history`. A dialog
        // whose entries are all hidden ends up with no latest row.
        val sqlInsert = """
            INSERT INTO messages_history_latest(dialog_id,local_id,vk_id,cnv_msg_id,time,is_hidden,weight,has_space_before,has_space_after,phase_id)
            SELECT dialog_id,local_id,vk_id,cnv_msg_id,time,is_hidden,weight,has_space_before,has_space_after,phase_id
            FROM messages_history
            WHERE dialog_id = ? AND is_hidden = 0
            ORDER BY weight DESC
            LIMIT 1
            """
        val db = env.database
        db.withDatabase {
            execSQL(sqlDelete)
            val stmt = compileStatement(sqlInsert)
            // The single compiled statement is reused for every dialog id. Only the bound id
            // changes between inserts.
            dialogsIds.forEach { dialogId ->
                stmt.bindLong(1, dialogId.toLong())
                stmt.executeInsert()
                stmt.clearBindings()
            }
            stmt.close()
        }
    }

    /**
     * Changes only the latest row whose `vk_id` and dialog match, so a dialog whose latest entry
     * has a different `vk_id` is left as it is.
     */
    private fun updateLatestPhase(dialogId: Int, vkId: Int, phase: Int) {
        val sql = "UPDATE messages_history_latest SET phase_id = ? WHERE vk_id = ? AND dialog_id = ?"
        env.database.execSQL(sql, arrayOf(phase, vkId, dialogId))
    }

    companion object {
        /**
         * Reads columns by name, so the column order of `SELECT *` does not matter. The
         * constructor takes `weight` before the two spacing flags, so the arguments are passed in
         * that order rather than in the order they are read.
         */
        private fun readMessage(cursor: Cursor): HistoryEntry {
            val dialogId = cursor.readInt("dialog_id")
            val localId = cursor.readInt("local_id")
            val vkId = cursor.readInt("vk_id")
            val cnvMsgId = cursor.readInt("cnv_msg_id")
            val time = cursor.readLong("time")
            val isHidden = cursor.readBoolean("is_hidden")
            val hasSpaceBefore = cursor.readBoolean("has_space_before")
            val hasSpaceAfter = cursor.readBoolean("has_space_after")
            val weight = Peer(cursor.readLong("weight"))
            val phaseId = cursor.readInt("phase_id")
            return HistoryEntry(
                dialogId,
                localId,
                vkId,
                cnvMsgId,
                time,
                isHidden,
                weight,
                hasSpaceBefore,
                hasSpaceAfter,
                phaseId
            )
        }

        /**
         * Reads only the first column of each row as an int, which suits single-column queries
         * such as the DISTINCT `dialog_id` query in `deleteMessages`.
         */
        private fun readIds(cursor: Cursor): IntArrayList {
            val result = IntArrayList(cursor.count)
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    result.add(cursor.getInt(0))
                    cursor.moveToNext()
                }
            }
            return result
        }
    }

}
