/*
 * Keeps DialogEntry models as rows of the dialogs table and keeps the dialogs-list paging state in
 * the key-value storage. put binds every field into one INSERT OR REPLACE by position. Each
 * optional part (bar, chat settings, keyboard) becomes an *_exists flag plus its columns, and
 * lists are serialised into blobs with Serializer. read reverses this by column name, so bind
 * indexes must stay aligned with the column list of INSERT, and each blob layout written by write
 * must match what read expects. The pinned-message, visibility and push setters update columns in
 * place without loading the row.
 */
package com.vk.im.engine.internal.storage.delegates.dialogs.entry

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import android.util.SparseArray
import com.vk.core.serialize.Serializer
import com.vk.core.sqlite.SqliteCursorValues
import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.internal.storage.dialogmodel.DialogEntry
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.WritePermission
import com.vk.im.engine.models.conversations.BotButton
import com.vk.im.engine.models.conversations.BotKeyboard
import com.vk.im.engine.models.conversations.PushSettings
import com.vk.im.engine.models.dialogs.ChatSettings
import com.vk.im.engine.models.dialogs.ConversationBar
import com.vk.im.engine.models.dialogs.DialogHistoryFlags
import com.vk.im.engine.models.messages.PinnedMsg
import com.vk.im.engine.utils.collection.IntCollection
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * The dialogs table: one row per dialog, its settings, bar, chat settings and bot keyboard in
 * their columns.
 */
class DialogEntryStorage(private val env: StorageContext) {

    fun getByIds(ids: IntCollection): SparseArray<DialogEntry> {
        // Empty input returns at once without running a query.
        if (ids.isEmpty) return SparseArray(0)
        // One placeholder per id. The result is keyed by dialog id, and ids without a row are
        // simply absent from it.
        val cursor = SqliteCursorValues.query(env.database, "SELECT * FROM dialogs WHERE id IN(${SqliteCursorValues.params(ids.size())})", *ids.toArray().toTypedArray())
        val result = SparseArray<DialogEntry>(cursor.count)
        cursor.use {
            while (it.moveToNext()) {
                val entry = read(it)
                result.put(entry.id, entry)
            }
        }
        return result
    }

    /**
     * null when the dialog has no row.
     */
    fun getDialog(dialogId: Int): DialogEntry? =
        SqliteCursorValues.query(env.database, "SELECT * FROM dialogs WHERE id = ?", dialogId).use { if (it.moveToFirst()) read(it) else null }

    /**
     * A missing row, or a null count, reads as 0 and so gives false.
     */
    fun hasPinnedMsg(dialogId: Int): Boolean =
        SqliteCursorValues.readFirstIntOrNull(SqliteCursorValues.query(env.database,
            "SELECT COUNT(*) FROM dialogs WHERE id = ? AND pinned_msg IS NOT NULL", dialogId)) ?: 0 > 0

    /** Whether the dialog's pinned message is the one with conversation message id [cnvMsgId]. */
    fun isPinnedMsg(dialogId: Int, cnvMsgId: Int): Boolean =
        SqliteCursorValues.readFirstIntOrNull(SqliteCursorValues.query(env.database,
            "SELECT COUNT(*) FROM dialogs WHERE id = ? AND pinned_msg_cnv_msg_id = ?", dialogId, cnvMsgId)) ?: 0 > 0

    /** Stores (or with null clears) the pinned message, leaving its visibility as it is. */
    fun setPinnedMsg(dialogId: Int, pinned: PinnedMsg?) {
        // pinned_msg_cnv_msg_id is kept beside the blob so that isPinnedMsg can match without
        // deserialising the blob; null clears both columns together.
        val stm = env.database.compileStatement("UPDATE dialogs SET pinned_msg = ?, pinned_msg_cnv_msg_id = ? WHERE id = ?")
        if (pinned == null) {
            stm.bindNull(1)
            stm.bindNull(2)
        } else {
            stm.bindBlob(1, Serializer.serialize(pinned))
            stm.bindLong(2, pinned.cnvMsgId.toLong())
        }
        stm.bindLong(3, dialogId.toLong())
        stm.executeUpdateDelete()
        stm.close()
    }

