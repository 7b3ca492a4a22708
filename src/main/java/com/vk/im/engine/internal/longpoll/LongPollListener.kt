package com.vk.im.engine.internal.longpoll

/** What LongPollSyncThread tells its environment. */
interface LongPollListener {
    /** The server refused the long poll key. */
    fun onKeyInvalid()

    /** The long poll failed many times in a row. */
    fun onConnectionLost(lost: Boolean)
}
