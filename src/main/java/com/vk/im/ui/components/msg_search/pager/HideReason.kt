/*
 * Enumerates the distinct causes a search screen can be hidden for.
 */
package com.vk.im.ui.components.msg_search.pager

enum class HideReason {
    BACK,
    EMPTY_TAP,
    BOTTOM_BAR,
    NAV_BACK,
    FRAGMENT_SWITCHED,
    ERROR
}
