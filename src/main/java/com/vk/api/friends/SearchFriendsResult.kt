/*
 * Holds the merged search page and the server's friends_count.
 */
package com.vk.api.friends

import com.vk.common.VkPaginationList
import sova.x.UserProfile

class SearchFriendsResult(val profiles: VkPaginationList<UserProfile>, val friendsCount: Int)
