package com.vk.navigation

/** A fragment that the navigation shows as a screen. */
interface NavigationScreen
