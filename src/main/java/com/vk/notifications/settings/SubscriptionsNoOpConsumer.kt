/*
 * Swallows errors from the wall-subscriptions request, leaving the shown count unchanged.
 */
package com.vk.notifications.settings

import io.reactivex.functions.Consumer

object SubscriptionsNoOpConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
    }
}
