/*
 * Declares a parameterless request that marks the discover badge as viewed.
 */
package com.vk.api.misc

import sova.api.ApiRequest

class MarkDiscoverBadgeViewed : ApiRequest<Any>("newsfeed.markDiscoverBadgeViewed")
