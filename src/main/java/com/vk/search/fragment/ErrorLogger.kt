/*
 * Rx error handler that casts each value to Throwable and logs it.
 */
package com.vk.search.fragment

import io.reactivex.functions.Consumer

import sova.app.utils.L

internal object ErrorLogger : Consumer<Any> {
    override fun accept(e: Any) {
        L.e(e as Throwable)
    }
}
