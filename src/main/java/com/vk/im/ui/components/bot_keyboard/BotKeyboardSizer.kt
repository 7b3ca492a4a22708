/*
 * Computes the bot keyboard height in pixels. Each row adds a button height plus a margin above
 * and below, the keyboard adds one outer margin at top and bottom, and the total is capped at the
 * system keyboard height.
 */
package com.vk.im.ui.components.bot_keyboard

import android.content.Context
import com.vk.core.util.ContextUtils
import com.vk.core.vc.KeyboardController
import com.vk.im.engine.models.conversations.BotKeyboard
import com.vk.im.ui.R

object BotKeyboardSizer {
    fun calculateHeight(context: Context, keyboard: BotKeyboard): Int {
        val buttonHeight = ContextUtils.getDimensionPixelSize2(context, R.dimen.vkim_bot_button_min_height)
        val buttonMargin = ContextUtils.getDimensionPixelSize2(context, R.dimen.vkim_bot_button_margin)
        val keyboardMargin = ContextUtils.getDimensionPixelSize2(context, R.dimen.vkim_bot_keyboard_margin)
        // Example: 3 rows with button 40, margin 4 and outer margin 8 give 120 + 24 + 16 = 160, or
        // less if KeyboardController.keyboardHeight is smaller.
        return Math.min(KeyboardController.keyboardHeight, keyboard.rowCount * buttonHeight + keyboard.rowCount * 2 * buttonMargin + 2 * keyboardMargin)
    }
}
