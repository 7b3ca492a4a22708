package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.util.SparseIntArray
import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.collection.IntSet
import com.vk.im.engine.utils.collection.emptyIntSet
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.AdapterEntry
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.views.span.OnSpanClickListener
import com.vk.im.ui.views.span.SpanClickAction
import com.vk.im.ui.views.sticker.StickerAnimationState

/**
 * Everything a list row binds from: its entry, the neighbouring entries and the list-wide state
 * that MsgListAdapter holds.
 */
class MsgListItem {
    var prevEntry: AdapterEntry? = null
    var entry: AdapterEntry? = null
    var nextEntry: AdapterEntry? = null

    var actionHandler: StickerAnimationLoader? = null
    var mentionListener: OnSpanClickListener? = null
    var linkListener: SpanClickAction? = null
    var listener: AdapterListener? = null

    var member: Member = Member()
    var dialog: Dialog = Dialog()
    var profiles: Profiles = Profiles()
    var scopeDate: Long = 0
    var entryCollection: IntSet = emptyIntSet()

    var leftCounts = SparseIntArray()
    var rightCounts = SparseIntArray()

    var audioTrack: AudioTrack? = null
    var audioMsgTrack: AudioMsgTrack? = null
    var stickerState = StickerAnimationState.PLAY
    var highlightedPosition = -1

    /** The row's entry; service rows read their message through it. */
    val msgItem: AdapterEntry
        get() = entry!!

    /** The message of the row; throws for rows without one. */
    val msg: Msg
        get() = entry!!.msg!!

    /** Users, groups and e-mails of the list. */
    val contacts: Profiles
        get() = profiles
}
