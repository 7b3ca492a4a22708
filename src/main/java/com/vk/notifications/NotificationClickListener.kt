/*
 * Callbacks through which a notification view asks its list to update or add an item.
 */
package com.vk.notifications

import com.vk.dto.notifications.NotificationItem

interface NotificationClickListener {
    fun updateNotification(item: NotificationItem)

    fun addNotification(item: NotificationItem)
}
