/*
 * Forwards each error from a stream to L.e.
 */
package com.vk.friends

import io.reactivex.functions.Consumer

import sova.app.utils.L

internal object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        L.e(t)
    }
}
