/*
 * Binds an ActionItem to a TextView row and stores actionId as the tag, so the shared click
 * listener can tell buttons apart.
 */
package com.vk.about

import android.view.View
import android.widget.TextView

class ButtonViewHolder(v: View, listener: View.OnClickListener) : AboutViewHolder(v) {

    private val tv: TextView

    init {
        v.setOnClickListener(listener)
        // The inflated root must itself be a TextView, otherwise this cast throws.
        tv = v as TextView
    }

    override fun bind(item: AboutItem) {
        val item = item as ActionItem
        tv.setText(item.titleResId)
        tv.tag = item.actionId
    }
}
