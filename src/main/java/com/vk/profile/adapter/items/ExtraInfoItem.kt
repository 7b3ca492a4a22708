/*
 * Adds to the profile list one item whose holder builds a tappable text row for each non-null link
 * among the profile's primary and secondary links. Rows are rebuilt on every bind, so a reused
 * holder never keeps another profile's links.
 */
package com.vk.profile.adapter.items

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.common.links.LinkRouter
import sova.api.ExtendedUserProfile
import sova.ui.holder.BaseHolder
import sova.x.R

/**
 * The profile's extra links (its primary and secondary action links), a row each; a tap opens the link.
 */
class ExtraInfoItem(val profile: ExtendedUserProfile) : ProfileItem() {

    override val viewType = -27

    override fun createViewHolder(parent: ViewGroup): BaseHolder<ExtraInfoItem> = ExtraInfoHolder(parent)

    class ExtraInfoHolder(parent: ViewGroup) : BaseHolder<ExtraInfoItem>(LinearLayout(parent.context)) {
        init {
            (itemView as LinearLayout).orientation = LinearLayout.VERTICAL
            itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        override fun bind(item: ExtraInfoItem) {
            val layout = itemView as LinearLayout
            // Without clearing, a recycled holder would add rows on top of the ones from its
            // previous bind.
            layout.removeAllViews()
            for (link in listOf(item.profile.primaryLink, item.profile.secondaryLink)) {
                // A missing link adds no row; with both links null the layout stays empty.
                if (link == null) continue
                val row = TextView(layout.context)
                val padding = resources2.getDimensionPixelOffset(R.dimen.post_side_padding)
                // Vertical padding is half the side padding, taken from post_side_padding.
                row.setPadding(padding, padding / 2, padding, padding / 2)
                row.text = link.title
                // Each row captures its own link, so a tap opens that row's URL.
                row.setOnClickListener { LinkRouter.openLink(it.context, link.url) }
                layout.addView(row)
            }
        }
    }
}
