/*
 * Lets only SettingInvalidateEvent values through, so the cast in NotificationsSettingsFragment
 * holds.
 */
package com.vk.notifications.settings

import io.reactivex.functions.Predicate

object SettingInvalidatePredicate : Predicate<Any> {
    override fun test(value: Any): Boolean {
        return value is NotificationsSettingsFragment.SettingInvalidateEvent
    }
}
