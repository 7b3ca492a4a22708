/*
 * Maps messages to their local ids and compares two nullable messages by local id, where a null is
 * never equal.
 */
package com.vk.im.engine.utils

import com.vk.im.engine.models.messages.Msg

object MessageIdUtils {

    @JvmStatic
    fun Collection<Msg>.toIdList(): List<Int> {
        return map { it.localId }
    }

    @JvmStatic
    fun Msg?.sameId(msg: Msg?): Boolean {
        return this != null && msg != null && localId == msg.localId
    }
}
