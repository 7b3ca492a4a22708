/*
 * Shows a playlist attachment as a snippet with its emoji-processed title and thumbnail images,
 * plus time text, and forwards taps and long presses to the adapter listener. createView must run
 * before bind, since both views are lateinit and assigned only there. bind then stores the
 * message, forward and playlist that the click handlers read.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.emoji.EmojiManager
import com.vk.im.engine.models.attaches.AttachPlaylist
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.views.msg.MsgPartSnippetView

class PlaylistMsgPart : EntryRenderer() {
    private lateinit var snippetView: MsgPartSnippetView
    private lateinit var emoji: EmojiManager

    private var listener: AdapterListener? = null
    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private var playlist: AttachPlaylist? = null

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        emoji = EmojiManager.getInstance(parent.context)
        snippetView = inflater.inflate(R.layout.vkim_msg_part_playlist, parent, false) as MsgPartSnippetView
        snippetView.setOnClickListener {
            // Relies on bind having run, because msg and playlist are asserted non-null; fwdMsg
            // may stay null.
            listener?.onAttachClick(msg!!, fwdMsg, playlist!!)
        }
        snippetView.setOnLongClickListener {
            // Returns false when no listener is bound, leaving the long press unhandled.
            listener?.let { listener ->
                listener.onAttachLongClick(msg!!, fwdMsg, playlist!!)
                true
            } ?: false
        }
        return snippetView
    }

    override fun bind(bindArgs: MsgPartBindArgs) {
        listener = bindArgs.listener
        msg = bindArgs.msg
        fwdMsg = bindArgs.fwdMsg
        val playlist = bindArgs.attach as AttachPlaylist
        this.playlist = playlist

        snippetView.setTitle(emoji.replaceEmoji(playlist.title), 1)
        snippetView.setImageList(playlist.thumb)

        bindTimeText(bindArgs, snippetView)
    }
}
