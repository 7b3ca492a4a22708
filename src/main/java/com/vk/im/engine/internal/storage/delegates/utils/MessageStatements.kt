/*
 * Builds the 26-parameter INSERT OR REPLACE for the messages table and fills it for one Msg.
 * compileInsert is called once per batch, and bind is called for each message.
 * MsgStorageUtils.readMsg reads the same columns back and uses the type column to pick the
 * subclass. Some columns are shared between subclasses: title holds a chat title or a caption, and
 * member_type/member_id hold the invited or kicked member.
 */
package com.vk.im.engine.internal.storage.delegates.utils

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgChatAvatarUpdate
import com.vk.im.engine.models.messages.MsgChatCreate
import com.vk.im.engine.models.messages.MsgChatMemberInvite
import com.vk.im.engine.models.messages.MsgChatMemberKick
import com.vk.im.engine.models.messages.MsgChatTitleUpdate
import com.vk.im.engine.models.messages.MsgFromUser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** The insert of one row of the messages table, the message's own fields in their columns. */
object MessageStatements {

    @JvmStatic
    fun compileInsert(db: SQLiteDatabase): SQLiteStatement = db.compileStatement("""
        INSERT OR REPLACE INTO messages(
            local_id, vk_id, dialog_id, cnv_msg_id, random_id, time, weight, from_member_type, from_member_id,
            is_incoming, is_important, is_hidden, is_edited, sync_state, phase_id, type,
            title, avatar, member_type, member_id, body, payload, attach, fwd, ref, ref_source)
        VALUES(?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?)
        """)

    @JvmStatic
    fun bind(stm: SQLiteStatement, msg: Msg) {
        // Clearing is needed because the statement is reused and columns 17–26 are bound only for
        // some types. Without it, a MsgChatCreate bound after a MsgFromUser would keep that
        // message's body, attach and fwd values.
        stm.clearBindings()
        stm.bindLong(1, msg.localId.toLong())
        stm.bindLong(2, msg.vkId.toLong())
        stm.bindLong(3, msg.dialogId.toLong())
        stm.bindLong(4, msg.cnvMsgId.toLong())
        stm.bindLong(5, msg.randomId.toLong())
        stm.bindLong(6, msg.time)
        // The weight is stored as the raw long of its getValue(); readMsg wraps it again in Peer.
        stm.bindLong(7, msg.weight.getValue())
        stm.bindLong(8, msg.from.type.toInt().toLong())
        stm.bindLong(9, msg.from.id.toLong())
        stm.bindLong(10, msg.isIncoming.toLong())
        stm.bindLong(11, msg.isImportant.toLong())
        stm.bindLong(12, msg.isHidden.toLong())
        stm.bindLong(13, msg.isEdited.toLong())
        stm.bindLong(14, msg.syncState.id.toLong())
        stm.bindLong(15, msg.phaseId.toLong())
        // readMsg matches on this simple name. Renaming a message class would make its stored rows
        // read back as MsgUnsupported.
        stm.bindString(16, msg.javaClass.simpleName)
        // Types that are not listed, such as MsgPin or MsgJoinByLink, bind only columns 1–16 and
        // leave the rest NULL.
        when (msg) {
            is MsgChatCreate -> stm.bindString(17, msg.chatTitle)
            is MsgChatTitleUpdate -> stm.bindString(17, msg.chatTitle)
            is MsgChatAvatarUpdate -> stm.bindBlob(18, Serializer.serialize(msg.avatar))
            is MsgChatMemberInvite -> {
                stm.bindLong(19, msg.member.type.toInt().toLong())
                stm.bindLong(20, msg.member.id.toLong())
            }
            is MsgChatMemberKick -> {
                stm.bindLong(19, msg.member.type.toInt().toLong())
                stm.bindLong(20, msg.member.id.toLong())
            }
            is MsgFromUser -> {
                stm.bindString(17, msg.caption)
                stm.bindString(21, msg.text)
                stm.bindString(22, msg.payload)
                // Attaches and forwards are written as stream-parcelable lists into blobs, the
                // format readStreamParcelableList reads in MsgStorageUtils.
                stm.bindBlob(23, list { it.writeStreamParcelableList(msg.attaches) })
                stm.bindBlob(24, list { it.writeStreamParcelableList(msg.forwards) })
                stm.bindString(25, msg.ref)
                stm.bindString(26, msg.refSource)
            }
        }
    }

    /**
     * Runs the block against a Serializer over an in-memory stream and returns the bytes it wrote.
     */
    private fun list(block: (Serializer) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        block(Serializer.forOutput(DataOutputStream(bytes)))
        return bytes.toByteArray()
    }

    private fun Boolean.toLong(): Long = if (this) 1L else 0L
}
