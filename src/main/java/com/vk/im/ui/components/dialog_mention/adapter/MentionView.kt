/*
 * Builds the mention list: it inflates the layout, sets up a vertical RecyclerView backed by
 * MentionAdapter, and forwards member clicks from the adapter to selectionListener. setSuggestion
 * passes data straight to the adapter.
 */
package com.vk.im.ui.components.dialog_mention.adapter

import android.support.annotation.UiThread
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Suggestion
import com.vk.im.ui.R
import com.vk.im.ui.utils.decoration.RecycledPool

/**
 * Представление, которое отображает список участников
 *
 */
@UiThread
internal class MentionView(inflater: LayoutInflater, root: ViewGroup) {
    var selectionListener: MemberSelectListener? = null

    private val adapter: MentionAdapter

    private val recyclerView: RecyclerView
    val view: View = inflater.inflate(R.layout.vkim_dialog_mention, root, false)

    init {
        val context = root.context
        adapter = MentionAdapter(inflater)
        adapter.listener = SelectionForwarder()
        recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.setRecycledViewPool(RecycledPool())
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // No item animations are used; each new suggestion redraws the whole list through
        // notifyDataSetChanged.
        recyclerView.itemAnimator = null
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        // Starts with an empty suggestion so the adapter has data before the first search result
        // arrives.
        setSuggestion(Suggestion())
    }

    fun setSuggestion(suggestion: Suggestion) {
        adapter.suggestion = suggestion
    }

    private inner class SelectionForwarder : MemberClickListener {
        override fun onMemberClick(member: Member) {
            // Clicks made after onDestroyView clears selectionListener are dropped.
            selectionListener?.onMemberSelected(member)
        }
    }

}
