package com.vk.webapp

import io.reactivex.functions.Consumer
import sova.app.utils.L

/**
 * A singleton Consumer that passes each throwable it receives straight to L.d.
 */
internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        L.d(throwable)
    }
}
