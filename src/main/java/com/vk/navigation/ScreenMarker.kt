package com.vk.navigation

/** Marks a fragment as a screen of its own. */
interface ScreenMarker
