/*
 * Handles a finished accept or decline call. For an incoming request (not a recommendation) it
 * invalidates notifications, lowers the fragment's request count without going below zero,
 * decrements and broadcasts the global request counter, and reloads friends. It then sets the
 * profile's accepted flag only when the server result is non-zero, and rebinds the profile's row.
 */
package com.vk.friends

import io.reactivex.functions.Consumer

import com.vk.notifications.NotificationsFragment

import sova.x.RequestUserProfile
import sova.x.data.Friends

internal class FriendAcceptConsumer(private val fragment: FriendRequestsFragment, private val profile: RequestUserProfile, private val accepted: Boolean) : Consumer<Any> {
    override fun accept(t: Any) {
        // The result must be an Int; any other value throws ClassCastException.
        val result = t as Int
        if (!profile.isRecommendation) {
            NotificationsFragment.postInvalidateEvent()
            if (FriendRequestsFragment.getRequestCount(fragment) > 0) FriendRequestsFragment.setRequestCount(fragment, FriendRequestsFragment.getRequestCount(fragment) - 1)
            Friends.decrementRequestCounter()
            Friends.sendFriendCounterChanged(FriendRequestsFragment.getRequestCount(fragment), Friends.Request.IN)
            Friends.reload(true)
        }
        if (result != 0) profile.accepted = accepted

        FriendRequestsFragment.getAdapter(fragment)?.replaceItem(profile, profile)
    }
}
