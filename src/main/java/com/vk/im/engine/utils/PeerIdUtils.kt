package com.vk.im.engine.utils

import com.vk.im.engine.models.PeerType

/**
 * Утилиты для id диалога: получение типа и преобразование id, когда есть только id
 */
object PeerIdUtils {
    /**
     * Определяет тип диалога по id
     */
    @JvmStatic
    fun peerTypeOf(peerId: Int) = when {
        // Ranges: up to -2000000000 is email, -1999999999..-1 is group, 0..1999999999 is user (0
        // counts as user), and 2000000000 and above is chat.
        peerId <= -2000000000 -> PeerType.EMAIL
        peerId < 0 -> PeerType.GROUP
        peerId < 2000000000 -> PeerType.USER
        else -> PeerType.CHAT
    }

    /**
     * id диалога превращаем в исходный id (без знака для групп и без смещения для чатов)
     */
    @JvmStatic
    fun toRawId(peerId: Int): Int {
        val type = peerTypeOf(peerId)
        return when (type) {
            PeerType.USER -> peerId
            PeerType.GROUP -> -peerId
            PeerType.EMAIL -> peerId
            // Example: peer 2000000005 gives raw chat id 5.
            PeerType.CHAT -> peerId - 2000000000
            PeerType.UNKNOWN -> peerId
        }
    }

    /**
     * исходный id превращаем в id диалога по его типу
     */
    @JvmStatic
    fun toPeerId(rawId: Int, peerType: PeerType): Int = when (peerType) {
        PeerType.USER -> rawId
        PeerType.GROUP -> -rawId
        PeerType.EMAIL -> rawId
        // Int tops out at 2147483647, so a raw chat id above 147483647 overflows.
        PeerType.CHAT -> rawId + 2000000000
        PeerType.UNKNOWN -> rawId
    }
}
