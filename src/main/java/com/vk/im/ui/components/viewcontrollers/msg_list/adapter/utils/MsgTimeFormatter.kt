package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.utils

import android.content.Context
import android.text.format.DateFormat
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import java.util.Date

/**
 * Writes the time a message was sent, in the device's 12/24-hour style, marked when the message
 * was edited.
 */
object MsgTimeFormatter {
    private val date = Date()

    fun formatTime(msg: Msg, context: Context, sb: StringBuilder) {
        date.time = msg.time
        if (msg.isEdited) {
            sb.append(context.getString(R.string.vkim_msg_edited)).append(' ')
        }
        sb.append(DateFormat.getTimeFormat(context).format(date))
    }
}
