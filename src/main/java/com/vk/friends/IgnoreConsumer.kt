/*
 * Error handler for accept and decline calls; it discards every value, nulls included.
 */
package com.vk.friends

import io.reactivex.functions.Consumer

internal object IgnoreConsumer : Consumer<Any?> {
    override fun accept(t: Any?) {
        // nothing there
    }
}
