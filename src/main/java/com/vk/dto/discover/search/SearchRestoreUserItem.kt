package com.vk.dto.discover.search

import com.vk.common.base.Measurable
import sova.x.UserProfile

/**
 * A user found by the restore search (SearchRestorePeople); its size is its row type, 0.
 */
class SearchRestoreUserItem(private val user: UserProfile) : Measurable() {
    fun getUser(): UserProfile = user

    override fun getSize() = 0
}
