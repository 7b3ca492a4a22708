package com.vk.im.engine.models.messages

import com.vk.im.engine.models.AbstractHistory
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.utils.collection.IntCollection

/**
 * A page of a dialog's message history in weight order; [expired] holds the ids of messages whose
 * cached copy must be reloaded.
 */
class MsgHistory : AbstractHistory<Msg, MsgHistory> {

    constructor() : super(0)

    constructor(other: MsgHistory) : super(other) {
        copyFrom(other)
    }

    /**
     * The cache reader (MsgHistoryLoader) hands first whether the page goes on in the cache without a gap
     * ([hasHistoryBeforeCached]: the next page comes from the cache), then whether any history lies beyond it, in the
     * cache or on the server ([hasHistoryBefore]: the list offers to load more); likewise after.
     */
    constructor(
        list: List<Msg>,
        expired: IntCollection,
        hasHistoryBeforeCached: Boolean,
        hasHistoryBefore: Boolean,
        hasHistoryAfterCached: Boolean,
        hasHistoryAfter: Boolean
    ) : super(list.size) {
        this.list.addAll(list)
        this.expired.addAll(expired)
        this.hasHistoryBefore = hasHistoryBefore
        this.hasHistoryBeforeCached = hasHistoryBeforeCached
        this.hasHistoryAfter = hasHistoryAfter
        this.hasHistoryAfterCached = hasHistoryAfterCached
    }

    fun copy(): MsgHistory = MsgHistory(this)

    /** Nothing lies before or after this page: it is the dialog's whole history. */
    val isComplete: Boolean
        get() = !hasHistoryBefore && !hasHistoryAfter

    /** Some messages of this page are expired and must be loaded again. */
    val isPartial: Boolean
        get() = !expired.isEmpty

    /** Index of the message holding the attach with this local id, -1 if none. */
    fun indexOfMsg(attachLocalId: Int): Int =
        list.indexOfFirst { msg -> msg is MessageAttachments && msg.attaches.any { it.localId == attachLocalId } }

    /** Cached messages of [msgs] replace theirs (by local id) or join the page in weight order; messages marked missed leave it. */
    fun put(msgs: EntityIntMap<Msg>) {
        list.removeAll { msgs.isMissed(it.localId) }
        for (msg in msgs.values) {
            val index = list.indexOfFirst { it.localId == msg.localId }
            if (index >= 0) list[index] = msg else list.add(msg)
        }
        list.sort()
    }

    /** The messages of [msgs] (cached or marked missed) leave the page. */
    fun remove(msgs: EntityIntMap<Msg>) {
        val keys = msgs.allKeys()
        list.removeAll { keys.contains(it.localId) }
    }

    /** Whether this page reaches the message id [weight]: it lies between the page's first and last sent messages, or at an end with nothing beyond. */
    fun covers(weight: Int): Boolean {
        val ids = list.filter { it.vkId > 0 }.map { it.vkId }
        if (ids.isEmpty()) return isComplete
        return (!hasHistoryBefore || ids.min() <= weight) && (!hasHistoryAfter || weight <= ids.max())
    }

    override fun toString(): String =
        "MsgHistory(size=${size()}, before=$hasHistoryBefore/$hasHistoryBeforeCached, after=$hasHistoryAfter/$hasHistoryAfterCached, expired=$expired)"
}
