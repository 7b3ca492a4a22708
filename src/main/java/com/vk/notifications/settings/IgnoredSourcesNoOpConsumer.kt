/*
 * Swallows errors from the ignored-sources request, leaving the shown count unchanged.
 */
package com.vk.notifications.settings

import io.reactivex.functions.Consumer

object IgnoredSourcesNoOpConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
    }
}
