/*
 * Inflates the members-count row and, on bind, writes the dialog's member count into its text view
 * using a quantity string resource.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.content.Context
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.util.ContextUtils
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.ResourceIds

@UiThread
class MembersCountVh( itemView: View) : VhBase(itemView) {
     /**
      * The context is taken from the item view so the string resources resolve against the row's
      * own context.
      */
     private val context: Context = itemView.context
     private val countView: TextView = itemView.findViewById( ResourceIds.ViewIds.count)

    fun bind( dialog: Dialog) {
        val membersCountRes = ResourceIds.StringIds.vkim_chat_settings_members_count
        // Precondition: the dialog must have chatSettings. A null value throws a
        // NullPointerException from !! before any text is set.
        val settings = dialog.chatSettings!!
        // membersCount selects the plural form of vkim_chat_settings_members_count through
        // ContextUtils.getQuantityString3.
        countView.text = ContextUtils.getQuantityString3( context, membersCountRes, settings.membersCount)
    }

    companion object {
         fun create( inflater: LayoutInflater,  parent: ViewGroup): MembersCountVh {
            val view = inflater.inflate( ResourceIds.LayoutIds.vkim_chat_settings_vh_members_count, parent, false)
            return MembersCountVh( view)
        }
    }
}
