package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.views.sticker.StickerAnimationState

/**
 * A row of the message list. The adapter binds it and pushes later changes of profiles, tracks
 * and stickers to it; each callback does nothing unless the row overrides it.
 */
abstract class BaseMsgHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: MsgListItem)

    open fun onUserChanged(user: User) {}
    open fun onGroupChanged(group: Group) {}
    open fun onEmailChanged(email: Email) {}
    open fun onCounterChanged(position: Int, left: Int, right: Int) {}
    open fun onCounterRight(position: Int) {}
    open fun onAudioTrackChanged(track: AudioTrack?) {}
    open fun onAudioMsgTrackChanged(track: AudioMsgTrack?) {}
    open fun onStickerStateChanged(state: StickerAnimationState) {}

    /** The view that shows the attachment at [position] of this row, if any. */
    open fun findView(position: Int): View? = null

    /** Frees what the row holds; it is not bound again afterwards. */
    open fun release() {}
}
