/*
 * Three discover request kinds, each carrying a lowercase string value.
 */
package com.vk.dto.discover

enum class DiscoverIntent(val value: String) {
    PRELOAD("preload"),
    INITIAL("initial"),
    RELOAD("reload"),
}
