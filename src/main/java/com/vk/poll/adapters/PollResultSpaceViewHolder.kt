/*
 * Spacer row above and below the answers; its layout alone sets the gap.
 */
package com.vk.poll.adapters

import android.view.ViewGroup
import sova.ui.holder.BaseHolder
import sova.x.R

class PollResultSpaceViewHolder(parent: ViewGroup) : BaseHolder<Any>(R.layout.poll_result_space_view, parent) {

    override fun bind(obj: Any) {}
}
