package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.messages.Msg

/**
 * The weights of messages by CacheCleaner's layout: a sent message by its server id alone; one not
 * sent yet right after the last sent message before it, by its local id.
 */
object MsgWeightHelper {
    @JvmStatic
    fun forSent(msg: Msg): Peer = CacheCleaner.peerOf(msg)

    @JvmStatic
    fun forUnsent(msg: Msg, lastSentVkId: Int): Peer = CacheCleaner.peerOf(msg, lastSentVkId)
}
