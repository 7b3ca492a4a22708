package com.vk.navigation

/**
 * A single hook for anything that can be asked to reload.
 */
interface Reloadable {
    fun reload()
}
