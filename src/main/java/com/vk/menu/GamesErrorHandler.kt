package com.vk.menu

import io.reactivex.b.g
import sova.app.utils.L

/**
 * Errors are only logged, and section 2 keeps whatever it had.
 */
internal object GamesErrorHandler : g<Throwable> {

    override fun a(error: Throwable) {
        L.error(error)
    }
}
