/*
 * Builds one preview text per dialog id: user messages get mention spans from LinkFormatter, are
 * cut to 80 characters, then go through EmojiFormatter, while other messages map to an empty
 * string.
 */
package com.vk.im.ui.components.dialogs_list.formatters

import android.annotation.SuppressLint
import android.util.SparseArray
import com.vk.core.extensions.values
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser

@SuppressLint("StaticFieldLeak")
/**
 * Formats dialogs list items. Converts source message texts into the result ones for message preview.
 */
object DialogsTextFormatter {
    private val textFormatter = EmojiFormatter
    private val linkFormatter = LinkFormatter

    fun format(messages: SparseArray<Msg>): SparseArray<CharSequence> {
        val data = messages.values()
        val result = SparseArray<CharSequence>(data.size)
        for (message in data) {
            if (message is MsgFromUser) {
                val dialogId = message.dialogId
                val from = linkFormatter.replaceLinks(message.text)
                // The cut comes after links are applied, so a 200-character text keeps characters
                // 0 to 79, and a later message with the same dialog id replaces the earlier entry.
                result.put(dialogId, textFormatter.format(from.subSequence(0, minOf(80, from.length)), emptyList()))
            } else {
                result.put(message.dialogId, "")
            }
        }

        return result
    }
}
