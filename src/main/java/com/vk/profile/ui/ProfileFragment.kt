package com.vk.profile.ui

import com.vk.profile.base.BaseProfileFragment
import sova.api.Group
import sova.api.groups.GetGroupById
import sova.api.users.GetUsersMethod
import sova.x.UserProfile

/**
 * A user's profile (the menu opens the signed-in user's own); a negative id shows the community.
 */
open class ProfileFragment : BaseProfileFragment() {

    override fun a() {
        if (uid < 0) {
            load(GetGroupById(-uid)) { val group = it as Group; showHeader(group.name, group.photo) }
        } else {
            load(GetUsersMethod(uid)) { val user = it as UserProfile; showHeader(user.fullName, user.photo) }
        }
    }
}
