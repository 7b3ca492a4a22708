package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.bg_tasks.filters.GroupIdFilter
import com.vk.im.engine.internal.bg_tasks.tasks.groups.GroupMsgReceiveEnabledChangeTask
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.utils.PeerIdUtils

/**
 * Allows or denies messages from the community of a dialog (the dialogs list's messages-receive switch): a
 * background task sends the choice; an earlier choice still waiting is cancelled. Other dialogs are left alone.
 */
class SetPinnedCmd private constructor(private val dialog: Dialog, private val pinned: Boolean) : BaseCommand<Boolean>() {

    override fun execute(env: EngineApi): Boolean {
        if (PeerIdUtils.peerTypeOf(dialog.id) != PeerType.GROUP) return false
        val groupId = PeerIdUtils.toRawId(dialog.id)
        env.bgTaskManager.cancelMatching(GroupIdFilter(groupId))
        env.bgTaskManager.enqueue(this, GroupMsgReceiveEnabledChangeTask.Builder()
                .setGroupId(groupId)
                .setIsReceiveEnabled(pinned)
                .setLastMsgId(dialog.lastMsgId)
                .build())
        return true
    }

    override fun toString(): String = "SetPinnedCmd(dialogId=${dialog.id}, pinned=$pinned)"

    class Builder {
        private var dialog: Dialog? = null
        private var pinned = false

        fun setDialog(dialog: Dialog) = apply { this.dialog = dialog }

        fun setPinned(pinned: Boolean) = apply { this.pinned = pinned }

        fun build(): SetPinnedCmd = SetPinnedCmd(dialog ?: throw IllegalArgumentException("dialog is not defined"), pinned)
    }
}
