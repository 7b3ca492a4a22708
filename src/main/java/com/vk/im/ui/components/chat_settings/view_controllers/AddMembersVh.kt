/*
 * Inflates the add-members settings row, makes the whole row clickable, and reports each tap to
 * ChatSettingsCallbacks.onAddMembersClick.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.ResourceIds

@UiThread
class AddMembersVh( itemView: View) : VhBase(itemView) {

    companion object {
         /**
          * The callbacks are fixed once, when the row is created, and the same click listener
          * stays on the view for as long as it is reused.
          */
         fun create( inflater: LayoutInflater,  parent: ViewGroup,  callbacks: ChatSettingsCallbacks?): AddMembersVh {
            val view = inflater.inflate( ResourceIds.LayoutIds.vkim_chat_settings_vh_add_members, parent, false)
            view.setOnClickListener( AddMembersClickListener( callbacks))
            return AddMembersVh( view)
        }
    }

    /**
     * If callbacks is null, taps do nothing.
     */
    class AddMembersClickListener( private val callbacks: ChatSettingsCallbacks?) : View.OnClickListener {
        override fun onClick( v: View) {
            val callbacks = callbacks ?: return
            callbacks.onAddMembersClick()
        }
    }
}
