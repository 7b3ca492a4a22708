package com.vk.im.engine.models.messages

import com.vk.im.engine.models.AbstractHistory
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

    constructor(
        list: List<Msg>,
        expired: IntCollection,
        hasHistoryBefore: Boolean,
        hasHistoryBeforeCached: Boolean,
        hasHistoryAfter: Boolean,
        hasHistoryAfterCached: Boolean
    ) : super(list.size) {
        this.list.addAll(list)
        this.expired.addAll(expired)
        this.hasHistoryBefore = hasHistoryBefore
        this.hasHistoryBeforeCached = hasHistoryBeforeCached
        this.hasHistoryAfter = hasHistoryAfter
        this.hasHistoryAfterCached = hasHistoryAfterCached
    }

    fun copy(): MsgHistory = MsgHistory(this)

    override fun toString(): String =
        "MsgHistory(size=${size()}, before=$hasHistoryBefore/$hasHistoryBeforeCached, after=$hasHistoryAfter/$hasHistoryAfterCached, expired=$expired)"
}
