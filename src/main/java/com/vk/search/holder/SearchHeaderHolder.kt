/*
 * Shows a list section header with a title and a clear label. The label is visible and clickable
 * only when a clearAction is given; otherwise it is hidden with GONE.
 */
package com.vk.search.holder

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import sova.x.R

class SearchHeaderHolder(group: ViewGroup, clearAction: (() -> Unit)?) : RecyclerView.ViewHolder(LayoutInflater.from(group.context).inflate(R.layout.holder_search_all_list_header, group, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.title)
    private val clearView = itemView.findViewById<TextView>(R.id.clear)
    private val clearAction: (() -> Unit)?

    fun bind(title: String?, clear: String?) {
        // The clear text is set even when no action was given and the label stays hidden.
        titleView.text = title
        clearView.text = clear
    }

    init {
        this.clearAction = clearAction
        if (clearAction != null) {
            clearView.setOnClickListener { clearAction.invoke() }
            clearView.setVisibility(View.VISIBLE)
        } else {
            clearView.setVisibility(View.GONE)
        }
    }
}
