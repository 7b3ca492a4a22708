/*
 * Inflates a row whose tune button, when clicked, calls
 * NotificationUtils2.openAppNotificationSettings with the row's context. The holder has no bind
 * step and keeps no state of its own.
 */
package com.vk.notifications.settings

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.extensions.findViewByIdWithClick
import com.vk.pushes.dispatch.NotificationUtils2
import sova.x.R

class SystemNotificationsHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_enable_system_notifications, parent, false)) {

    init {
        itemView.findViewByIdWithClick<View>(R.id.tune_button) {
            NotificationUtils2.openAppNotificationSettings(itemView.context)
        }
    }
}
