package com.vk.webapp

import io.reactivex.functions.Consumer
import sova.app.utils.L

/**
 * A Consumer that forwards every throwable it receives to L.d.
 */
internal object ThrowableLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        L.d(throwable)
    }
}