    fun setPinnedMsg(dialogId: Int, pinned: PinnedMsg?, visible: Boolean) {
        // Two separate statements: content first, then the visibility flag.
        setPinnedMsg(dialogId, pinned)
        setPinnedMsgVisible(dialogId, visible)
    }

    /**
     * Clearing the pin also hides it.
     */
    fun removePinnedMsg(dialogId: Int) = setPinnedMsg(dialogId, null, false)

    fun setPinnedMsgVisible(dialogId: Int, visible: Boolean) {
        // Visibility is stored as 1 or 0.
        env.database.execSQL("UPDATE dialogs SET pinned_msg_visible = ? WHERE id = ?", arrayOf<Any>(if (visible) 1 else 0, dialogId))
    }

    /** The stored dialog with the latest last message, if any. */
    fun getLatest(): DialogEntry? {
        // Latest means the highest last_msg_vk_id; a null result means the table is empty.
        val cursor = SqliteCursorValues.query(env.database, "SELECT * FROM dialogs ORDER BY last_msg_vk_id DESC LIMIT 1")
        return cursor.use { if (it.moveToFirst()) read(it) else null }
    }

    /** The paging state of the dialogs list (kept in the key-value storage). */
    fun getHistoryFlags(): DialogHistoryFlags? {
        val kv = env.storage.keyValueDelegate
        // A missing fully-loaded flag means no paging state was ever saved, so null is returned;
        // the offset defaults to 0.
        val loaded = kv.getBoolean(KEY_FULLY_LOADED) ?: return null
        return DialogHistoryFlags(loaded, kv.getInt(KEY_OFFSET, 0))
    }

    fun setHistoryFlags(flags: DialogHistoryFlags) {
        val kv = env.storage.keyValueDelegate
        kv.putBoolean(KEY_FULLY_LOADED, flags.isFullyLoaded)
        kv.putInt(KEY_OFFSET, flags.offset)
    }

    /** The weight of the oldest dialog the last refresh loaded; none clears it. */
    fun setPeer(peer: Peer?) {
        if (peer == null) env.storage.keyValueDelegate.remove(KEY_PEER) else env.storage.keyValueDelegate.putLong(KEY_PEER, peer.getValue())
    }

    /** Marks that the last refresh reached the end of the list, in storage phase [flags]. */
    fun setFlags(flags: Int) {
        // isEndReached checks only that the key exists, so any stored value, even 0, counts as
        // reached.
        env.storage.keyValueDelegate.putInt(KEY_END_REACHED, flags)
    }

    fun resetFlags() {
        // Removing the key makes isEndReached false again.
        env.storage.keyValueDelegate.remove(KEY_END_REACHED)
    }

    /** Whether the last refresh reached the end of the dialogs list. */
    fun isEndReached(): Boolean = env.storage.keyValueDelegate.getInt(KEY_END_REACHED) != null

    /** The server push settings of every stored dialog. */
    fun setPushSettings(settings: PushSettings) {
        // There is no WHERE clause, so every stored dialog is updated.
        env.database.execSQL("UPDATE dialogs SET push_server_is_use_sound = ?, push_server_disabled_until = ?",
            arrayOf<Any>(settings.isUseSound.toLong(), settings.disabledUntil))
    }

    /** The server push settings of one dialog. */
    fun setPushSettings(dialogId: Int, settings: PushSettings) {
        env.database.execSQL("UPDATE dialogs SET push_server_is_use_sound = ?, push_server_disabled_until = ? WHERE id = ?",
            arrayOf<Any>(settings.isUseSound.toLong(), settings.disabledUntil, dialogId))
    }

    /** The push settings of one dialog changed on this device and not yet sent; null when none are pending. */
    fun setLocalPushSettings(dialogId: Int, settings: PushSettings?) {
        // Both local columns are nulled together; read treats a null push_local_is_use_sound as
        // "no local settings".
        if (settings == null) {
            env.database.execSQL("UPDATE dialogs SET push_local_is_use_sound = NULL, push_local_disabled_until = NULL WHERE id = ?",
                arrayOf<Any>(dialogId))
        } else {
            env.database.execSQL("UPDATE dialogs SET push_local_is_use_sound = ?, push_local_disabled_until = ? WHERE id = ?",
                arrayOf<Any>(settings.isUseSound.toLong(), settings.disabledUntil, dialogId))
        }
    }

