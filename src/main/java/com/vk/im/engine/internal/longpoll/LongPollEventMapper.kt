/*
 * Turns each incoming long-poll event into the LongPollEventHandler that applies it, picking the
 * handler class by the event's runtime type. Most handlers receive the engine plus either the
 * whole event or just the fields they need, such as dialog id, message id or counters. A few event
 * kinds branch on a flag of the event. Outgoing flag changes and flag resets go to DialogReadSync.
 * Hidden messages go to DialogFlagSync. The opposite cases of these flags go to DialogCreateSync.
 * VoIP events map to EmptyAction instead of a freshly built handler, and any type not listed
 * raises UnsupportedOperationException.
 */
package com.vk.im.engine.internal.longpoll

import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.longpoll.actions.ChatMemberAction
import com.vk.im.engine.internal.longpoll.actions.CounterResetSync
import com.vk.im.engine.internal.longpoll.actions.DialogCounterAction
import com.vk.im.engine.internal.longpoll.actions.DialogCreateSync
import com.vk.im.engine.internal.longpoll.actions.DialogFlagAction
import com.vk.im.engine.internal.longpoll.actions.DialogFlagSync
import com.vk.im.engine.internal.longpoll.actions.DialogMemberAddAction
import com.vk.im.engine.internal.longpoll.actions.DialogMergeAction
import com.vk.im.engine.internal.longpoll.actions.DialogMessageSave
import com.vk.im.engine.internal.longpoll.actions.DialogMessageSync
import com.vk.im.engine.internal.longpoll.actions.DialogReadSync
import com.vk.im.engine.internal.longpoll.actions.DialogRefreshAction
import com.vk.im.engine.internal.longpoll.actions.DialogSyncAction
import com.vk.im.engine.internal.longpoll.actions.DialogUnmergeAction
import com.vk.im.engine.internal.longpoll.actions.EmptyAction
import com.vk.im.engine.internal.longpoll.actions.MemberAddAction
import com.vk.im.engine.internal.longpoll.actions.MemberRemoveAction
import com.vk.im.engine.internal.longpoll.actions.MemberUpdateAction
import com.vk.im.engine.internal.longpoll.actions.MessageEditSync
import com.vk.im.engine.internal.longpoll.actions.MessageMergeAction
import com.vk.im.engine.internal.longpoll.actions.OnlineStatusAction
import com.vk.im.engine.internal.longpoll.actions.DialogPushSettingsAction
import com.vk.im.engine.internal.longpoll.actions.ReadMessagesSync
import com.vk.im.engine.models.attachments.CounterResetLpEvent
import com.vk.im.engine.models.attachments.DialogAdminAddLpEvent
import com.vk.im.engine.models.attachments.DialogAdminRemoveLpEvent
import com.vk.im.engine.models.attachments.DialogBarUpdateLpEvent
import com.vk.im.engine.models.attachments.DialogFlagsLpEvent
import com.vk.im.engine.models.attachments.DialogFullUpdateLpEvent
import com.vk.im.engine.models.attachments.DialogMemberAddLpEvent
import com.vk.im.engine.models.attachments.DialogMemberRemoveLpEvent
import com.vk.im.engine.models.attachments.DialogPinnedMsgAttachLpEvent
import com.vk.im.engine.models.attachments.DialogPinnedMsgDetachLpEvent
import com.vk.im.engine.models.attachments.DialogPushSettingsChangeLpEvent
import com.vk.im.engine.models.attachments.LpEvent
import com.vk.im.engine.models.attachments.MsgAddLpEvent
import com.vk.im.engine.models.attachments.MsgDeleteTillLpEvent
import com.vk.im.engine.models.attachments.MsgEditLpEvent
import com.vk.im.engine.models.attachments.MsgFlagsChangeLpEvent
import com.vk.im.engine.models.attachments.MsgFlagsResetLpEvent
import com.vk.im.engine.models.attachments.MsgHiddenChangeLpEvent
import com.vk.im.engine.models.attachments.MsgReadIncomingChangeLpEvent
import com.vk.im.engine.models.attachments.MsgRestoreTillLpEvent
import com.vk.im.engine.models.attachments.TypingBeginLpEvent
import com.vk.im.engine.models.attachments.UnreadDialogsChangeLpEvent
import com.vk.im.engine.models.attachments.UserOnlineChangeLpEvent
import com.vk.im.engine.models.attachments.VoipEvent
import com.vk.im.engine.models.conversations.PushSettings

