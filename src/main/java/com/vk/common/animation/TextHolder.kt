/*
 * ViewHolder whose inflated root must be a TextView. It binds either a plain string, a string
 * resource, or a plural resource chosen by a count.
 */
package com.vk.common.animation

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.vk.stories.util.StoriesUtils
import sova.x.R

/**
 * quantityRes defaults to 0, so it must be passed in before bindQuantity is used.
 */
class TextHolder(group: ViewGroup, private val quantityRes: Int = 0, @LayoutRes layoutRes: Int = R.layout.holder_header) :
    RecyclerView.ViewHolder(LayoutInflater.from(group.context).inflate(layoutRes, group, false)) {

    fun bindText(title: String) {
        (itemView as TextView).text = title
    }

    fun bindQuantity(quantity: Int?) {
        // A null count leaves the text unchanged. Otherwise the count picks the plural form, and
        // the StoriesUtils-formatted count is used as its argument.
        quantity ?: return
        (itemView as TextView).text = itemView.context.resources.getQuantityString(quantityRes, quantity, StoriesUtils.formatCount(quantity))
    }

    fun bindTextRes(titleRes: Int) {
        (itemView as TextView).setText(titleRes)
    }
}
