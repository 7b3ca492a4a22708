/*
 * Shows one hashtag row with name, caption and a tinted search icon. On tap it sends a
 * "discover_action" hashtag click event, then opens the hashtag's action if it has one.
 */
package com.vk.discover.holders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.drawable.TintedDrawable
import com.vk.dto.discover.HashTag
import sova.x.R
import sova.x.ViewUtils
import sova.x.data.StatsTracker
import sova.ui.holder.BaseHolder

class HashTagHolder(group: ViewGroup) : BaseHolder<Any>(R.layout.discover_hashtag_holder, group), View.OnClickListener {

    private val titleView = itemView.findViewById<TextView>(R.id.text)
    private val captionView = itemView.findViewById<TextView>(R.id.caption)

    init {
        itemView.setOnClickListener(this)
        // The icon is drawn as the view's background, tinted with a fixed color int.
        itemView.findViewById<View>(R.id.lupa).background = TintedDrawable(
            ViewUtils.getDrawable(
                itemView.context,
                R.drawable.ic_search_24
            ), -11367476
        )
    }

    override fun bind(o: Any?) {
        val item = o as HashTag?
        titleView.text = item?.name
        ViewUtils.setText(captionView, item?.caption, true)
    }

    override fun onClick(v: View) {
        // The click event is sent before the action opens, so it is logged even when there is no
        // action.
        val item = item as HashTag?
        StatsTracker.event("discover_action")
            .put("action", "clicked")
            .put("type", "hashtag")
            .put("ref", "discover")
            .put("track_code", item?.trackCode)
            .send()
        (item as HashTag).action?.let {
            it.open(v.context)
            return
        }
    }
}
