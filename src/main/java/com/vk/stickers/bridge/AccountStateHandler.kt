/*
 * Answers authorization and premium questions by reading the current AuthSession on every property
 * access.
 */
package com.vk.stickers.bridge

import sova.x.auth.AuthSession

object AccountStateHandler : AuthStateProvider {
    override val isPremium: Boolean
        get() = AuthSession.get().isPremium
    override val isAuthorized: Boolean
        get() = AuthSession.get().isAuthorized
}
