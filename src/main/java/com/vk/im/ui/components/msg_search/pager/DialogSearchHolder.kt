/*
 * List row for one dialog search result. Its views are looked up once, when the holder is created.
 * bind fills the avatar and the formatted peer name from the same dialog and profiles, so a
 * recycled holder only needs to be bound again.
 */
package com.vk.im.ui.components.msg_search.pager

import android.support.v7.widget.RecyclerView
import android.view.View

import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.im.ui.views.avatars.AvatarView

internal class DialogSearchHolder private constructor(view: View) :
    RecyclerView.ViewHolder(view) {

    companion object {
        /**
         * Factory for the private constructor; this is the only way to create the holder.
         */
        fun new(view: View) =
            DialogSearchHolder(view)
    }

    private val avatarView = itemView.findViewById<AvatarView>(ResourceIds.IdRes2.avatar)
    private val textView = itemView.findViewById<android.widget.TextView>(ResourceIds.IdRes2.text)
    /**
     * Each holder has its own formatter and reuses it on every bind.
     */
    private val formatter = PeerNameFormatter()

    fun bind(dialog: Dialog, profiles: Profiles) {
        avatarView.showDialog(dialog, profiles)
        textView.text = formatter.formatDialog(dialog, profiles)
    }
}
