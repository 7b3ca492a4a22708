/*
 * Contract that reports whether the user is authorized and premium.
 */
package com.vk.stickers.bridge

interface AuthStateProvider {
    val isAuthorized: Boolean
    val isPremium: Boolean
}
