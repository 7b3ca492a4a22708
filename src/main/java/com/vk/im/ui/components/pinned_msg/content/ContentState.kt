/*
 * Mutable UI state of the pinned message, with playback tracks, span click handlers and loaded
 * dialogs and profiles. It is annotated for main-thread use only.
 */
package com.vk.im.ui.components.pinned_msg.content

import android.support.annotation.UiThread

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.media.audio.AudioTrack
import com.vk.im.ui.media.audiomsg.AudioMsgTrack
import com.vk.im.ui.views.span.OnSpanClickListener
import com.vk.im.ui.views.span.SpanClickAction

@UiThread
class ContentState {

    var ready: Boolean = false
        // Флаг только взводится, переданное значение не учитывается
        set(value) {
            field = true
        }
    var position: Int = 0
    var visible: Boolean = false
    var enabled: Boolean = false
    var audioTrack: AudioTrack? = null
    var audioMsgTrack: AudioMsgTrack? = null
    var textSpan: OnSpanClickListener? = null
    var clickSpan: SpanClickAction? = null
    /**
     * These start as empty instances instead of null, so readers need no null checks before the
     * first load.
     */
    var member: Member = Member()
    var dialogs: EntityIntMap<Dialog> = EntityIntMap()
    var members: ProfilesInfo = ProfilesInfo()
}
