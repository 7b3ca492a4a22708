/*
 * Receives the bot button a user tapped, as passed on by the holder's click handler.
 */
package com.vk.im.ui.components.bot_keyboard

import com.vk.im.engine.models.conversations.BotButton

interface BotButtonClickListener {
    fun onButtonClick(button: BotButton)
}
