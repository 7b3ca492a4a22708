/*
 * Passes errors from the birthdays load to L.error.
 */
package com.vk.menu

import io.reactivex.functions.Consumer
import sova.app.utils.L

internal object BirthdaysErrorHandler : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        L.error(error)
    }
}
