/*
 * Shows a message list entry's `scopeDate` as text, formatted by `MsgListDateFormatter` into a
 * reused buffer. `bind` always makes the text visible. `setTextVisible(false)` hides the text but
 * keeps its space.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.BaseMsgHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListItem
import com.vk.im.ui.formatters.MsgListDateFormatter

class MsgTextViewHolder(view: View) : BaseMsgHolder(view) {
    private val textView = view.findViewById<TextView>(ResourceIds.IdRes2.text)
    private val formatter = MsgListDateFormatter(view.context)
    /**
     * One buffer per holder, cleared and refilled on each `bind`.
     */
    private val textBuffer = StringBuffer()

    override fun bind(item: MsgListItem) {
        // Clearing is required because the formatter writes into the buffer. Without it, each
        // rebind would add the new date after the old text.
        textBuffer.setLength(0)
        // `entry!!` throws if the item has no entry, so this holder must only be bound to items
        // that carry one.
        formatter.format(item.entry!!.scopeDate, textBuffer)
        textView.text = textBuffer
        setTextVisible(true)
    }

    fun setTextVisible(visible: Boolean) {
        // `INVISIBLE` rather than `GONE` keeps the text's space in the layout while it is hidden.
        textView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    companion object
}