/**
 * Преобразует события в команды
 */
internal object LongPollEventMapper {

    /**
     * Builds a new handler on every call for every listed type except VoipEvent, so callers get a
     * separate instance per event. An event type added elsewhere but not listed here fails with
     * UnsupportedOperationException carrying the event's text.
     */
    @JvmStatic
    fun create(env: EngineApi, event: LpEvent): LongPollEventHandler {
        // The branches are tried top to bottom and the first matching type wins, so a subtype
        // placed after its own supertype would never be reached. A null pushSettings is replaced
        // by a default PushSettings(), so the push-settings action never receives null. Example:
        // MsgFlagsChangeLpEvent with isOutgoing=true, peerId=5 and msgId=10 becomes
        // DialogReadSync(env, 5, 10). With isOutgoing=false the same event becomes
        // DialogCreateSync(env, 5, 10). MsgHiddenChangeLpEvent follows the same split on hidden,
        // passing dialogId and msgVkId.
        return when (event) {
            is DialogFullUpdateLpEvent -> DialogRefreshAction(env, event)
            is DialogMemberAddLpEvent -> DialogMemberAddAction(env, event)
            is DialogMemberRemoveLpEvent -> MemberRemoveAction(env, event)
            is DialogAdminAddLpEvent -> MemberAddAction(env, event)
            is DialogAdminRemoveLpEvent -> MemberUpdateAction(env, event)
            is DialogPinnedMsgAttachLpEvent -> MessageMergeAction(env, event)
            is DialogPinnedMsgDetachLpEvent -> DialogUnmergeAction(env, event)
            is DialogBarUpdateLpEvent -> DialogMergeAction(env, event)
            is DialogPushSettingsChangeLpEvent -> DialogPushSettingsAction(
                    env,
                    event.dialogId,
                    event.pushSettings ?: PushSettings()
            )
            is MsgAddLpEvent -> DialogMessageSync(
                    env,
                    event.peerId,
                    event.msgVkId,
                    event.msg,
                    event.botKeyboard
            )
            is MsgEditLpEvent -> MessageEditSync(env, event)
            is MsgFlagsChangeLpEvent -> if (event.isOutgoing) DialogReadSync(
                    env,
                    event.peerId,
                    event.msgId
            ) else DialogCreateSync(env, event.peerId, event.msgId)
            is MsgFlagsResetLpEvent -> if (event.isOutgoing) DialogReadSync(
                    env,
                    event.peerId,
                    event.msgId
            ) else DialogCreateSync(env, event.peerId, event.msgId)
            is MsgHiddenChangeLpEvent -> if (event.hidden) DialogFlagSync(
                    env,
                    event.dialogId,
                    event.msgVkId
            ) else DialogCreateSync(env, event.dialogId, event.msgVkId)

            is CounterResetLpEvent -> CounterResetSync(env, event.peerId, event.counter, event.reset)
            is MsgReadIncomingChangeLpEvent -> DialogSyncAction(
                    env,
                    event.dialogId,
                    event.tillMsgId,
                    event.countUnread
            )

            is DialogFlagsLpEvent -> DialogFlagAction(env, event.dialogId, event.flags)
            is MsgDeleteTillLpEvent -> ReadMessagesSync(env, event.dialogId, event.tillMsgVkId)
            is MsgRestoreTillLpEvent -> DialogMessageSave(env, event.dialogId, event.tillMsgVkId)
            is TypingBeginLpEvent -> {
                // Only the dialog id and the typing member of the event reach the action.
                ChatMemberAction(env, event.dialogId, event.member)
            }

            is UnreadDialogsChangeLpEvent -> DialogCounterAction(env, event.unreadCount)
            is UserOnlineChangeLpEvent -> OnlineStatusAction(env, event)
            is VoipEvent -> EmptyAction
            else -> throw UnsupportedOperationException("Unknown LongPollEvent: $event")
        }
    }
}
