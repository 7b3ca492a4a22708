/*
 * Shows a text item's text as a row and opens that text as a link through LinkRouter when tapped.
 */
package com.vk.search.holder

import android.view.ViewGroup
import android.widget.TextView
import com.vk.common.links.LinkRouter
import com.vk.dto.discover.tiles.TextItem
import com.vk.extensions.findViewByIdWithClick
import sova.x.R
import sova.ui.holder.BaseHolder

class LinkHolder(group: ViewGroup) : BaseHolder<TextItem>(R.layout.discover_search_link_item, group) {
    private val subtitleView: TextView
    override fun bind(item: TextItem) {
        subtitleView.text = item.text
    }

    init {
        subtitleView = itemView.findViewByIdWithClick<TextView>(R.id.subtitle)!!
        // item is read at tap time, so the last-bound text is opened; a null text is passed as an
        // empty string.
        itemView.setOnClickListener { LinkRouter.openLink(itemView.context, item.text ?: "") }
    }
}
