/*
 * Base row model; viewType picks the holder and drives the button grouping.
 */
package com.vk.about

abstract class AboutItem(val viewType: Int) {

    companion object {
        val VIEW_TYPE_HEADER = 1
        val VIEW_TYPE_BUTTON = 2
    }
}
