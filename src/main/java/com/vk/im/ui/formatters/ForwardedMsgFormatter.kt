package com.vk.im.ui.formatters

import android.content.Context
import android.support.annotation.UiThread
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.ui.R

/**
 * Вернуть текст с количеством пересланных сообщений
 *
 * @property[context] Контекст
 */
@UiThread
class ForwardedMsgFormatter(private val context: Context) {
    /**
     * Построить строку, содержащее описание для списка пересланных сообщений в указанном сообщении
     *
     * @param msg Сообщение
     * @return Текстовое представление
     */
    fun formatMsg(msg: Msg): String {
        // Only MessageAttachments carries forwards; any other message gives an empty string.
        return if (msg is MessageAttachments) {
            formatList(msg.forwards)
        } else {
            ""
        }
    }

    /**
     * Построить строку, содержащее описание для списка пересланных сообщений
     *
     * @param fwdMessages Список сообщений
     * @return Текстовое представление
     */
    fun formatList(fwdMessages: List<FwdMsg>): String {
        return formatCount(fwdMessages.size)
    }

    /**
     * Построить строку, содержащее описание для заданное количество пересланных сообщений
     *
     * @param count Количество
     * @return Текстовое представление
     */
    fun formatCount(count: Int): String {
        // Zero gives an empty string so callers can skip the label. For two or more, count is
        // passed twice: once to choose the plural form and once as the format argument.
        return when (count) {
            0 -> ""
            // A single forward uses its own string, not the plural resource.
            1 -> context.getString(R.string.vkim_msg_fwd_single)
            else -> context.resources.getQuantityString(R.plurals.vkim_msg_fwd_multiple, count, count)
        }
    }
}
