package com.vk.navigation

/** An activity that hosts a navigator: NavigatorProvider under the name its callers use. */
typealias NavigationHost = NavigatorProvider
