/*
 * Header holder that shows the poll question and a subtitle saying whether voting is anonymous or
 * public. A null attachment leaves the previous text in place.
 */
package com.vk.poll.adapters

import android.view.ViewGroup
import android.widget.TextView
import sova.ui.holder.BaseHolder
import sova.x.R
import sova.x.attachments.PollAttachment

class PollResultHeaderViewHolder(parent: ViewGroup) : BaseHolder<Any>(R.layout.poll_result_header_view, parent) {

    private val questionView: TextView = itemView.findViewById(R.id.poll_result_question)
    private val subtitleView: TextView = itemView.findViewById(R.id.poll_result_subtitle)

    override fun bind(obj: Any) {
        (obj as PollAttachment?)?.let {
            questionView.text = it.question
            subtitleView.setText(if (it.isAnonymous) R.string.poll_anonym else R.string.poll_public)
        }
    }
}
