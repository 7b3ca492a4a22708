/*
 * Puts the total of a loaded ignored-sources list into the fragment's adapter; does nothing once
 * onDestroyView has nulled the adapter.
 */
package com.vk.notifications.settings

import io.reactivex.functions.Consumer
import sova.x.data.VKList

class IgnoredSourcesLoadedConsumer(private val fragment: NotificationsSettingsFragment) : Consumer<VKList<*>> {
    override fun accept(list: VKList<*>) {
        fragment.adapter?.updateIgnoredSourcesCount(list.total)
    }
}
