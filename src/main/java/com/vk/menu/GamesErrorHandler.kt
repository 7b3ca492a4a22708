/*
 * Passes errors from the games stream to L.error.
 */
package com.vk.menu

import io.reactivex.functions.Consumer
import sova.app.utils.L

internal object GamesErrorHandler : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        L.error(error)
    }
}
