/*
 * Placeholder row whose nested ActionClickListener forwards any click to onDeleteClick, or does
 * nothing when callbacks are null.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.support.annotation.UiThread
import android.view.View

@UiThread
class PlaceholderViewHolder(v: View) : VhBase(v) {

    companion object

    internal class ActionClickListener(private val callbacks: ChatSettingsCallbacks?) : View.OnClickListener {
        override fun onClick(v: View) {
            callbacks?.onDeleteClick()
        }
    }
}
