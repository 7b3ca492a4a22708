/*
 * Wraps a page of request notifications in a RequestsResult with only requests set, so onNewData
 * appends it and advances the offset.
 */
package com.vk.friends

import com.vk.friends.FriendRequestsFragment.RequestsResult

import io.reactivex.functions.Function

import sova.x.RequestUserProfile
import sova.x.data.VKList

object ResultFromListMapper: Function<VKList<RequestUserProfile>, RequestsResult> {
    override fun apply(t: VKList<RequestUserProfile>): RequestsResult {
        return RequestsResult(null, t, null)
    }
}
