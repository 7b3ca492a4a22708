/*
 * Footer holder that shows the poll's total vote count.
 */
package com.vk.poll.adapters

import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ContextUtils
import sova.ui.holder.BaseHolder
import sova.x.R

class PollResultFooterViewHolder(parent: ViewGroup) : BaseHolder<Any>(R.layout.poll_result_footer_view, parent) {

    private val votesCountView: TextView = itemView.findViewById(R.id.poll_results_votes_count)

    override fun bind(obj: Any) {
        // Zero uses a dedicated string instead of the plural. For example, 0 shows poll_no_votes,
        // while 3 goes through the poll_voters plurals for three.
        val votes = (obj as Number).toInt()
        votesCountView.text = if (votes == 0) {
            AppContextHolder.appContext.getString(R.string.poll_no_votes)
        } else {
            ContextUtils.getQuantityString3(AppContextHolder.appContext, R.plurals.poll_voters, votes)
        }
    }
}
