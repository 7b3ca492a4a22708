package com.vk.im.engine.models.messages

import com.vk.im.engine.models.Peer

/**
 * A row of a dialog's stored message history. A history is kept in continuous blocks:
 * [hasSpaceBefore] marks the first entry of a block (a gap before it), [hasSpaceAfter] the last.
 */
data class HistoryEntry(
    val dialogId: Int,
    val localId: Int,
    val vkId: Int,
    val cnvMsgId: Int,
    val time: Long,
    val isHidden: Boolean,
    val weight: Peer,
    var hasSpaceBefore: Boolean,
    var hasSpaceAfter: Boolean,
    val phaseId: Int
) {
    /** Starts a continuous block. */
    var isFirst: Boolean
        get() = hasSpaceBefore
        set(value) {
            hasSpaceBefore = value
        }

    /** Ends a continuous block. */
    var isLast: Boolean
        get() = hasSpaceAfter
        set(value) {
            hasSpaceAfter = value
        }

    val phase: Int
        get() = phaseId

    /** The message's local id, by which messages are stored. */
    fun getMsgId(): Int = localId

    fun getPeer(): Peer = weight
}
