/*
 * A RecyclerView holder for a section title that sets one text view from a char sequence, a string
 * resource, or a count formatted with the plurals resource given at construction.
 */
package com.vk.common.widget

import android.support.annotation.LayoutRes
import android.support.annotation.PluralsRes
import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import sova.x.R

/**
 * A section title in a list: a fixed text, a string resource, or a count in the given plurals.
 */
class HeaderHolder @JvmOverloads constructor(parent: ViewGroup, @PluralsRes private val pluralsRes: Int = 0,
                                             @LayoutRes layoutId: Int = R.layout.holder_header)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {

    /**
     * The layout's root is used when it is itself a TextView; otherwise its child with id
     * header_text is used.
     */
    private val textView: TextView = itemView as? TextView ?: itemView.findViewById(R.id.header_text)

    fun bindText(text: CharSequence?) {
        textView.text = text
    }

    fun bindTextRes(@StringRes textRes: Int) {
        textView.setText(textRes)
    }

    fun bindQuantity(count: Int) {
        // The count is passed twice: once to pick the plural form, once as the format argument.
        textView.text = itemView.resources.getQuantityString(pluralsRes, count, count)
    }
}
