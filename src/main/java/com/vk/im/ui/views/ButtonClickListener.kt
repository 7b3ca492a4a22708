/*
 * Forwards a click to the bar view's onButtonClickListener, read at click time, with the button
 * this listener was built for.
 */
package com.vk.im.ui.views

import android.view.View
import com.vk.im.engine.models.dialogs.ConversationBar

internal class ButtonClickListener(private val button: ConversationBar.Button,
                                   private val view: ConversationBarButtonsView) : View.OnClickListener {
    override fun onClick(v: View) {
        view.onButtonClickListener?.invoke(button)
    }
}
