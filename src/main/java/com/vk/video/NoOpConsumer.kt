package com.vk.video

import io.reactivex.functions.Consumer

/**
 * Error handler that drops every error, so a failed cache load is ignored.
 */
class NoOpConsumer : Consumer<Any> {
    override fun accept(`val`: Any) { }
}
