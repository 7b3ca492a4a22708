/*
 * Wraps first-page request lists in a RequestsResult that holds only response, which the refresh
 * branch of onNewData reads.
 */
package com.vk.friends

import io.reactivex.functions.Function

import com.vk.dto.requests.UserRequestLists
import com.vk.friends.FriendRequestsFragment.RequestsResult

object DtoToResultMapper : Function<UserRequestLists, RequestsResult> {
    override fun apply(t: UserRequestLists): RequestsResult {
        return RequestsResult(t, null, null)
    }
}
