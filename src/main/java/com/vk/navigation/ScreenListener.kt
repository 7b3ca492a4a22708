package com.vk.navigation

/** Follows the screens of a ScreenRegistry. */
interface ScreenListener
