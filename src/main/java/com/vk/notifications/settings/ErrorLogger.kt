/*
 * Hands each error to L.e; it is the settings-load error handler in NotificationsSettingsFragment.
 */
package com.vk.notifications.settings

import io.reactivex.functions.Consumer
import sova.app.utils.L

object ErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        L.e(throwable)
    }
}
