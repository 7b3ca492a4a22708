/*
 * Pairs a UserProfile with an optional title; getSize returns SearchAdapter.getProfileType.
 */
package com.vk.dto.discover.tiles

import com.vk.common.base.Measurable
import com.vk.search.adapter.SearchAdapter
import sova.x.UserProfile

class UserItem(val user: UserProfile, val title: String?) : Measurable() {
    override fun getSize(): Int = SearchAdapter.getProfileType()
}
