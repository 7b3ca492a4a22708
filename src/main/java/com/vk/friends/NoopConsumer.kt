/*
 * Discards any non-null value; it drops errors from marking requests read.
 */
package com.vk.friends

import io.reactivex.functions.Consumer

internal object NoopConsumer : Consumer<Any> {
    override fun accept(t: Any) {
        // nothing there
    }
}
