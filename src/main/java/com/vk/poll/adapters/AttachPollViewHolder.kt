/*
 * Holder that inflates attach_poll and forwards a bound PollAttachment to its BasePollView; a null
 * item leaves the view as it was.
 */
package com.vk.poll.adapters

import android.view.ViewGroup
import com.vk.poll.views.BasePollView
import sova.ui.holder.BaseHolder
import sova.x.R
import sova.x.attachments.PollAttachment

class AttachPollViewHolder(parent: ViewGroup) : BaseHolder<Any>(R.layout.attach_poll, parent) {

    private val attachView: BasePollView = itemView.findViewById(R.id.poll_view)


    /**
     * Makes the root full width and as tall as its content, but only when inflation already gave
     * it layout params.
     */
    init {
        itemView.layoutParams?.let {
            it.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.layoutParams = it
        }
    }

    override fun bind(obj: Any) {
        (obj as PollAttachment?)?.let { attachView.setAttachment(it, false) }
    }
}
