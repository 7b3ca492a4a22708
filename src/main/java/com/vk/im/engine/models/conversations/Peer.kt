/*
 * Identifies a conversation peer by its type and local id, plus a combined id derived from both;
 * equality and hashing use all three.
 */
package com.vk.im.engine.models.conversations

import com.vk.im.engine.models.Actionable
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.utils.PeerIdUtils

class Peer(val type: PeerType, val localId: Int) : Actionable {

    /**
     * Computed once at construction from localId and type; both are vals, so it never drifts from
     * them.
     */
    override val id = PeerIdUtils.toPeerId(localId, type)

    override val isValid: Boolean
        get() = Actionable.isValid(this)


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so a subclass instance never equals a Peer.
        if (javaClass != other?.javaClass) return false
        val peer = other as Peer
        if (id != peer.id) return false
        if (type != peer.type) return false
        if (localId != peer.localId) return false
        return true
    }

    override fun hashCode(): Int {
        // Mixes the same three fields that equals compares, so equal peers always hash alike.
        var result = id
        result = 31 * result + type.hashCode()
        result = 31 * result + localId
        return result
    }

    override fun toString(): String {
        return "Peer(id=$id, type=$type, localId=$localId)"
    }


}
