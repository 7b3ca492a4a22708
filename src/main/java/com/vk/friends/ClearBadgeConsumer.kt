/*
 * Invalidates notifications and resets the friends unread counter to zero whenever any value
 * arrives.
 */
package com.vk.friends

import com.vk.notifications.NotificationsFragment

import io.reactivex.functions.Consumer

import sova.x.Counters

internal object ClearBadgeConsumer : Consumer<Any> {
    override fun accept(t: Any) {
        NotificationsFragment.postInvalidateEvent()
        Counters.setFriendsUnread(0)
    }
}
