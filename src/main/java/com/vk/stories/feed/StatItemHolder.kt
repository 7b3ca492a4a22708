/*
 * Shows one story stat row by writing a StatItem's name and value into two text views; highlighted
 * items get a drawable background. A null item clears both texts.
 */
package com.vk.stories.feed

import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import android.widget.TextView
import com.vk.extensions.findViewByIdNoClick
import com.vk.stories.stats.StatItem
import sova.ui.holder.BaseHolder
import sova.x.R

class StatItemHolder(container: ViewGroup) : BaseHolder<Any>(R.layout.item_story_stat, container) {
    private val nameView: TextView = itemView.findViewByIdNoClick(R.id.name)
    private val valueView: TextView = itemView.findViewByIdNoClick(R.id.value)

    override fun onBind(item: Any?) {
        val statItem = item as StatItem?

        nameView.text = statItem?.name
        valueView.text = statItem?.value

        // The background is reset to null in every other case, so a recycled row that once showed
        // a highlighted item loses that background.
        itemView.background = if (statItem != null && statItem.isHighlighted) ContextCompat.getDrawable(context, R.drawable.bg_story_stat_item) else null
    }
}
