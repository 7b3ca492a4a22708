/*
 * Wraps a UserProfile as a Measurable whose getSize always returns 0.
 */
package com.vk.dto.discover.tiles

import com.vk.common.base.Measurable
import sova.x.UserProfile

class ProfileItem(val user: UserProfile) : Measurable() {
    override fun getSize(): Int = 0

    companion object
}
