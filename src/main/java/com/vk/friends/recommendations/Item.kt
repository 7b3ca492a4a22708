/*
 * One row of the recommendations list: its kind, action id, icon and title resources, optional
 * request profile, counter and link.
 */
package com.vk.friends.recommendations

import sova.x.RequestUserProfile

data class Item(val type: Type, val id: Int = 0, val icon: Int = 0, val title: Int = 0, val profile: RequestUserProfile? = null, val counter: Int = 0, val link: String? = null) {

    enum class Type {
        ICON_TEXT, IMPORTS, TITLE, REQUEST, UNKNOWN, SPACE, ICON_TEXT_USERS
    }
}
