/*
 * Shows a suggestion line made of a localized prompt, a space and the query, where only the query
 * is a tappable link. Tapping it posts a SetQueryEvent with that query on the shared EventBus. The
 * init block styles the bare LinkedTextView built as the item view.
 */
package com.vk.search.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.dto.discover.tiles.LinkItem
import com.vk.rxbinding.EventBus
import com.vk.search.fragment.DiscoverSearchFragment
import com.vk.search.view.SearchRecyclerPaginatedView
import sova.x.LinkSpan
import sova.x.R
import sova.x.ui.LinkedTextView
import sova.ui.holder.BaseHolder

class SuggestionHolder(group: ViewGroup) : BaseHolder<LinkItem>(LinkedTextView(group.context)) {
    /**
     * Each holder reuses one builder. build clears it each time and returns a separate
     * SpannableString copy, so the text already shown is not changed by later binds.
     */
    private val builder = SpannableStringBuilder()
    override fun bind(item: LinkItem) {
        (itemView as TextView).setText(SuggestionFactory.build(itemView.context, builder, item.url))
    }

    companion object SuggestionFactory {
        fun build(context: Context, builder: SpannableStringBuilder, query: String?): SpannableString {
            builder.clear()
            builder.append(context.resources.getString(R.string.discover_search_suggest))
            builder.append(" ")
            // start is where the query begins, so the link covers only the query. With a
            // 6-character prompt, start is 7 and a 3-character query gets the span over [7, 10).
            val start = builder.length
            builder.append(query)
            builder.setSpan(LinkSpan(object : LinkSpan.Listener {
                override fun onClick() {
                    // A null query is posted as an empty string.
                    EventBus.instance.post(DiscoverSearchFragment.SetQueryEvent(query ?: ""))
                }
            }), start, builder.length, 0)
            return SpannableString.valueOf(builder)
        }
    }

    init {
        // The top padding is the paginated view's top margin less 8dp; the sides and bottom get
        // 16dp.
        val pad = Screen.dpToPx(16f)
        (itemView as TextView).setPadding(pad, SearchRecyclerPaginatedView.layoutParams.topMargin - Screen.dp(8), pad, pad)
        (itemView as TextView).setMinHeight(Screen.dp(96))
        (itemView as TextView).setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        (itemView as TextView).setTextColor(-0x8E8A86)
        (itemView as TextView).setLayoutParams(RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
