package com.vk.im.engine.internal.storage.delegates.messages.entry

import android.util.SparseArray
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.internal.storage.delegates.utils.MessageStatements
import com.vk.im.engine.internal.storage.delegates.utils.MsgStorageUtils
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection

/** The messages table. */
class MessageEntryStorage(private val env: StorageContext) {

    /** The sender of each stored message, by local id. */
    fun getSendersByLocalIds(localIds: IntCollection): SparseArray<Member> {
        if (localIds.isEmpty) return SparseArray(0)
        val sql = "SELECT local_id, from_member_type, from_member_id FROM messages WHERE local_id IN(${SqliteCursorValues.params(localIds.size())})"
        val cursor = SqliteCursorValues.query(env.database, sql, *localIds.toArray().toTypedArray())
        val result = SparseArray<Member>(cursor.count)
        cursor.use {
            while (it.moveToNext()) {
                result.put(it.getInt(0), Member(MemberType.fromInt(it.getInt(1)), it.getInt(2)))
            }
        }
        return result
    }

    fun getByLocalId(localId: Int): Msg? = getByLocalIds(IntArrayList.of(localId)).get(localId)

    fun getByLocalIds(localIds: IntCollection): SparseArray<Msg> {
        if (localIds.isEmpty) return SparseArray(0)
        val cursor = SqliteCursorValues.query(env.database, "SELECT * FROM messages WHERE local_id IN(${SqliteCursorValues.params(localIds.size())})", *localIds.toArray().toTypedArray())
        val result = SparseArray<Msg>(cursor.count)
        cursor.use {
            while (it.moveToNext()) {
                val msg = MsgStorageUtils.readMsg(it)
                result.put(msg.localId, msg)
            }
        }
        return result
    }

    /** Writes the messages (a message with a stored local id replaces it), their search text and their attaches' contents. */
    fun put(msgs: Collection<Msg>) {
        if (msgs.isEmpty()) return
        SqliteCursorValues.inTransaction(env.database) { db ->
            val ins = MessageStatements.compileInsert(db)
            val delSearch = db.compileStatement("DELETE FROM messages_search WHERE local_id = ?")
            val insSearch = db.compileStatement("INSERT INTO messages_search(local_id, body) VALUES(?,?)")
            val delAttaches = db.compileStatement("DELETE FROM message_attaches WHERE msg_local_id = ?")
            val insAttach = db.compileStatement("INSERT INTO message_attaches(msg_local_id, attach_local_id, content_type, content_id, content_owner_id) VALUES(?,?,?,?,?)")
            msgs.forEach { msg ->
                MessageStatements.bind(ins, msg)
                ins.executeInsert()
                delSearch.bindLong(1, msg.localId.toLong())
                delSearch.executeUpdateDelete()
                insSearch.bindLong(1, msg.localId.toLong())
                insSearch.bindString(2, ((msg as? MsgFromUser)?.text ?: "").toLowerCase())
                insSearch.executeInsert()
                delAttaches.bindLong(1, msg.localId.toLong())
                delAttaches.executeUpdateDelete()
                (msg as? MsgFromUser)?.getAllAttaches(true)?.forEach { attach ->
                    val content = contentOf(attach) ?: return@forEach
                    insAttach.bindLong(1, msg.localId.toLong())
                    insAttach.bindLong(2, attach.localId.toLong())
                    insAttach.bindLong(3, content[0].toLong())
                    insAttach.bindLong(4, content[1].toLong())
                    insAttach.bindLong(5, content[2].toLong())
                    insAttach.executeInsert()
                }
            }
            ins.close()
            delSearch.close()
            insSearch.close()
            delAttaches.close()
            insAttach.close()
        }
    }

    /** Deletes the messages the condition selects, with their search text. */
    fun deleteByCondition(condition: MsgCondition) {
        val localIds = IntArrayList()
        SqliteCursorValues.query(env.database, condition.toSql()).use { while (it.moveToNext()) localIds.add(it.getInt(0)) }
        SqliteCursorValues.inTransaction(env.database) { db ->
            for (sql in listOf("DELETE FROM messages_search WHERE local_id = ?", "DELETE FROM message_attaches WHERE msg_local_id = ?",
                    "DELETE FROM messages WHERE local_id = ?")) {
                val del = db.compileStatement(sql)
                localIds.forEach { del.bindLong(1, it.toLong()); del.executeUpdateDelete() }
                del.close()
            }
        }
    }