    fun setMembersCount(dialogId: Int, count: Int) {
        // Read-modify-write that does nothing for an unknown dialog. A dialog without chat
        // settings keeps them null, so no count is stored there; the whole row is then rewritten
        // through put.
        val e = getDialog(dialogId) ?: return
        put(listOf(e.copy(chatSettings = e.chatSettings?.copy(membersCount = count))))
    }

    fun put(entries: Collection<DialogEntry>) {
        // Empty input returns without opening a transaction. Otherwise all rows share one
        // transaction and one compiled statement.
        if (entries.isEmpty()) return
        SqliteCursorValues.inTransaction(env.database) { db ->
            val stm = db.compileStatement(INSERT)
            entries.forEach {
                bind(stm, it)
                stm.executeInsert()
                // Needed because bind leaves optional columns unbound when their part is absent.
                // Without it, a row lacking local push, pinned message, bar, chat settings or
                // keyboard would keep the previous row's values instead of NULL.
                stm.clearBindings()
            }
            stm.close()
        }
    }

    /**
     * Indexes are positions in the INSERT column list: 15 is pinned_msg, 16 pinned_msg_visible and
     * 17 pinned_msg_cnv_msg_id. That is why 17 is bound inside the pinned block before 16 is bound
     * outside it.
     */
    private fun bind(stm: SQLiteStatement, e: DialogEntry) {
        stm.bindLong(1, e.id.toLong())
        stm.bindLong(2, e.peerType.typeAsInt.toLong())
        stm.bindLong(3, e.peerId.toLong())
        stm.bindLong(4, e.readTillInMsgVkId.toLong())
        stm.bindLong(5, e.readTillOutMsgVkId.toLong())
        stm.bindLong(6, e.lastMsgVkId.toLong())
        stm.bindLong(7, e.countUnread.toLong())
        stm.bindLong(8, e.pushSettingsServer.isUseSound.toLong())
        stm.bindLong(9, e.pushSettingsServer.disabledUntil)
        // With no local settings both columns stay unbound (NULL), which read takes as none.
        e.pushSettingsLocal?.let {
            stm.bindLong(10, it.isUseSound.toLong())
            stm.bindLong(11, it.disabledUntil)
        }
        stm.bindLong(12, e.writePermission.id.toLong())
        stm.bindLong(13, e.canSendMoney.toLong())
        stm.bindLong(14, e.canReceiveMoney.toLong())
        e.pinnedMsg?.let {
            stm.bindBlob(15, Serializer.serialize(it))
            stm.bindLong(17, it.cnvMsgId.toLong())
        }
        stm.bindLong(16, e.pinnedMsgVisible.toLong())
        val bar = e.bar
        // bar_exists is the flag read checks first; the other bar columns stay NULL when there is
        // no bar.
        stm.bindLong(18, (bar != null).toLong())
        if (bar != null) {
            stm.bindString(19, bar.name)
            stm.bindString(20, bar.text)
            stm.bindString(21, bar.icon)
            stm.bindBlob(22, write { s -> s.writeStreamParcelableList(bar.buttons) })
        }
        val chat = e.chatSettings
        stm.bindLong(23, (chat != null).toLong())
        if (chat != null) {
            stm.bindString(24, chat.title)
            stm.bindBlob(25, Serializer.serialize(chat.avatar))
            // The owner is stored as a signed id; read maps a negative value back to a group and
            // any other value to a user.
            stm.bindLong(26, chat.owner.signedId.toLong())
            stm.bindLong(27, chat.membersCount.toLong())
            stm.bindBlob(28, write { s -> s.writeStreamParcelableList(chat.membersActive) })
            stm.bindLong(29, chat.isChannel.toLong())
            stm.bindLong(30, chat.isKicked.toLong())
            stm.bindLong(31, chat.isLeft.toLong())
            stm.bindLong(32, chat.canInvite.toLong())
            stm.bindLong(33, chat.canChangeInfo.toLong())
            stm.bindLong(34, chat.canChangePinnedMsg.toLong())
            stm.bindLong(35, chat.canPromoteUsers.toLong())
        }
        val keyboard = e.keyboard
        stm.bindLong(36, (keyboard != null).toLong())
        if (keyboard != null) {
            stm.bindLong(37, keyboard.member.type.toInt().toLong())
            stm.bindLong(38, keyboard.member.id.toLong())
            stm.bindLong(39, keyboard.isOneTime.toLong())
            stm.bindLong(40, keyboard.columnCount.toLong())
            // Buttons blob layout: the row count, then each row as a parcelable list. For example,
            // two rows give writeInt(2) followed by two lists, and read reads the count and then
            // that many rows.
            stm.bindBlob(41, write { s ->
                s.writeInt(keyboard.buttons.size)
                keyboard.buttons.forEach { row -> s.writeStreamParcelableList(row) }
            })
        }
        stm.bindLong(42, e.keyboardVisible.toLong())
        stm.bindLong(43, e.phaseId.toLong())
    }

