/*
 * Helpers that hash, compare and print message collections by their ids, all depending on
 * iteration order.
 */
@file:JvmName("MessageCollectionUtils")

package com.vk.im.engine.utils

import com.vk.im.engine.models.messages.Msg

fun Collection<Msg>.hashIds(): Int {
    var result = 0
    for (msg in this) {
        // This works out to result = 32 * result + localId and wraps on overflow; ids 1 then 2
        // give 1, then 34.
        result += 31 * result + msg.localId
    }
    return result
}

fun Collection<Msg>.equalIds(other: Collection<Msg>): Boolean {
    // With equal sizes, the loop compares ids pair by pair in iteration order.
    if (this.size != other.size) return false
    val iterator1 = this.iterator()
    val iterator2 = other.iterator()
    while (iterator1.hasNext() && iterator2.hasNext()) {
        val m1 = iterator1.next()
        val m2 = iterator2.next()
        if (m1.localId != m2.localId) {
            return false
        }
    }
    return true
}

fun Collection<Msg>.describe(): String {
    // Only the first 20 messages are rendered, and joinToString marks the cut with its truncation
    // text.
    val t = this.toList().joinToString(limit = 20, separator = ";") { msg ->
        "vkId=" + msg.vkId + ",sync=" + msg.syncState + ",phase=" + msg.phaseId
    }
    return "(size=" + size + ",content=" + t + ")"
}
