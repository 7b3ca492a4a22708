/*
 * Holds the in-memory state of one message list: loaded messages, dialog and profile entities,
 * read and scroll positions, and the current load task. loadState guards against overlap, so only
 * one INIT or MORE load can be marked at a time. It must go back to NONE before the next load
 * starts. The weight bounds and getHistoryUpdateArgs turn the loaded list into the range to
 * request next. reset clears the state, and copyFrom takes it over from another instance.
 */
package com.vk.im.ui.components.msg_list

import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.MissedMembers as PendingProfiles
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgHistory
import com.vk.im.ui.components.viewcontrollers.msg_list.ScrollParams2
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList
import kotlin.math.abs

class StateHistory {
    enum class State {
        NONE,
        INIT,
        MORE
    }

    /**
     * Describes a history request in the given direction from sinceWeight. equals and hashCode
     * compare all three fields. Because the stored limit never varies, two requests that differ
     * only in the limit passed in are equal.
     */
    class HistoryUpdateArgs(
        sinceWeight: Peer,
        direction: Direction,
        limit: Int
    ) {
        val sinceWeight: Peer = sinceWeight
        val direction: Direction = direction
        private val limit: Int

        init {
            // The limit is always 200, whatever is passed in.
            this.limit = 200
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o == null || javaClass != o::class.java) return false
            val other =
                o as HistoryUpdateArgs
            return sinceWeight == other.sinceWeight && direction == other.direction && limit == other.limit
        }

        override fun hashCode(): Int {
            var result: Int = sinceWeight.hashCode()
            result = 31 * result + direction.hashCode()
            result = 31 * result + limit
            return result
        }