    private fun read(c: Cursor): DialogEntry {
        // Local push settings exist only when their sound column is non-null, matching how bind
        // and setLocalPushSettings write them.
        val hasLocalPush = !c.isNull(c.getColumnIndexOrThrow("push_local_is_use_sound"))
        // A null blob means there is no pinned message; otherwise the blob is deserialised with
        // PinnedMsg's class loader.
        val pinnedBlob = SqliteCursorValues.getBlob(c, "pinned_msg")
        return DialogEntry(
            id = SqliteCursorValues.getInt(c, "id"),
            peerType = PeerType.fromTypeAsInt(SqliteCursorValues.getInt(c, "peer_type")),
            peerId = SqliteCursorValues.getInt(c, "peer_id"),
            readTillInMsgVkId = SqliteCursorValues.getInt(c, "read_till_in_msg_vk_id"),
            readTillOutMsgVkId = SqliteCursorValues.getInt(c, "read_till_out_msg_vk_id"),
            lastMsgVkId = SqliteCursorValues.getInt(c, "last_msg_vk_id"),
            countUnread = SqliteCursorValues.getInt(c, "count_unread"),
            pushSettingsServer = PushSettings(SqliteCursorValues.getBoolean(c, "push_server_is_use_sound"),
                SqliteCursorValues.getLong(c, "push_server_disabled_until")),
            pushSettingsLocal = if (hasLocalPush) PushSettings(SqliteCursorValues.getBoolean(c, "push_local_is_use_sound"),
                SqliteCursorValues.getLong(c, "push_local_disabled_until")) else null,
            writePermission = WritePermission.fromInt(SqliteCursorValues.getInt(c, "write_permission")),
            canSendMoney = SqliteCursorValues.getBoolean(c, "can_send_money"),
            canReceiveMoney = SqliteCursorValues.getBoolean(c, "can_receive_money"),
            pinnedMsg = pinnedBlob?.let { Serializer.deserialize<PinnedMsg>(it, PinnedMsg::class.java.classLoader) },
            pinnedMsgVisible = SqliteCursorValues.getBoolean(c, "pinned_msg_visible"),
            bar = if (!SqliteCursorValues.getBoolean(c, "bar_exists")) null else ConversationBar(
                name = SqliteCursorValues.getString(c, "bar_name"),
                text = SqliteCursorValues.getString(c, "bar_text"),
                icon = SqliteCursorValues.getString(c, "bar_icon"),
                buttons = read(SqliteCursorValues.getBlob(c, "bar_buttons")) { s ->
                    s.readStreamParcelableArrayList(ConversationBar.Button.CREATOR)!!
                }),
            chatSettings = if (!SqliteCursorValues.getBoolean(c, "chat_settings_exists")) null else ChatSettings(
                title = SqliteCursorValues.getString(c, "chat_settings_title"),
                avatar = Serializer.deserialize<ImageList>(SqliteCursorValues.getBlob(c, "chat_settings_avatar"),
                    ImageList::class.java.classLoader) ?: ImageList(),
                owner = SqliteCursorValues.getInt(c, "chat_settings_owner").let { if (it < 0) Member.group(-it) else Member.user(it) },
                membersCount = SqliteCursorValues.getInt(c, "chat_settings_members_count"),
                membersActive = read(SqliteCursorValues.getBlob(c, "chat_settings_members_active")) { s ->
                    s.readStreamParcelableArrayList(Member.CREATOR)!!
                },
                isChannel = SqliteCursorValues.getBoolean(c, "chat_settings_is_channel"),
                isKicked = SqliteCursorValues.getBoolean(c, "chat_settings_is_kicked"),
                isLeft = SqliteCursorValues.getBoolean(c, "chat_settings_is_left"),
                canInvite = SqliteCursorValues.getBoolean(c, "chat_settings_can_invite"),
                canChangeInfo = SqliteCursorValues.getBoolean(c, "chat_settings_can_change_info"),
                canChangePinnedMsg = SqliteCursorValues.getBoolean(c, "chat_settings_can_change_pinned_msg"),
                canPromoteUsers = SqliteCursorValues.getBoolean(c, "chat_settings_can_promote_users")),
            keyboard = if (!SqliteCursorValues.getBoolean(c, "keyboard_exists")) null else BotKeyboard(
                Member(MemberType.fromInt(SqliteCursorValues.getInt(c, "keyboard_author_type")),
                    SqliteCursorValues.getInt(c, "keyboard_author_id")),
                SqliteCursorValues.getBoolean(c, "keyboard_one_time"),
                SqliteCursorValues.getInt(c, "keyboard_column_count"),
                read(SqliteCursorValues.getBlob(c, "keyboard_buttons")) { s ->
                    (0 until s.readInt()).map { s.readStreamParcelableArrayList(BotButton.CREATOR)!! }
                }),
            keyboardVisible = SqliteCursorValues.getBoolean(c, "keyboard_visible"),
            phaseId = SqliteCursorValues.getInt(c, "phase_id")
        )
    }

