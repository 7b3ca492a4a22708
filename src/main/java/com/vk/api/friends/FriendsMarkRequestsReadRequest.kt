/*
 * Builds a friends.markRequestsRead call with no parameters, typed as Any.
 */
package com.vk.api.friends

import sova.api.ApiRequest

class FriendsMarkRequestsReadRequest : ApiRequest<Any>("friends.markRequestsRead")
