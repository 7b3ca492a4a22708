/*
 * Puts the total of a loaded wall-subscriptions list into the adapter's new-posts count; does
 * nothing once the adapter is null.
 */
package com.vk.notifications.settings

import io.reactivex.functions.Consumer
import sova.x.data.VKList

class SubscriptionsLoadedConsumer(private val fragment: NotificationsSettingsFragment) : Consumer<VKList<*>> {
    override fun accept(list: VKList<*>) {
        fragment.adapter?.updateNewPostsCount(list.total)
    }
}
