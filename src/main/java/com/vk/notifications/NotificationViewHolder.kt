package com.vk.notifications

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.dto.notifications.NotificationItem
import com.vk.common.links.LinkRouter
import com.vk.imageloader.view.VKImageView
import com.vk.profile.base.BaseProfileFragment
import sova.x.R

/**
 * One notification of the feed: the main item's picture with the kind's icon on it, the header,
 * the text (its date written out once expanded) and the footer. A tap opens what it is about: the
 * address of its action (a post, a photo, ...) through the app's links, else its main item's profile.
 */
class NotificationViewHolder(listener: NotificationClickListener, context: Context) :
        RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.notification_item, null, false)) {

    private val avatar: VKImageView = itemView.findViewById(R.id.notification_avatar)
    private val icon: ImageView = itemView.findViewById(R.id.notification_icon)
    private val header: TextView = itemView.findViewById(R.id.notification_header)
    private val text: TextView = itemView.findViewById(R.id.notification_text)
    private val footer: TextView = itemView.findViewById(R.id.notification_footer)

    private var item: NotificationItem? = null

    init {
        itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        itemView.setOnClickListener { item?.let { open(it) } }
    }

    private fun open(item: NotificationItem) {
        val url = item.action?.url
        val main = item.mainEntity
        when {
            url != null -> LinkRouter.openLink(itemView.context, url)
            main?.profile != null -> BaseProfileFragment.ProfileArgs(main.profile!!.uid).open(itemView.context)
            main?.group != null -> BaseProfileFragment.ProfileArgs(-main.group!!.id).open(itemView.context)
        }
    }

    fun bind(item: NotificationItem) {
        this.item = item
        val main = item.mainEntity
        // A custom icon (iconUrl) is shown in the picture's place; the kind's icon is then hidden
        // (iconResource is 0).
        val picture = item.iconUrl.takeUnless { it.isNullOrEmpty() } ?: main?.profile?.photo ?: main?.group?.photo
        if (picture != null) avatar.load(picture) else avatar.clear()
        val iconRes = item.iconResource
        icon.visibility = if (iconRes != 0) View.VISIBLE else View.GONE
        if (iconRes != 0) icon.setImageResource(iconRes)
        show(header, item.headerText)
        show(text, item.expandedTextNonThreading)
        show(footer, item.getFooterText())
    }

    private fun show(view: TextView, value: CharSequence?) {
        view.text = value
        view.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
