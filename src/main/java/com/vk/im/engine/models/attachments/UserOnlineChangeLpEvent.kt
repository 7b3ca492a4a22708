/*
 * Value event that holds a user id, a nullable Online and a lastSeen Long, with only toString
 * customised.
 */
package com.vk.im.engine.models.attachments

import com.vk.im.engine.models.Online

data class UserOnlineChangeLpEvent(val userId: Int, val online: Online?, val lastSeen: Long) : LpEvent {
    /**
     * The userId property is printed under the shorter key id.
     */
    override fun toString(): String {
        return "UserOnlineChangeLpEvent(id=$userId, online=$online, lastSeen=$lastSeen)"
    }
}
