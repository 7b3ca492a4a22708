/*
 * Binds one bot button to its view: the text with emoji replaced, a background drawable chosen by
 * the button color, and a click listener that reports the button to the given callback.
 */
package com.vk.im.ui.components.bot_keyboard

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.emoji.EmojiManager
import com.vk.im.engine.models.conversations.BotButton
import com.vk.im.engine.models.conversations.ButtonColor
import com.vk.im.ui.R

internal class BotButtonHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val textView = view.findViewById<TextView>(R.id.vkim_bot_button_text)

    fun bind(item: BotButton, callback: BotButtonClickListener): Unit = with(textView) {
        text = EmojiManager.getInstance(context).replaceEmoji(item.text)
        // DEFAULT buttons get the white background below, so their text is black, and every other
        // color gets white text.
        setTextColor(if (item.color == ButtonColor.DEFAULT) Color.BLACK.toInt() else Color.WHITE.toInt())

        itemView.setBackgroundDrawable(when (item.color) {
            ButtonColor.POSITIVE -> itemView.context.resources.getDrawable(R.drawable.vkui_bg_button_green)
            ButtonColor.NEGATIVE -> itemView.context.resources.getDrawable(R.drawable.vkui_bg_button_red)
            ButtonColor.DEFAULT -> itemView.context.resources.getDrawable(R.drawable.vkui_bg_button_white)
            ButtonColor.PRIMARY -> itemView.context.resources.getDrawable(R.drawable.vkui_bg_button_primary)
        })

        // The listener is set again on every bind, so a recycled holder reports its newest button
        // rather than the one it showed before.
        itemView.setClickListener { callback.onButtonClick(item) }
    }
}