    /**
     * Serialises through a Serializer into an in-memory buffer and returns the bytes, for the blob
     * columns.
     */
    private fun write(block: (Serializer) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        block(Serializer.forOutput(DataOutputStream(bytes)))
        return bytes.toByteArray()
    }

    /**
     * A null blob is replaced by empty bytes so that a stream can still be opened for the block.
     */
    private fun <T> read(blob: ByteArray?, block: (Serializer) -> T): T =
        block(Serializer.forInput(DataInputStream(ByteArrayInputStream(blob ?: ByteArray(0)))))

    /**
     * Booleans are stored as 1 or 0 in INTEGER columns.
     */
    private fun Boolean.toLong(): Long = if (this) 1L else 0L

    companion object {
        /**
         * Key-value keys for the dialogs-list paging state, shared by the history-flag, peer and
         * end-reached accessors.
         */
        private const val KEY_FULLY_LOADED = "dialogs_history_fully_loaded"
        private const val KEY_OFFSET = "dialogs_history_offset"
        private const val KEY_PEER = "dialogs_history_peer"
        private const val KEY_END_REACHED = "dialogs_history_end_reached"
        /**
         * 43 columns and 43 placeholders, grouped line by line the same way; adding a column means
         * changing this list, the VALUES and the bind indexes together.
         */
        private const val INSERT = """
            INSERT OR REPLACE INTO dialogs(
                id, peer_type, peer_id, read_till_in_msg_vk_id, read_till_out_msg_vk_id, last_msg_vk_id, count_unread,
                push_server_is_use_sound, push_server_disabled_until, push_local_is_use_sound, push_local_disabled_until,
                write_permission, can_send_money, can_receive_money, pinned_msg, pinned_msg_visible, pinned_msg_cnv_msg_id,
                bar_exists, bar_name, bar_text, bar_icon, bar_buttons,
                chat_settings_exists, chat_settings_title, chat_settings_avatar, chat_settings_owner,
                chat_settings_members_count, chat_settings_members_active, chat_settings_is_channel,
                chat_settings_is_kicked, chat_settings_is_left, chat_settings_can_invite, chat_settings_can_change_info,
                chat_settings_can_change_pinned_msg, chat_settings_can_promote_users,
                keyboard_exists, keyboard_author_type, keyboard_author_id, keyboard_one_time, keyboard_column_count,
                keyboard_buttons, keyboard_visible, phase_id)
            VALUES(?,?,?,?,?,?,?, ?,?,?,?, ?,?,?,?,?,?, ?,?,?,?,?, ?,?,?,?, ?,?,?, ?,?,?,?, ?,?, ?,?,?,?,?, ?,?,?)
        """
    }
}
