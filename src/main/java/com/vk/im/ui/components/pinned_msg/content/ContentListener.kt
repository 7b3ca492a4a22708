package com.vk.im.ui.components.pinned_msg.content

import android.support.annotation.UiThread

import com.vk.im.engine.models.Member
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg

/**
 * Implementations are expected to be called on the UI thread only.
 */
@UiThread
interface ContentListener {
    /**
     * Вызывается при клике на участника.
     */
    fun onMemberClick(member: Member)

    /**
     * Вызывается при клике на аттачи сообщения.
     */
    fun onAttachClick(msg: Msg, fwd: FwdMsg?, attach: Attach)
}
