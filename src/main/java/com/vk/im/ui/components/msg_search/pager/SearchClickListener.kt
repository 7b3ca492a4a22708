package com.vk.im.ui.components.msg_search.pager

import android.view.View

import com.vk.im.engine.models.SearchMode

/**
 * Forwards the given query and mode to [SearchCallbacks.onSearchQuery] on click.
 */
internal class SearchClickListener(
    private val listener: SearchCallbacks?,
    private val query: String,
    private val mode: SearchMode
) : View.OnClickListener {

    /**
     * The query and mode are fixed at construction. With a null listener, a click does nothing.
     */
    override fun onClick(v: View) {
        listener?.onSearchQuery(query, mode)
    }
}
