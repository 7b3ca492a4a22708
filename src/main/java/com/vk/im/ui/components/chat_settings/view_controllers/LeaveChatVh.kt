/*
 * Inflates the leave-chat settings row, makes the whole row clickable, and reports each tap to
 * ChatSettingsCallbacks.onLeaveClick.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.ResourceIds

@UiThread
class LeaveChatVh( itemView: View) : VhBase(itemView) {

    companion object {
         /**
          * The callbacks are fixed when the row is created, and the listener stays on the view
          * while it is reused.
          */
         fun create( inflater: LayoutInflater,  parent: ViewGroup,  callbacks: ChatSettingsCallbacks?): LeaveChatVh {
            val view = inflater.inflate( ResourceIds.LayoutIds.vkim_chat_settings_vh_leave_chat, parent, false)
            view.setOnClickListener( LeaveChatClickListener( callbacks))
            return LeaveChatVh( view)
        }
    }

    /**
     * If callbacks is null, taps do nothing.
     */
    class LeaveChatClickListener( private val callbacks: ChatSettingsCallbacks?) : View.OnClickListener {
        override fun onClick( v: View) {
            val callbacks = callbacks ?: return
            callbacks.onLeaveClick()
        }
    }
}
