package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.util.SparseIntArray
import com.vk.im.engine.internal.sticker.StickerAnimationLoader
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.views.span.OnSpanClickListener
import com.vk.im.ui.views.span.SpanClickAction
import com.vk.im.ui.views.sticker.StickerAnimationState

/**
 * What one message part binds from: the message, the forwarded message and attachment it shows,
 * and the list state it depends on. VhMsg fills it from the row's MsgListItem.
 */
class MsgPartBindArgs {
    lateinit var msg: Msg
    @JvmField var fwdMsg: FwdMsg? = null
    lateinit var attach: Attach
    @JvmField var attachList: List<Attach> = emptyList()
    @JvmField var text: CharSequence? = null
    @JvmField var nestedLevel: Int = 0
    @JvmField var scopeDate: Long = 0

    @JvmField var listener: AdapterListener? = null
    @JvmField var onSpanClickListener: OnSpanClickListener? = null
    @JvmField var onSpanLongPressListener: SpanClickAction? = null

    @JvmField var profiles: Profiles = Profiles()
    @JvmField var currentMember: Member = Member()

    @JvmField var showTime: Boolean = false
    @JvmField var highlighted: Boolean = false
    /** Forwarded and nested parts draw smaller corners. */
    @JvmField var useSmallCornerRadius: Boolean = false
    @JvmField var compactCorners: Boolean = false
    @JvmField var isBigRadius: Boolean = false

    /** Upload progress of attachments by local id. */
    @JvmField var uploadProgress: SparseIntArray = SparseIntArray()
    @JvmField var uploadMax: SparseIntArray = SparseIntArray()

    @JvmField var audioTrack: AudioTrack? = null
    @JvmField var track: AudioMsgTrack? = null
    @JvmField var stickerState: StickerAnimationState = StickerAnimationState.PLAY
    @JvmField var stickerAnimationLoader: StickerAnimationLoader? = null
    /** The message is among the selected ones. */
    @JvmField var isSelected: Boolean = false

    val attaches: List<Attach>
        get() = attachList

    val progressValues: SparseIntArray
        get() = uploadProgress

    val progressMaxValues: SparseIntArray
        get() = uploadMax

    val hasAttach: Boolean
        get() = this::attach.isInitialized
}
