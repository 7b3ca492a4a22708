/*
 * Inflates the members header row, makes the whole row clickable, and reports each tap to
 * ChatSettingsCallbacks.onMembersClick.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.ResourceIds

@UiThread
class MembersHeaderVh( itemView: View) : VhBase(itemView) {

    companion object {
         /**
          * The callbacks are fixed when the row is created, and the listener stays on the view
          * while it is reused.
          */
         fun create( inflater: LayoutInflater,  parent: ViewGroup,  callbacks: ChatSettingsCallbacks?): MembersHeaderVh {
            val view = inflater.inflate( ResourceIds.LayoutIds.vkim_chat_settings_vh_members_header, parent, false)
            view.setOnClickListener( HeaderClickListener( callbacks))
            return MembersHeaderVh( view)
        }
    }

    /**
     * If callbacks is null, taps do nothing.
     */
    class HeaderClickListener( private val callbacks: ChatSettingsCallbacks?) : View.OnClickListener {
        override fun onClick( v: View) {
            val callbacks = callbacks ?: return
            callbacks.onMembersClick()
        }
    }
}
