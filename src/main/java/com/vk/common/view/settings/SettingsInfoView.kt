/*
 * Shows one settings list row with an optional icon, title and subtitle, built in code for use as
 * a RecyclerView item. InfoItem holds the row's data. setData passes that data to bind, which sets
 * the visibility and content of all three child views and the row's click listener. A recycled row
 * therefore keeps nothing from its previous item. Any null field hides its view.
 */
package com.vk.common.view.settings

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.vk.extensions.find
import com.vk.imageloader.view.VKImageView
import sova.x.R

class SettingsInfoView(context: Context)
    : FrameLayout(context) {

    /**
     * equals and hashCode compare title, subtitle, iconRes and key, but not listener. Two items
     * that differ only in their click handler are therefore equal.
     */
    class InfoItem(val title: String?,
                   val subtitle: String? = null,
                   val iconRes: Int? = null,
                   val listener: OnClickListener?,
                   val key: String? = null) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != javaClass) return false

            other as InfoItem

            if (title != other.title) return false
            if (subtitle != other.subtitle) return false
            if (iconRes != other.iconRes) return false
            if (key != other.key) return false

            return true
        }

        override fun hashCode(): Int {
            var result = title?.hashCode() ?: 0
            result = 31 * result + (subtitle?.hashCode() ?: 0)
            result = 31 * result + (iconRes ?: 0)
            result = 31 * result + (key?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * The holder's itemView is a new SettingsInfoView built from the given context.
     */
    class InfoViewHolder(context: Context)
        : RecyclerView.ViewHolder(SettingsInfoView(context))

    private val iconView: VKImageView
    private val titleView: TextView
    private val subtitleView: TextView

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundResource(R.drawable.picker_white_ripple_bounded)

        LayoutInflater.from(context).inflate(R.layout.view_settings_info, this, true)

        iconView = find(R.id.iv_icon)
        titleView = find(R.id.tv_title)
        subtitleView = find(R.id.tv_subtitle)
    }

    fun setData(item: InfoItem?) {
        if (item != null) {
            bind(item.title, item.subtitle, item.iconRes, item.listener)
        } else {
            // A null item binds an empty, non-null title. The title view stays visible but blank,
            // while the icon, subtitle and click listener are cleared.
            bind("", null, null, null)
        }
    }

    private fun bind(title: String?, subtitle: String?, iconResId: Int?, listener: OnClickListener?) {
        // A null listener removes whatever handler the row had before.
        setOnClickListener(listener)

        // Each branch below sets both visibility and content, which is what makes reuse of the
        // same view correct.
        if (iconResId != null) {
            iconView.visibility = VISIBLE
            iconView.load(iconResId)
        } else {
            iconView.visibility = GONE
            iconView.unload()
        }

        if (title != null) {
            titleView.visibility = VISIBLE
            titleView.text = title
        } else {
            titleView.visibility = GONE
            titleView.text = null
        }

        if (subtitle != null) {
            subtitleView.visibility = VISIBLE
            subtitleView.text = subtitle
        } else {
            subtitleView.visibility = GONE
            subtitleView.text = null
        }
    }
}
