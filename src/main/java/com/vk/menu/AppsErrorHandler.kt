package com.vk.menu

import io.reactivex.b.g
import sova.app.utils.L

/**
 * Errors are only logged, and section 1 keeps whatever it had.
 */
internal object AppsErrorHandler : g<Throwable> {

    override fun a(error: Throwable) {
        L.error(error)
    }
}
