/*
 * Shows a community's widget as one row of the profile list. WidgetAttachment builds and fills the
 * view when the holder is created, so the holder's bind does nothing.
 */
package com.vk.profile.adapter.items

import android.view.View
import android.view.ViewGroup
import sova.api.ExtendedUserProfile
import sova.ui.holder.BaseHolder
import sova.ui.widget.WidgetActionListener
import sova.x.R
import sova.x.attachments.WidgetAttachment

class ProfileWidgetItem(private val profile: ExtendedUserProfile) : ProfileItem() {
    /**
     * Adding the widget's type to a fixed base gives each widget type its own view type value.
     */
    override val viewType: Int
        get() = WIDGET_VIEW_TYPE + profile.widget.type

    override fun createViewHolder(group: ViewGroup): BaseHolder<ProfileWidgetItem> {
        val context = group.context
        val root = WidgetAttachment.createView(profile.widget, context)
        root.id = R.id.profile_widget
        (root as WidgetActionListener).onWidgetClick(profile.widget)
        return WidgetViewHolder(root)
    }

    private class WidgetViewHolder internal constructor(v: View) : BaseHolder<ProfileWidgetItem>(v) {

        override fun bind(o: ProfileWidgetItem) {

        }
    }

    companion object {

        private val WIDGET_VIEW_TYPE = 0xfeed
    }
}
