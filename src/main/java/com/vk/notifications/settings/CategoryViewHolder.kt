/*
 * Shows one notification-settings category as a list row and opens the matching settings screen
 * when the row is tapped. The holder keeps the last category passed to bind, and the click
 * listener set once in init reads that field, so a reused row always opens what it was last bound
 * to. bind fills the icon, the title and an optional subtitle line, setting the subtitle and
 * muted-mark visibility explicitly in each branch because the view may be reused.
 */
package com.vk.notifications.settings

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.dto.notifications.settings.NotificationSettingsCategory
import com.vk.extensions.find
import com.vk.imageloader.ImageSize
import com.vk.imageloader.view.VKCircleImageView
import com.vk.notifications.IgnoreSourcesNotificationsSettingsFragment
import com.vk.notifications.PostNotificationsSettingsFragment
import sova.x.R

class CategoryViewHolder(group: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(group.context).inflate(R.layout.holder_not_settings_category, group, false)) {

    private val icon: VKCircleImageView = itemView.find(R.id.iv_icon)
    private val title: TextView = itemView.find(R.id.tv_category_title)
    private val subtitleLayout: LinearLayout = itemView.find(R.id.ll_subtitle)
    private val description: TextView = itemView.find(R.id.tv_category_desc)
    private val mutedIcon: View = itemView.find(R.id.muted)

    /**
     * Null until the first bind and set back to null by bind(null); a tap then does nothing.
     */
    private var category: NotificationSettingsCategory? = null

    init {
        itemView.setOnClickListener {
            category?.let {
                // The two ids below open screens that take only the label as their title; any
                // other id passes the whole category to the generic type screen.
                when (it.id) {
                    "ignored_sources" -> IgnoreSourcesNotificationsSettingsFragment.FragmentBuilder()
                            .withTitle(it.label)
                            .startNow(itemView.context)
                    "new_posts" -> PostNotificationsSettingsFragment.FragmentBuilder()
                            .withTitle(it.label)
                            .startNow(itemView.context)
                    else -> NotificationsTypeSettingsFragment.SettingsFragmentBuilder(it)
                            .startNow(itemView.context)

                }
            }
        }
    }

    fun bind(category: NotificationSettingsCategory?) {
        this.category = category
        if (category != null) {
            // Icon source order: a remote URL at 28dp when isCustomOrNoIcon is true, else a local
            // resource when iconRes is non-zero, else an empty image.
            if (category.isCustomOrNoIcon) {
                icon.load(category.iconUrl, ImageSize.SIZE_28DP)
            } else if (category.iconRes != 0) {
                icon.loadResource(category.iconRes)
            } else {
                icon.clear()
            }
            title.text = category.label

            // A selected option wins over the description: its label becomes the subtitle, and the
            // muted mark shows only when hasNoPushKeys and isOff are both true. The elvis branch
            // runs only when selected is null, because the let block otherwise yields Unit.
            category.selected?.let {
                subtitleLayout.visibility = View.VISIBLE
                description.text = it.label
                if (category.hasNoPushKeys && category.isOff) {
                    mutedIcon.visibility = View.VISIBLE
                } else {
                    mutedIcon.visibility = View.INVISIBLE
                }
            } ?: category.description.let {
                // Null and empty descriptions hide the whole subtitle row with GONE, so the row
                // shrinks instead of keeping blank space.
                if (it.isNullOrEmpty().not()) {
                    subtitleLayout.visibility = View.VISIBLE
                    description.text = it
                    mutedIcon.visibility = View.INVISIBLE
                } else {
                    subtitleLayout.visibility = View.GONE
                }
            }
        } else {
            icon.clear()
            title.text = ""
            description.text = ""
        }
    }
}
