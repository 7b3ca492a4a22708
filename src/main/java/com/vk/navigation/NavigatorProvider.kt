package com.vk.navigation

/**
 * Lets a context supply the navigator that FragmentLauncher builds intents through.
 */
interface NavigatorProvider {
    fun getNavigator(): BaseNavigator
}
