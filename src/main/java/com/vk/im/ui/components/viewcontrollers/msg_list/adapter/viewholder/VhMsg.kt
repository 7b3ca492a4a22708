/*
 * Adapts one EntryRenderer part to the message list's ViewHolder. On each bind it fills a single
 * reused MsgPartBindArgs from the list item and its entry, works out the layout flags, and passes
 * the args to the part. List-wide change events (users, groups, audio, stickers, counters) are
 * forwarded unchanged to the part, which decides whether they concern it. newInstance wraps the
 * part's view in a full-width row before building the holder.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.support.v7.widget.RecyclerView
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.BaseMsgHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListItem
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.views.sticker.StickerAnimationState

/**
 * A row that shows one part of a message (text, photo, sticker ...) through its EntryRenderer.
 */
class VhMsg private constructor(view: View, private val part: EntryRenderer) : BaseMsgHolder(view) {

    /**
     * Reused on every bind; a field that bind does not set keeps its value from the holder's
     * previous bind.
     */
    private val args = MsgPartBindArgs()

    override fun bind(item: MsgListItem) {
        // Throws if the item has no entry or the entry has no message; the !! on msg below relies
        // on this check.
        val entry = item.entry!!
        args.msg = entry.msg!!
        args.fwdMsg = entry.fwdMsg
        // When the entry has no attach, args.attach is left as it was from the previous bind.
        entry.attach?.let { args.attach = it }
        args.attachList = entry.attachList ?: emptyList()
        args.text = entry.body
        args.nestedLevel = entry.nestedLevel
        args.scopeDate = entry.scopeDate

        args.listener = item.listener
        args.onSpanClickListener = item.mentionListener
        args.onSpanLongPressListener = item.linkListener
        args.profiles = item.profiles
        args.currentMember = item.member

        // The time goes under the last part of a message.
        val next = item.nextEntry
        // Time shows when there is no next entry, the next has no message, or it belongs to
        // another message. For example, if entries A and B share localId 5 and the next is localId
        // 6, only B shows the time.
        args.showTime = next?.msg == null || next.msg!!.localId != entry.msg!!.localId
        // A negative highlightedPosition means nothing is highlighted, so it can never match this
        // row.
        args.highlighted = item.highlightedPosition >= 0 && item.highlightedPosition == adapterPosition
        // Nested or forwarded entries use the compact look, and all three corner flags follow this
        // one value.
        val compact = entry.nestedLevel > 0 || entry.fwdMsg != null
        args.useSmallCornerRadius = compact
        args.compactCorners = compact
        args.isBigRadius = compact

        args.audioTrack = item.audioTrack
        args.track = item.audioMsgTrack
        args.stickerState = item.stickerState
        args.stickerAnimationLoader = item.actionHandler
        // Selection is tracked per message localId, so every part of a selected message shows as
        // selected.
        args.isSelected = item.entryCollection.contains(entry.msg!!.localId)

        // The part receives its position before bind, so it can use that position while binding.
        part.onPositionChanged(adapterPosition)
        part.bind(args)
    }

    override fun onUserChanged(user: User) = part.onUserUpdated(user)

    override fun onGroupChanged(group: Group) = part.onGroupUpdated(group)

    override fun onEmailChanged(email: Email) = part.onEmailUpdated(email)

    override fun onCounterChanged(position: Int, left: Int, right: Int) = part.onCounterChanged(position, left, right)

    /**
     * A counter reaching its end hides the progress shown at that position.
     */
    override fun onCounterRight(position: Int) = part.hideProgress(position)

    override fun onAudioTrackChanged(track: AudioTrack?) = part.onAudioTrackChanged(track)

    override fun onAudioMsgTrackChanged(track: AudioMsgTrack?) = part.onAudioMsgTrackChanged(track)

    override fun onStickerStateChanged(state: StickerAnimationState) = part.onStickerStateChanged(state)

    /**
     * Looks up the child view at a position inside the part, or null if the part has none.
     */
    override fun findView(position: Int): View? = part.getChildView(position)

    companion object {
        @JvmStatic
        fun newInstance(inflater: LayoutInflater, parent: ViewGroup, part: EntryRenderer): VhMsg {
            // The part sits in a row of its own: the list's taps on the row (the message's actions) leave the part's own
            // listeners (an attachment's tap) in place.
            val row = FrameLayout(parent.context)
            // RecyclerView.LayoutParams are needed because the row is the item view itself, full
            // width and as tall as the part.
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            row.addView(part.createView(inflater, row))
            return VhMsg(row, part)
        }
    }
}
