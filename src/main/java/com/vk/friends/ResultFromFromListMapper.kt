/*
 * Wraps a recommendations page in a RequestsResult with only fromList set, so onNewData appends it
 * and updates the nextFrom cursor.
 */
package com.vk.friends

import com.vk.friends.FriendRequestsFragment.RequestsResult

import io.reactivex.functions.Function

import sova.x.RequestUserProfile
import sova.x.data.VKFromList

object ResultFromFromListMapper: Function<VKFromList<RequestUserProfile>, RequestsResult> {
    override fun apply(t: VKFromList<RequestUserProfile>): RequestsResult {
        return RequestsResult(null, null, t)
    }
}
