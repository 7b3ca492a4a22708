/*
 * Turns a cursor row of the messages table back into a Msg. First it chooses and fills the
 * subclass named in the type column from the type-specific columns. Then it sets the fields every
 * message has. Blobs are read through Serializer: attaches and forwards as stream-parcelable
 * lists, the avatar as one serialized ImageList. The column names must match what
 * MessageStatements writes.
 */
package com.vk.im.engine.internal.storage.delegates.utils

import android.database.Cursor
import com.vk.core.serialize.Serializer
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgChatAvatarRemove
import com.vk.im.engine.models.messages.MsgChatAvatarUpdate
import com.vk.im.engine.models.messages.MsgChatCreate
import com.vk.im.engine.models.messages.MsgChatMemberInvite
import com.vk.im.engine.models.messages.MsgChatMemberKick
import com.vk.im.engine.models.messages.MsgChatTitleUpdate
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgJoinByLink
import com.vk.im.engine.models.messages.MsgPin
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.models.messages.MsgUnPin
import com.vk.im.engine.models.messages.MsgUnsupported
import java.io.ByteArrayInputStream
import java.io.DataInputStream

/** Reads a message back from a row of the messages table (the columns MessageStatements fills). */
object MsgStorageUtils {

    /**
     * The cursor must be positioned on a row and must include every column named here, as a SELECT
     * * on messages does.
     */
    @JvmStatic
    fun readMsg(c: Cursor): Msg {
        // The type name selects the subclass. A name not listed here gives MsgUnsupported, which
        // still receives the common fields below.
        val msg: Msg = when (SqliteCursorValues.getString(c, "type")) {
            "MsgFromUser" -> MsgFromUser().apply {
                // title holds the caption for a MsgFromUser but the chat title for MsgChatCreate
                // and MsgChatTitleUpdate.
                caption = SqliteCursorValues.getString(c, "title")
                text = SqliteCursorValues.getString(c, "body")
                payload = SqliteCursorValues.getString(c, "payload")
                // A NULL attach or fwd blob, or a read that returns null, gives an empty list,
                // through list().
                setAttaches(list(SqliteCursorValues.getBlob(c, "attach")) { it.readStreamParcelableList<Attach>(Attach::class.java.classLoader) })
                setFwdMessages(list(SqliteCursorValues.getBlob(c, "fwd")) { it.readStreamParcelableList<FwdMsg>(FwdMsg::class.java.classLoader) })
                ref = SqliteCursorValues.getString(c, "ref")
                refSource = SqliteCursorValues.getString(c, "ref_source")
            }
            "MsgChatCreate" -> MsgChatCreate().apply { chatTitle = SqliteCursorValues.getString(c, "title") }
            "MsgChatTitleUpdate" -> MsgChatTitleUpdate().apply { chatTitle = SqliteCursorValues.getString(c, "title") }
            "MsgChatAvatarUpdate" -> MsgChatAvatarUpdate().apply {
                // A message saved without an avatar blob reads back with an empty ImageList rather
                // than null.
                avatar = SqliteCursorValues.getBlob(c, "avatar")
                    ?.let { Serializer.deserialize<ImageList>(it, ImageList::class.java.classLoader) } ?: ImageList()
            }
            "MsgChatAvatarRemove" -> MsgChatAvatarRemove()
            "MsgChatMemberInvite" -> MsgChatMemberInvite().apply { member = member(c) }
            "MsgChatMemberKick" -> MsgChatMemberKick().apply { member = member(c) }
            "MsgPin" -> MsgPin()
            "MsgUnPin" -> MsgUnPin()
            "MsgJoinByLink" -> MsgJoinByLink()
            else -> MsgUnsupported()
        }
        // The common fields are set after the subclass-specific ones, so they apply to every
        // branch, including MsgUnsupported.
        msg.localId = SqliteCursorValues.getInt(c, "local_id")
        msg.vkId = SqliteCursorValues.getInt(c, "vk_id")
        msg.dialogId = SqliteCursorValues.getInt(c, "dialog_id")
        msg.cnvMsgId = SqliteCursorValues.getInt(c, "cnv_msg_id")
        msg.randomId = SqliteCursorValues.getInt(c, "random_id")
        msg.time = SqliteCursorValues.getLong(c, "time")
        // weight was written as the long from getValue(), and Peer wraps it back.
        msg.weight = Peer(SqliteCursorValues.getLong(c, "weight"))
        msg.from = Member(MemberType.fromInt(SqliteCursorValues.getInt(c, "from_member_type")), SqliteCursorValues.getInt(c, "from_member_id"))
        msg.isIncoming = SqliteCursorValues.getBoolean(c, "is_incoming")
        msg.isImportant = SqliteCursorValues.getBoolean(c, "is_important")
        msg.isHidden = SqliteCursorValues.getBoolean(c, "is_hidden")
        msg.isEdited = SqliteCursorValues.getBoolean(c, "is_edited")
        // The stored sync_state is the id written by MessageStatements, mapped back through
        // MsgSyncState.fromInt.
        msg.syncState = MsgSyncState.fromInt(SqliteCursorValues.getInt(c, "sync_state"))
        msg.phaseId = SqliteCursorValues.getInt(c, "phase_id")
        return msg
    }

    /**
     * MsgChatMemberInvite and MsgChatMemberKick share the member_type and member_id columns.
     */
    private fun member(c: Cursor) =
        Member(MemberType.fromInt(SqliteCursorValues.getInt(c, "member_type")), SqliteCursorValues.getInt(c, "member_id"))

    /**
     * When the blob is null the read callback is never run, so the Serializer is created only for
     * real data.
     */
    private fun <T> list(blob: ByteArray?, read: (Serializer) -> List<T>?): List<T> =
        if (blob == null) emptyList() else read(Serializer.forInput(DataInputStream(ByteArrayInputStream(blob)))) ?: emptyList()
}
