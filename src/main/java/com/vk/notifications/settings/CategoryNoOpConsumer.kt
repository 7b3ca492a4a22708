/*
 * Accepts a loading error and does nothing, so failures are silently dropped.
 */
package com.vk.notifications.settings

import io.reactivex.functions.Consumer

object CategoryNoOpConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
    }
}
