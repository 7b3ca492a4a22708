/*
 * Passes errors from the menu apps subscription to L.error.
 */
package com.vk.menu

import io.reactivex.functions.Consumer
import sova.app.utils.L

internal object AppsErrorHandler : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        L.error(error)
    }
}
