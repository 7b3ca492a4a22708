/*
 * Inflates the invite settings row and wires its invite child view to
 * ChatSettingsCallbacks.onInviteClick.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.ResourceIds

@UiThread
class InviteVh( itemView: View) : VhBase(itemView) {
    private var callbacks: ChatSettingsCallbacks? = null

    init {
        // The listener reads the callbacks field at tap time, so setCallbacks can be called after
        // construction or on rebind. Taps are ignored while no callbacks are set.
        itemView.findViewById<View>( ResourceIds.ViewIds.invite).setOnClickListener {
            val callbacks = callbacks ?: return@setOnClickListener
            callbacks.onInviteClick()
        }
    }

    fun setCallbacks( callbacks: ChatSettingsCallbacks?) {
        this.callbacks = callbacks
    }

    companion object {
         fun create( inflater: LayoutInflater,  parent: ViewGroup): InviteVh {
            val view = inflater.inflate( ResourceIds.LayoutIds.vkim_chat_settings_vh_invite, parent, false)
            return InviteVh( view)
        }
    }
}
