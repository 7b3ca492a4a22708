/*
 * Holds a reassignable mutable list of UserProfile objects plus an optional title, sized by
 * SearchAdapter.getProfileListType.
 */
package com.vk.dto.discover.tiles

import com.vk.common.base.Measurable
import com.vk.search.adapter.SearchAdapter
import sova.x.UserProfile

class UserListItem(var users: MutableList<UserProfile>, val title: String?) : Measurable() {
    override fun getSize(): Int = SearchAdapter.getProfileListType()
}
