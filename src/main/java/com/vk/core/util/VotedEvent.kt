package com.vk.core.util

import com.vk.rxbinding.EventBus

/**
 * The user voted in a poll: sent on the app's event bus to whoever follows the votes.
 */
class VotedEvent private constructor() {

    fun send() = EventBus.instance.post(this)

    companion object {
        @JvmField
        val instance = VotedEvent()
    }
}
