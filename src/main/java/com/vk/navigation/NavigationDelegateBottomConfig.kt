/*
 * Holds the bottom navigator's toolbar style, which this class fixes at blue at construction.
 */
package com.vk.navigation

import android.content.Context

class NavigationDelegateBottomConfig(context: Context) {

    enum class Toolbar { light, blue }

    private val toolbar = Toolbar.blue

    fun getToolbar() = toolbar

    companion object {

        private const val enabled = true

        private const val toolbarKey = "bottom_navigation_toolbar_blue"
    }
}
