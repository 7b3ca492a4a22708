package com.vk.im.engine.models.attachments

/**
 * The unread counter of peerId was set to counter; reset tells that the server dropped it rather than counted it.
 */
data class CounterResetLpEvent(val peerId: Int, val counter: Int, val reset: Boolean) : LpEvent
