package com.vk.im.engine.internal

import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Checks of the ids commands and requests take. Local ids and server ids are positive; peer ids
 * are not zero (groups are negative); a weight is any set value.
 */
object IdValidator {

    @JvmStatic
    fun isValidId(id: Int): Boolean = id > 0

    @JvmStatic
    fun isValidLongId(id: Long): Boolean = id > 0

    @JvmStatic
    fun isValidLocalId(id: Int): Boolean = id > 0

    @JvmStatic
    fun isValidAttachLocalId(id: Int): Boolean = id > 0

    @JvmStatic
    fun isValidMsgLocalId(id: Int): Boolean = id > 0

    @JvmStatic
    fun isValidMsgId(id: Int): Boolean = id > 0

    @JvmStatic
    fun isValidMsgVkId(id: Int): Boolean = id > 0

    @JvmStatic
    fun isValidVkId(id: Int): Boolean = id > 0

    @JvmStatic
    fun isValidGroupId(id: Int): Boolean = id > 0

    @JvmStatic
    fun isValidDialogId(id: Int): Boolean = id != 0

    @JvmStatic
    fun isValidPeerId(id: Int): Boolean = id != 0

    @JvmStatic
    fun isValidWeight(weight: Peer): Boolean = weight != Peer.empty()

    /**
     * Throws IllegalArgumentException when an attach failed (it cannot be sent; a message being sent gets its own
     * local ids for its attaches).
     */
    @JvmStatic
    fun checkAttaches(attaches: Collection<Attach>) {
        for (attach in attaches) {
            require(!attach.syncState.isFailed) { "Illegal attach state: $attach" }
        }
    }

    /** Throws IllegalArgumentException when an id is not valid (or the set is empty when [requireNotEmpty]). */
    @JvmStatic
    fun checkIdSet(ids: IntCollection, requireNotEmpty: Boolean) {
        require(!requireNotEmpty || ids.isNotEmpty()) { "Empty id set" }
        for (i in 0 until ids.size()) {
            require(isValidId(ids.get(i))) { "Illegal id: ${ids.get(i)}" }
        }
    }
}
