/*
 * Keeps each chat's member rows in dialog_members and one phase number per chat in
 * dialog_members_meta. getMembers rebuilds DialogMember objects from every column of a chat's
 * rows. putMembers clears the chat's rows and rewrites them through saveMembers in one
 * transaction; saveMembers alone only adds or overwrites. setAdmin and removeMember pick a single
 * row by dialog id, member type and member id. Member types go to the database through
 * MemberType.toInt and come back through MemberType.fromInt, and flags are stored as 1/0.
 */
package com.vk.im.engine.internal.storage.delegates.dialogs.members

import android.content.ContentValues
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.dialogs.DialogMembersList

/**
 * The members of chats (dialog_members) and the storage phase each chat's list was loaded in
 * (dialog_members_meta).
 */
class ChatMembersStorage(private val env: StorageContext) {

    /**
     * A chat with no stored rows gives an empty DialogMembersList. Each row becomes one
     * DialogMember, with both the member and the inviter rebuilt from their type and id columns.
     */
    fun getMembers(dialogId: Int): DialogMembersList {
        val cursor = env.database.rawQuery("SELECT * FROM dialog_members WHERE dialog_id = ?", arrayOf(dialogId.toString()))
        val members = ArrayList<DialogMember>(cursor.count)
        cursor.use {
            while (it.moveToNext()) {
                members.add(DialogMember(
                    member = Member(MemberType.fromInt(SqliteCursorValues.getInt(it, "member_type")), SqliteCursorValues.getInt(it, "member_id")),
                    invitedBy = Member(MemberType.fromInt(SqliteCursorValues.getInt(it, "invited_by_type")), SqliteCursorValues.getInt(it, "invited_by_id")),
                    joinTime = SqliteCursorValues.getLong(it, "join_date"),
                    isAdmin = SqliteCursorValues.getBoolean(it, "is_admin"),
                    canKick = SqliteCursorValues.getBoolean(it, "can_kick")))
            }
        }
        return DialogMembersList(members)
    }

    /** Replaces the stored members of the chat. */
    fun putMembers(dialogId: Int, list: DialogMembersList?) {
        // The delete comes first so that members missing from the new list do not survive. Both
        // steps run inside the same inTransaction call.
        SqliteCursorValues.inTransaction(env.database) { db ->
            db.delete("dialog_members", "dialog_id = ?", arrayOf(dialogId.toString()))
            // With a null list only the delete takes effect, so the chat ends with no stored
            // members.
            saveMembers(dialogId, list)
        }
    }

    /** Adds the members to the stored ones of the chat (a stored member is replaced). */
    fun saveMembers(dialogId: Int, list: DialogMembersList?) {
        // The statement is compiled once and rebound for each member. All eight parameters are set
        // on every pass, so no value carries over from the previous member.
        val ins = env.database.compileStatement("INSERT OR REPLACE INTO dialog_members(dialog_id, member_type, member_id, invited_by_type, invited_by_id, join_date, is_admin, can_kick) VALUES(?,?,?,?,?,?,?,?)")
        list?.forEach { m ->
            ins.bindLong(1, dialogId.toLong())
            ins.bindLong(2, m.member.type.toInt().toLong())
            ins.bindLong(3, m.member.id.toLong())
            ins.bindLong(4, m.invitedBy.type.toInt().toLong())
            ins.bindLong(5, m.invitedBy.id.toLong())
            ins.bindLong(6, m.joinTime)
            // Booleans are written as 1 or 0, which is what getBoolean reads back in getMembers.
            ins.bindLong(7, if (m.isAdmin) 1L else 0L)
            ins.bindLong(8, if (m.canKick) 1L else 0L)
            ins.executeInsert()
        }
        ins.close()
    }

    /**
     * A null member is a no-op. Only is_admin of an existing row changes; a member with no stored
     * row gets no row inserted.
     */
    fun setAdmin(dialogId: Int, member: Member?, isAdmin: Boolean) {
        member ?: return
        val values = ContentValues()
        values.put("is_admin", if (isAdmin) 1 else 0)
        env.database.update("dialog_members", values, "dialog_id = ? AND member_type = ? AND member_id = ?",
            arrayOf(dialogId.toString(), member.type.toInt().toString(), member.id.toString()))
    }

    /**
     * A null member is a no-op. Other members of the chat and its dialog_members_meta row are left
     * as they are.
     */
    fun removeMember(dialogId: Int, member: Member?) {
        member ?: return
        env.database.delete("dialog_members", "dialog_id = ? AND member_type = ? AND member_id = ?",
            arrayOf(dialogId.toString(), member.type.toInt().toString(), member.id.toString()))
    }

    /** The storage phase the chat's members were loaded in; none while they never were. */
    fun getSyncPhase(dialogId: Int): Int? {
        val cursor = env.database.rawQuery("SELECT phase_id FROM dialog_members_meta WHERE dialog_id = ?", arrayOf(dialogId.toString()))
        return SqliteCursorValues.readFirstIntOrNull(cursor)
    }

    fun setSyncPhase(dialogId: Int, phase: Int) {
        // This pairs with getSyncPhase. For example, setSyncPhase(7, 3) writes the row (7, 3), and
        // getSyncPhase(7) then reads back 3.
        val stm = env.database.compileStatement("INSERT OR REPLACE INTO dialog_members_meta(dialog_id, phase_id) VALUES(?,?)")
        stm.bindLong(1, dialogId.toLong())
        stm.bindLong(2, phase.toLong())
        stm.executeInsert()
        stm.close()
    }
}
