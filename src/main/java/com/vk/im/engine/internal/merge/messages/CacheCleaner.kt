package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.messages.Msg

object CacheCleaner {
    fun peerOf(msg: Msg): Peer {
        return makePeer(false, msg.vkId, 0)
    }

    fun peerOf(msg: Msg, msgVkId: Int): Peer {
        return makePeer(msg.isSyncInProgress, msgVkId, msg.localId)
    }

    /**
     * The 31-bit mask drops bit 62, so a sync-in-progress peer returns the same vkId.
     */
    @JvmStatic
    fun vkIdOf(peer: Peer): Int {
        // vkId is stored above the 24 bits of localId
        return ((peer.getValue() shr 24) and 0x7FFFFFFFL).toInt()
    }

    /**
     * Layout: bit 62 = sync flag, bits 24 and up = vkId, bits 0-23 = localId. Example: vkId 5 and
     * localId 3 give 5 * 16777216 + 3 = 83886083.
     */
    private fun makePeer(isSyncInProgress: Boolean, msgVkId: Int, localId: Int): Peer {
        // localId takes the lowest 24 bits, vkId starts at bit 24
        if (localId >= (1 shl 24)) {
            throw IllegalArgumentException("Too big localId. Re-install app")
        }
        var isSyncInProgressValue = 0L
        if (isSyncInProgress) {
            isSyncInProgressValue = 1L
        }
        // isSyncInProgress is stored in bit 62
        return Peer((isSyncInProgressValue shl 62) or (msgVkId.toLong() shl 24) or localId.toLong())
    }
}
