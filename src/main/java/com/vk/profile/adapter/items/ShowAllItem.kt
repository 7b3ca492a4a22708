/*
 * Shows a section title row with an optional button, whose label defaults to a show-all string.
 * Taps on the title and the button go to one listener, which tells the two views apart by
 * identity.
 */
package com.vk.profile.adapter.items

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import sova.ui.holder.BaseHolder
import sova.x.R

class ShowAllItem(private val context: Context, val text: CharSequence?, val onClick: Runnable?, val showButton: Boolean) :
        ProfileItem() {
    override fun createViewHolder(parent: ViewGroup): BaseHolder<ShowAllItem> {
        // The holder is inflated with the item's own context, not the parent's.
        return ShowAllViewHolder(context)
    }

    class ShowAllViewHolder(context: Context) : BaseHolder<ShowAllItem>(R.layout.profile_content_title_item, context), View.OnClickListener {
        private val titleView: TextView = itemView.findViewById(R.id.text)
        private val buttonView: TextView = itemView.findViewById(R.id.button)

        init {
            titleView.setOnClickListener(this)
            buttonView.setOnClickListener(this)
        }

        override fun bind(item: ShowAllItem) {
            titleView.text = item.text
            // With no action the title is disabled, so it does not fire its click listener.
            titleView.isEnabled = item.onClick != null
            buttonView.visibility = if (item.showButton) View.VISIBLE else View.GONE
            // The text is only set while the button is visible; a hidden button keeps its old
            // text.
            if (item.showButton) {
                buttonView.text = item.buttonText
            }
        }

        // The button falls back to the title action when it has none of its own
        override fun onClick(v: View) {
            if (v === titleView) {
                item.onClick?.run()
            } else if (v === buttonView) {
                if (item.buttonClick != null)
                    item.buttonClick?.run()
                else
                    item.onClick?.run()
            }
        }
    }

    var buttonClick: Runnable? = null
    var buttonText = context.getString(R.string.show_all)

    override val viewType = -25

    override val spanSize = 0
}
