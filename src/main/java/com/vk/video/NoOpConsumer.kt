package com.vk.video

import io.reactivex.functions.Consumer

/**
 * Error callback for the cache load. A failure leaves the storage not loaded.
 */
object NoOpConsumer : Consumer<Any> {
    override fun accept(t: Any) {
        // Load errors are ignored
    }
}
