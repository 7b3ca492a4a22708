/*
 * Collects what the long-poll handlers changed during one batch and turns it into engine events
 * afterwards. Handlers call the record methods from collectChanges. buildEvents then reads dialog
 * entries and users back from storage, so it has to run after the batch is written. Typing members
 * become no events here; buildEvents hands them to the typing manager instead.
 */
package com.vk.im.engine.internal.longpoll

import android.util.SparseArray
import com.vk.im.engine.EngineApi
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnMsgAddEvent
import com.vk.im.engine.event.OnMsgEditEvent
import com.vk.im.engine.event.OnMsgReadEvent
import com.vk.im.engine.event.OnUserAllOfflineEvent
import com.vk.im.engine.event.OnUserUpdateEvent
import com.vk.im.engine.internal.storage.dialogmodel.toDialog
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Online
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntArraySet

/**
 * What the long-poll event handlers changed in storage (LongPollEventHandler.collectChanges), turned into engine
 * events once the batch is applied.
 */
class LongPollSink {
    /** The whole cache changed: one ContentChangedEvent instead of the single events. */
    var reloadAll = false

    /**
     * A set, so a dialog touched by several handlers is read and reported once.
     */
    private val dialogIds = IntArraySet()
    /**
     * Added messages are grouped by dialog id in arrival order; SparseArray keeps its keys sorted,
     * so the add events go out by ascending dialog id.
     */
    private val addedMsgs = SparseArray<MutableList<Msg>>()
    private val editedMsgs = ArrayList<Msg>()
    private val reads = ArrayList<OnMsgReadEvent>()
    private val typing = ArrayList<Pair<Int, Member>>()
    private val onlineUserIds = IntArraySet()
    private var allOffline = false

    fun hasContentChanged(): Boolean = reloadAll

    fun addDialogId(dialogId: Int) {
        dialogIds.add(dialogId)
    }

    fun unreadCountChanged(dialogId: Int) = addDialogId(dialogId)

    fun pushSettingsChanged(dialogId: Int) = addDialogId(dialogId)

    /** DialogSyncAction's incoming messages read (on this or another device): flags is the id read till. */
    fun addFlags(dialogId: Int, flags: Int) = msgRead(dialogId, flags, true)

    /**
     * Flag removal only marks the dialog for a reload and adds no read event.
     */
    fun removeFlags(dialogId: Int, flags: Int) = addDialogId(dialogId)

    fun msgAdded(msg: Msg) {
        val list = addedMsgs[msg.dialogId] ?: ArrayList<Msg>().also { addedMsgs.put(msg.dialogId, it) }
        list.add(msg)
        addDialogId(msg.dialogId)
    }

    fun msgEdited(msg: Msg) {
        editedMsgs.add(msg)
        addDialogId(msg.dialogId)
    }

    /**
     * The recorded event carries a null tag; buildEvents makes a new one with the caller's tag.
     */
    fun msgRead(dialogId: Int, tillMsgId: Int, isIncoming: Boolean) {
        reads.add(OnMsgReadEvent(null, dialogId, tillMsgId, isIncoming))
        addDialogId(dialogId)
    }

    fun memberChanged(dialogId: Int, member: Member) {
        typing.add(dialogId to member)
    }

    /**
     * Only the user id is kept; status is ignored, and the user is read from storage when the
     * events are built.
     */
    fun onlineChanged(userId: Int, status: Online?) {
        onlineUserIds.add(userId)
    }

    fun allOnlineChanged(changed: Boolean) {
        // The last call wins: false after true drops the all-offline event.
        allOffline = changed
    }

    /**
     * The single events, in the order: messages added/edited/read, dialogs and users (read back from storage), all
     * offline. Typing members go to the TypingManager, which posts the typing events.
     */
    fun buildEvents(engine: EngineApi, tag: Any?): List<EngineEvent> {
        val events = ArrayList<EngineEvent>()
        for (i in 0 until addedMsgs.size()) {
            events.add(OnMsgAddEvent(tag, addedMsgs.keyAt(i), addedMsgs.valueAt(i)))
        }
        editedMsgs.forEach { events.add(OnMsgEditEvent(tag, it.dialogId, it.localId)) }
        reads.forEach { events.add(OnMsgReadEvent(tag, it.dialogId, it.tillMsgId, it.isIncoming)) }
        // Storage is read only when some dialog was touched; each entry becomes a Dialog in one
        // update event, with empty sets for the other two parts.
        if (dialogIds.isNotEmpty) {
            val entries = engine.storage.dialogsDelegate.entryDelegate.getByIds(dialogIds)
            val dialogs = SparseArray<Dialog>(entries.size())
            for (i in 0 until entries.size()) {
                dialogs.put(entries.keyAt(i), entries.valueAt(i).toDialog())
            }
            events.add(OnDialogUpdateEvent(tag, EntityIntMap(dialogs, IntArraySet(), IntArraySet())))
        }
        if (onlineUserIds.isNotEmpty) {
            val users = engine.storage.usersDelegate.getUsers(onlineUserIds)
            events.add(OnUserUpdateEvent(tag, EntityIntMap(users, IntArraySet(), IntArraySet())))
        }
        if (allOffline) {
            events.add(OnUserAllOfflineEvent(tag))
        }
        if (typing.isNotEmpty()) {
            val members = SparseArray<List<Member>>()
            // Members of one dialog are appended in order: two typing records for dialog 5 give
            // dialog 5 a list holding both.
            typing.forEach { (dialogId, member) -> members.put(dialogId, (members[dialogId] ?: emptyList()) + member) }
            engine.typingManager.startTyping(members)
        }
        return events
    }
}
