/*
 * Base for profile button binders: it keeps the header view, gets strings and resources through
 * it, and leaves placeholder drawables and button binding to subclasses.
 */
package com.vk.profile.buttons

import android.content.res.Resources
import com.vk.profile.head.ProfileHeadView
import sova.api.ExtendedUserProfile

abstract class ProfileButtonsBase(val host: ProfileHeadView) {

    fun string4(id: Int): String = host.context.getString(id)!!

    abstract fun getBigPlaceholderRes(): Int

    abstract fun getSmallPlaceholderRes(): Int

    abstract fun getAvatarPlaceholderRes(): Int

    val resources: Resources = host.resources!!

    abstract fun bindProfile(profile: ExtendedUserProfile)

}
