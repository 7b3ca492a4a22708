package com.vk.im.engine.internal.longpoll

import com.vk.im.engine.utils.collection.IntArraySet

/**
 * Ids that the long-poll event handlers miss in LongPollInfo: HistoryLoader loads them, then the handlers are asked
 * again until nothing is missing.
 */
class LongPollDeleteSink {
    val dialogIds = IntArraySet()
    val userIds = IntArraySet()
    val emailIds = IntArraySet()
    val groupIds = IntArraySet()
    val msgIds = IntArraySet()

    fun reset() {
        dialogIds.clear()
        userIds.clear()
        emailIds.clear()
        groupIds.clear()
        msgIds.clear()
    }

    /** True when no handler misses anything. */
    fun isFinished(): Boolean =
            dialogIds.isEmpty && userIds.isEmpty && emailIds.isEmpty && groupIds.isEmpty && msgIds.isEmpty
}
