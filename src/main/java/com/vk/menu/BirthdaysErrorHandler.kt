package com.vk.menu

import io.reactivex.b.g
import sova.app.utils.L

/**
 * Errors are only logged, and the birthdays section stays empty.
 */
internal object BirthdaysErrorHandler : g<Throwable> {

    override fun a(error: Throwable) {
        L.error(error)
    }
}
