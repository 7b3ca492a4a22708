/*
 * Row holder for a posting draft whose layout needs no data. The whole row forwards guarded clicks
 * to the listener when one is given, and bind does nothing.
 */
package com.vk.newsfeed.holders

import android.view.View
import android.view.ViewGroup
import com.vk.extensions.setGuardedClickListener
import sova.ui.holder.BaseHolder
import sova.x.R

class PostingDraftHolder(parent: ViewGroup, listener: View.OnClickListener?)
    : BaseHolder<Any>(R.layout.holder_posting_draft, parent) {

    init {
        listener?.let { itemView.setGuardedClickListener(it) }
    }

    override fun bind(item: Any) {
        // No need to bind
    }

    companion object {
        @JvmStatic
        fun empty() {
        }
    }
}
