/*
 * Binds the chat notifications switch. bind sets the switch from dialog.isNotificationsEnabled at
 * ServerTimeDiff.getLocalTime(). User toggles reach onNotificationsToggled through
 * CheckedChangeListener.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.content.Context
import android.support.annotation.UiThread
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CompoundButton
import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.R
import com.vk.im.ui.formatters.RelativeDateFormatter

@UiThread
class SwitchViewHolder(view: View) : VhBase(view) {

    companion object

    private val context: Context = view.context
    private val switchView = view.findViewById<SwitchCompat>(R.id.btn)
    private val listener = CheckedChangeListener()
    private val relativeDateFormatter = RelativeDateFormatter(context)

    private var callbacks: ChatSettingsCallbacks? = null
    private var dialog: Dialog? = null

    fun bind(dialog: Dialog, callbacks: ChatSettingsCallbacks) {
        this.dialog = dialog
        this.callbacks = callbacks
        val enabled = dialog.isNotificationsEnabled(ServerTimeDiff.getLocalTime())
        // The listener is detached while isChecked is set, so restoring state on bind is not
        // reported back as a user toggle.
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = enabled
        switchView.setOnCheckedChangeListener(listener)
    }

    private inner class CheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
            val delay = button.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
            // The callback is posted after the medium animation duration so the switch animation
            // can play first. The callbacks field is read when the delayed action runs, so a
            // rebind in between routes it to the newer callbacks.
            button.postDelayed({ callbacks?.onNotificationsToggled(checked) }, delay)
        }
    }
}