        override fun toString(): String {
            return "HistoryUpdateArgs(sinceWeight=" + sinceWeight + ", direction=" + direction + ", limit=" + limit + ")"
        }
    }

    var msgList: MsgHistory = MsgHistory()
    val dialogs = EntityValue<Dialog>()
    var audioQueue = ProfilesInfo()
    var entryState: EntryList = EntryList()
    var historyLoaded = false
    var refreshing = false
    var readWeight = 0
    var pivotWeight = 0
    var scrollState: ScrollParams2? = null
    /**
     * lastOffset and unreadCount both start at -1. hasUnread is true only above zero, so -1 and 0
     * both mean no unread messages.
     */
    var lastOffset = -1
    var unreadCount = -1
    /** The message the list opens at and highlights. */
    var focusedMsgId = 0
    /** The "delete for all" choice of the delete dialog (OnDialogsDeleteForAllFlagUpdateEvent). */
    var memberInfo = false
    /** The local id of the message being edited, -1 when none. */
    var editMsgId = -1

    /**
     * Only moves to or from NONE are allowed: NONE to INIT works, but INIT to MORE or INIT to INIT
     * throws IllegalStateException. A finished task must therefore set NONE first.
     */
    var loadState: State = State.NONE
        set(value) {
            if (loadState != State.NONE && value != State.NONE)
                throw IllegalStateException("Starting new load task ($value) when old one " +
                        "($loadState) has not finished")
            field = value
        }

    val isInitLoading get() = loadState === State.INIT
    val isMoreLoading get() = loadState === State.MORE

    /**
     * A linear scan over the loaded list; a null id or an id not in the list gives null.
     */
    fun findMsgById(id: Int?): Msg? {
        if (id == null) {
            return null
        }
        for (msg in msgList.list) {
            if (msg.localId == id) {
                return msg
            }
        }
        return null
    }

    /**
     * Peer.min() is returned when no earlier history exists or nothing is loaded; otherwise the
     * first loaded message is the lower bound.
     */
    val firstWeightBound: Peer
        get() {
            if (!msgList.hasHistoryBefore)
                return Peer.min()

            return if (msgList.list.isEmpty())
                Peer.min()
            else
                Peer(msgList.list[0])
        }

    /**
     * Mirrors firstWeightBound: Peer.max() is returned when no newer history exists or nothing is
     * loaded; otherwise the last loaded message is the upper bound.
     */
    val lastWeightBound: Peer
        get() {
            if (!msgList.hasHistoryAfter)
                return Peer.max()

            return if (msgList.list.isEmpty()) Peer.max() else Peer(msgList.list[msgList.list.size - 1])
        }

    /**
     * Collects the unbroken run of audio messages around the pivot. Each neighbour must lie within
     * timeFrameMillis of the previously taken message, not of the pivot. Example with a frame of
     * 60000 and times 0, 70000, 100000, 140000, pivot 100000: going back, 70000 is taken (gap
     * 30000), then 0 stops the walk (gap 70000). Going forward, 140000 is taken (gap 40000). The
     * pivot is always added to the run, but the final filter drops it if it is not a MsgFromUser.
     */
    fun getAdjacentAudioMsgs(msg: AttachAudioMsg, timeFrameMillis: Long): List<MsgFromUser> {
        if (msgList.list.isEmpty()) {
            return ArrayList(0)
        }
        val pivot = msgList.indexOfMsg(msg.localId)
        // When indexOfMsg finds no loaded message for the attachment's localId, the result is
        // empty.
        if (pivot < 0) {
            return ArrayList(0)
        }

        val pivotMsg = msgList.list[pivot]
        val processed: MutableList<Msg> = ArrayList()

        var current = pivot - 1
        var lastTime = pivotMsg.time
        while (current >= 0) {
            val msg_ = msgList.list[current]
            val isAudioMsg =
                msg_ is MsgFromUser && msg_.hasAttachClass(AttachAudioMsg::class.java, true)

            val timeGap = abs(msg_.time - lastTime)
            if (isAudioMsg && timeGap <= timeFrameMillis) {
                processed.add(msg_)
                lastTime = msg_.time
            } else {
                break
            }
            current--
        }
        // The backward walk collects newest first, so the list is reversed to restore list order
        // before the pivot is appended.
        processed.reverse()
        processed.add(pivotMsg)

        current = pivot + 1
        lastTime = pivotMsg.time

        while (current < msgList.list.size) {
            val msg_ = msgList.list[current]
            val isAudioMsg =
                msg_ is MsgFromUser && msg_.hasAttachClass(AttachAudioMsg::class.java, true)

            val timeGap = abs(msg_.time - lastTime)
            if (isAudioMsg && timeGap <= timeFrameMillis) {
                processed.add(msg_)
                lastTime = msg_.time
            } else {
                break
            }
            current++
        }

        return processed.map { r ->
            if (r is MsgFromUser) r else null
        }.filterNotNull()
    }

    /**
     * True when the dialog entity is missing or expired, or the message list is partial;
     * getHistoryUpdateArgs returns null whenever this is false.
     */
    val hasPendingUpdates get() = dialogs.isMissed || dialogs.isExpired || msgList.isPartial

    val hasAudioUpdates get() = audioQueue.hasMissed() || audioQueue.hasExpired()

    /**
     * Finds the last loaded message whose local id is marked expired and builds a BEFORE request
     * from the message after it. Example: with five messages and index 2 expired, the request
     * starts at Peer(list[3]). When the expired message is last, the bound is that message while
     * newer history exists, else Peer.max(). Returns null when no loaded message is expired.
     */
    fun getHistoryUpdateArgs(): HistoryUpdateArgs? {
        if (!hasPendingUpdates) return null

        var firstMissingMsgIdx = -1

        var i = msgList.list.size - 1
        while (i >= 0) {
            if (msgList.expired.contains(
                    msgList.list[i].localId
                )
            ) {
                firstMissingMsgIdx = i
                break
            }
            i--
        }

        if (firstMissingMsgIdx < 0) return null
        if (firstMissingMsgIdx == msgList.list.size - 1) {
            return if (msgList.hasHistoryAfter) {
                HistoryUpdateArgs(
                    Peer(msgList.list[firstMissingMsgIdx]),
                    Direction.BEFORE,
                    200
                )
            } else {
                HistoryUpdateArgs(Peer.max(), Direction.BEFORE, 200)
            }
        }
        return HistoryUpdateArgs(
            Peer(msgList.list[firstMissingMsgIdx + 1]),
            Direction.BEFORE,
            200
        )
    }

    /**
     * Null unless audioQueue has missed or expired entries; then collectMissedExpired gathers
     * them.
     */
    val audioItem: PendingProfiles?
        get() = if (hasAudioUpdates) audioQueue.collectMissedExpired() else null

    val hasUnread: Boolean get() = unreadCount > 0

    /**
     * Compares the vkId of the newest loaded message with readWeight. An empty list uses -1, so it
     * gives false whenever readWeight is -1 or more.
     */
    fun hasNewerThanRead(): Boolean {
        var bound = -1
        if (msgList.list.isNotEmpty()) {
            bound = msgList.list[msgList.list.size - 1].vkId
        }
        return bound > readWeight
    }

    /**
     * Setting loadState to NONE always passes the guard. historyLoaded, unreadCount, focusedMsgId,
     * memberInfo and editMsgId keep their values.
     */
    fun reset() {
        msgList.clear()
        dialogs.reset()
        audioQueue.clear()
        entryState.clear()

        refreshing = false
        readWeight = 0
        pivotWeight = 0
        scrollState = null
        lastOffset = -1
        loadState = State.NONE
    }

    /**
     * msgList is replaced from history, but audioQueue is merged into the existing queue rather
     * than replaced. entryState and scrollState become the same objects as in history, so both
     * instances share them afterwards. loadState, refreshing, lastOffset, unreadCount and the
     * remaining flags are not taken over.
     */
    fun copyFrom(history: StateHistory) {
        msgList = history.msgList.copy()
        dialogs.copyFrom(history.dialogs)

        audioQueue.merge(history.audioQueue)
        entryState = history.entryState
        readWeight = history.readWeight
        pivotWeight = history.pivotWeight
        scrollState = history.scrollState
    }

    fun putMsgs(msgs: EntityIntMap<Msg>) = msgList.put(msgs)

    fun removeMsgs(msgs: EntityIntMap<Msg>) = msgList.remove(msgs)

    fun addAudio(audioQueue: ProfilesInfo) = this.audioQueue.merge(audioQueue)

    fun removeAudio(audioQueue: ProfilesInfo) = this.audioQueue.remove(audioQueue)

}
