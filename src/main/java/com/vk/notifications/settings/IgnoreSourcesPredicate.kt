/*
 * Lets only InvalidateIgnoreSourcesEvent values through, so one event-bus subscription reacts to
 * that event alone.
 */
package com.vk.notifications.settings

import io.reactivex.functions.Predicate

object IgnoreSourcesPredicate : Predicate<Any> {
    override fun test(value: Any): Boolean {
        return value is NotificationsSettingsFragment.InvalidateIgnoreSourcesEvent
    }
}
