/*
 * Works out which message actions apply to a selection of messages in a dialog. Each action is
 * gated by one MsgCheckUtils predicate. All the predicates read one shared Args, built from the
 * engine's current config, the dialog and the messages. The result keeps the order RETRY through
 * UNPIN.
 */
package com.vk.im.ui.components.common

import com.vk.core.extensions.addIf
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.MsgCheckUtils

object MsgActionsProvider {

    fun getMsgActions(imEngine: ImEngine?,
                      dialog: Dialog?,
                      msgs: Collection<Msg>?): List<MsgAction> {
        val config = imEngine?.currentConfig
        // A missing engine, config, dialog or message collection yields an empty list rather than
        // an error.
        if (config == null || dialog == null || msgs == null) {
            return ArrayList()
        }

        val args = MsgCheckUtils.Args(config, dialog, msgs)

        val actions = ArrayList<MsgAction>()
        actions.addIf(MsgAction.RETRY, MsgCheckUtils.isSendingFromUserOnly(args))
        actions.addIf(MsgAction.REPLY, MsgCheckUtils.isPendingOwnMsgsOnly(args))
        actions.addIf(MsgAction.FORWARD, MsgCheckUtils.allOwnMsgsPendingNoCalls(args))
        actions.addIf(MsgAction.COPY, MsgCheckUtils.allOwnMsgsNotCalls(args))
        actions.addIf(MsgAction.EDIT, MsgCheckUtils.isRecentUserMsgWithoutAttaches(args))
        actions.addIf(MsgAction.DELETE, MsgCheckUtils.allFromUserNotCalls(args))
        actions.addIf(MsgAction.SPAM, MsgCheckUtils.isOwnMsgsFromMember(args))

        // Pin
        actions.addIf(MsgAction.PIN, MsgCheckUtils.canPinSingleMsg(args))
        actions.addIf(MsgAction.UNPIN, MsgCheckUtils.canUnpinSingleMsg(args))

        return actions
    }

}
