/*
 * Groups three profile lists: friends, incoming requests and recommendations.
 */
package com.vk.dto.requests

import sova.x.RequestUserProfile
import sova.x.data.VKFromList
import sova.x.data.VKList

class UserRequestLists(val friends: VKList<RequestUserProfile>, val requests: VKList<RequestUserProfile>, val recommendations: VKFromList<RequestUserProfile>) {
    companion object
}