    /** The stored messages with these server ids, by server id. */
    fun getByVkIds(vkIds: Collection<Int>): Map<Int, Msg> =
        if (vkIds.isEmpty()) emptyMap() else query("SELECT * FROM messages WHERE vk_id IN(${SqliteCursorValues.params(vkIds.size)})", *vkIds.map { it.toString() }.toTypedArray()).associateBy { it.vkId }

    /** The stored messages with these random ids in one of the sync states, by random id. */
    fun getByRandomIds(randomIds: IntCollection, syncStates: Collection<MsgSyncState>): Map<Int, Msg> =
        if (randomIds.isEmpty || syncStates.isEmpty()) emptyMap() else query(
            "SELECT * FROM messages WHERE random_id IN(${SqliteCursorValues.params(randomIds.size())}) " +
                "AND sync_state IN(${SqliteCursorValues.params(syncStates.size)})",
            *(randomIds.toArray().map { it.toString() } + syncStates.map { it.id.toString() }).toTypedArray()).associateBy { it.randomId }

    /** The stored message of the dialog with this id in the conversation (cnv_msg_id). */
    fun findByCnvMsgId(dialogId: Int, cnvMsgId: Int): Msg? =
        query("SELECT * FROM messages WHERE dialog_id = ? AND cnv_msg_id = ?", dialogId.toString(), cnvMsgId.toString()).firstOrNull()

    /** The stored messages that hold (in their own attaches or forwards) an attach of this class with this content id and owner. */
    fun findWithAttach(clazz: Class<out Attach>, contentId: Int, contentOwnerId: Int): List<Msg> =
        query("SELECT * FROM messages WHERE local_id IN(SELECT msg_local_id FROM message_attaches " +
            "WHERE content_type = ? AND content_id = ? AND content_owner_id = ?)",
            CONTENT_TYPES.indexOf(clazz).toString(), contentId.toString(), contentOwnerId.toString())

    /** The attach with this local id of a message not sent yet (its uploads run while it is being sent), or null. */
    fun getAttach(attachLocalId: Int): Attach? =
        getByAttachLocalId(attachLocalId)?.attaches?.firstOrNull { it.localId == attachLocalId }

    /** Sets the sync state of an attach of a message not sent yet and stores the message again. */
    fun updateSyncState(attachLocalId: Int, state: AttachSyncState) {
        val msg = getByAttachLocalId(attachLocalId) ?: return
        msg.attaches.filter { it.localId == attachLocalId }.forEach { it.syncState = state }
        put(listOf(msg))
    }

    /** The message not sent yet that holds the attach with this local id, or null. */
    fun getByAttachLocalId(attachLocalId: Int): MsgFromUser? =
        query("SELECT * FROM messages WHERE sync_state != ?", MsgSyncState.DONE.id.toString())
            .filterIsInstance<MsgFromUser>()
            .firstOrNull { msg -> msg.attaches.any { it.localId == attachLocalId } }

    /** Content type, id and owner of an attach whose content the server identifies by id, or null. */
    private fun contentOf(attach: Attach): IntArray? = when (attach) {
        is AttachPoll -> intArrayOf(CONTENT_TYPES.indexOf(AttachPoll::class.java), attach.poll.id, attach.poll.ownerId)
        else -> null
    }

    private fun query(sql: String, vararg args: String): List<Msg> {
        val cursor = env.database.rawQuery(sql, args)
        val result = ArrayList<Msg>(cursor.count)
        cursor.use { while (it.moveToNext()) result.add(MsgStorageUtils.readMsg(it)) }
        return result
    }

    private companion object {
        /** content_type of message_attaches: the index of the attach class here. */
        val CONTENT_TYPES: List<Class<out Attach>> = listOf(AttachPoll::class.java)
    }
}
