package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.internal.IdValidator
import com.vk.im.engine.internal.bg_tasks.tasks.dialognotifications.DialogNotificationsChangeTask
import com.vk.im.engine.models.conversations.PushSettings

/**
 * Changes the notification settings of a dialog (muted until a time, -1 for ever, 0 not muted; with or without
 * sound): they are stored as the dialog's pending settings and shown at once, and a background task sends them.
 */
class DialogNotificationsCmd private constructor(
        val dialogId: Int,
        val disabledUntil: Long,
        val useSound: Boolean
) : BaseCommand<Unit>() {

    override fun execute(env: EngineApi) {
        env.storage.dialogsDelegate.entryDelegate.setLocalPushSettings(dialogId, PushSettings(useSound, disabledUntil))
        env.cacheDispatcher.dispatchDialog(this, dialogId)
        env.bgTaskManager.enqueue(this, DialogNotificationsChangeTask.DialogNotificationsChangeBuilder()
                .setDialogId(dialogId)
                .setDisabledUntil(disabledUntil)
                .setUseSound(useSound)
                .build())
    }

    override fun toString(): String = "DialogNotificationsCmd(dialogId=$dialogId, disabledUntil=$disabledUntil, useSound=$useSound)"

    class Builder {
        private var dialogId = 0
        private var disabledUntil = 0L
        private var useSound = true

        fun setDialogId(dialogId: Int) = apply { this.dialogId = dialogId }

        fun setPeerId(peerId: Int) = setDialogId(peerId)

        /** Notifications on ([enabled]) or off until [until]. */
        fun setSound(enabled: Boolean, until: Long) = apply { disabledUntil = if (enabled) 0L else until }

        /** Notifications off ([muted]) until [until], or on. */
        fun setMuted(muted: Boolean, until: Long) = setSound(!muted, until)

        fun setUseSound(useSound: Boolean) = apply { this.useSound = useSound }

        fun build(): DialogNotificationsCmd {
            require(IdValidator.isValidDialogId(dialogId)) { "Illegal dialogId value: $dialogId" }
            return DialogNotificationsCmd(dialogId, disabledUntil, useSound)
        }
    }
}
