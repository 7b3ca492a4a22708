/*
 * Lists the members of a Suggestion in a RecyclerView and binds each one with the suggestion's
 * profiles. Setting a new suggestion redraws the whole list. A row click goes from the holder
 * through MemberClickForwarder to the adapter's listener.
 */
package com.vk.im.ui.components.dialog_mention.adapter

import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Suggestion
import com.vk.im.ui.R

/**
 * Адаптер, который отображает список участников
 *
 */
@UiThread
internal class MentionAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var suggestion = Suggestion()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var listener: MemberClickListener? = null

    override fun getItemCount(): Int {
        // Requires members.value to be non-null for every suggestion that is set, including the
        // empty one that MentionView sets when it is created.
        return suggestion.members.value!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.vkim_dialog_mention_item, parent, false)
        val holder = MemberViewHolder(view)
        // The forwarder reads listener at click time, so listener can be set after the holders are
        // created.
        holder.clickListener = MemberClickForwarder()
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val memberHolder = holder as MemberViewHolder
        val member = suggestion.members.value!![position]
        memberHolder.bind(member, suggestion.profiles)
    }

    private inner class MemberClickForwarder : MemberViewHolder.OnItemClickListener {
        override fun onItemClick(member: Member) {
            listener?.onMemberClick(member)
        }
    }

}
