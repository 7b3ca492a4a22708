/*
 * Base for renderers that build and fill the view of one part of a message list entry. A subclass
 * must create the view and bind data. The helpers here fill the time label, and the open callbacks
 * do nothing by default, so a subclass overrides only the updates it reacts to, such as user,
 * group or audio track changes, selection and highlighting.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.utils.MsgTimeFormatter
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.views.msg.MsgPartView
import com.vk.im.ui.views.sticker.StickerAnimationState

abstract class EntryRenderer {

    private val formatter = MsgTimeFormatter
    /**
     * Both bindTimeText overloads reuse this one builder, so each clears it before formatting into
     * it.
     */
    private val timeBuilder = StringBuilder()

    abstract fun createView(inflater: LayoutInflater, parent: ViewGroup): View

    //              BIND

    abstract fun bind(args: MsgPartBindArgs)

    /**
     * When args.showTime is set, formats the message time into the label and shows it; otherwise
     * clears the text and uses GONE, so the label takes no space.
     */
    protected fun bindTimeText(args: MsgPartBindArgs, view: TextView) {
        val msg = args.msg
        timeBuilder.setLength(0)
        if (args.showTime) {
            formatter.formatTime(msg, view.context, timeBuilder)
            view.text = timeBuilder
            view.visibility = View.VISIBLE
        } else {
            view.text = null
            view.visibility = View.GONE
        }
    }

    /**
     * Applies the same rule to a part view: the formatted time is set, or null when the time is
     * not shown.
     */
    protected fun bindTimeText(args: MsgPartBindArgs, view: MsgPartView) {
        val msg = args.msg
        if (args.showTime) {
            timeBuilder.setLength(0)
            formatter.formatTime(msg, view.context, timeBuilder)
            view.setTimeText(timeBuilder)
        } else {
            view.setTimeText(null)
        }
    }

    //              CALLBACKS

    open fun onPositionChanged(position: Int) {}
    open fun onUserUpdated(user: User) {}
    open fun onEmailUpdated(email: Email) {}
    open fun onGroupUpdated(group: Group) {}
    open fun onCounterChanged(position: Int, left: Int, right: Int) {}
    open fun onAudioTrackChanged(track: AudioTrack?) {}
    open fun onAudioMsgTrackChanged(track: AudioMsgTrack?) {}
    open fun onStickerStateChanged(state: StickerAnimationState) {}
    open fun onSelectionChanged(selected: Boolean) {}

    /**
     * A part is not long-clickable unless a subclass overrides this.
     */
    open fun isLongClickable(position: Int): Boolean {
        return false
    }

    open fun getChildView(id: Int): View? {
        return null
    }

    /** The message is highlighted (found, focused); a part dims or tints its content. */
    open fun setHighlighted(highlighted: Boolean) {}

    /** Whether this part shows the attach with this local id. */
    open fun hasAttach(attachLocalId: Int): Boolean = false

    /** The upload of the attach ended: its progress goes away. */
    open fun hideProgress(attachLocalId: Int) {}
}
