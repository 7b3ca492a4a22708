/*
 * Shows a profile row for an app, with a title and an icon. The icon falls back to a placeholder
 * drawable when no image URL is set. A tap opens a link through LinkRouter, built from the app and
 * user ids.
 */
package com.vk.profile.adapter.items

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.common.links.LinkRouter
import com.vk.imageloader.view.VKImageView
import me.brasavel.appkit.views.UsableRecyclerView
import sova.ui.holder.BaseHolder
import sova.x.R

class AppButtonItem(val appId: Int, val title: String, val userId: Int) : ProfileItem() {

    override fun createViewHolder(parent: ViewGroup): BaseHolder<AppButtonItem> {
        // Inflated with a null root, so the layout_* attributes of the layout's root view are not
        // applied against the recycler view.
        val wrapper = LayoutInflater.from(parent.context).inflate(R.layout.profile_button_layout, null)
        return AppButtonViewHolder(wrapper)
    }

    override val viewType = -22

    /**
     * Set by the caller after construction; null or empty means the placeholder icon is shown on
     * bind.
     */
    var imageUrl: String? = null

    private inner class AppButtonViewHolder(itemView: View?) : BaseHolder<AppButtonItem>(itemView),
        UsableRecyclerView.Clickable {
        private val titleView: TextView = itemView!!.findViewById(android.R.id.text1)
        private val iconView: VKImageView = itemView!!.findViewById(R.id.iv_icon)

        init {
            iconView.setBackgroundResource(R.drawable.bg_community_app_placeholder)
        }

        override fun bind(item: AppButtonItem) {
            titleView.text = item.title
            if (TextUtils.isEmpty(item.imageUrl)) {
                iconView.loadResource(R.drawable.ic_community_app_placeholder_24dp)
            } else {
                iconView.load(item.imageUrl)
            }
        }

        override fun onClick() {
            LinkRouter.openLink(itemView.context, "https://vk.com/app" + item.appId + "_" + userId)
        }
    }
}
