/*
 * Answers yes-or-no questions about a set of messages in a dialog. Each check requires every
 * message to be a MsgFromUser and adds conditions on sync state, sender or call attachments, often
 * together with dialog.canSend(). Some checks also compare message time with ImConfig intervals or
 * require the dialog id in pendingActions. Call detection walks forwarded messages recursively.
 * Kotlin's all is true on an empty collection, so an empty selection satisfies every per-message
 * condition.
 */
package com.vk.im.engine.utils

import com.vk.core.network.ServerTimeDiff
import com.vk.im.engine.ImConfig
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachCall
import com.vk.im.engine.models.attaches.AttachGiftSimple
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachMarket
import com.vk.im.engine.models.attaches.AttachMoneyTransfer
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSyncState

object MsgCheckUtils {
    /**
     * Bundles the config, dialog and selection so the checks share one argument. Only
     * isRecentUserMsgWithoutAttaches depends on msgs order, because it reads just the first
     * element.
     */
    data class Args(
        val imConfig: ImConfig,
        val dialog: Dialog,
        val msgs: Collection<Msg>
    )

    /**
     * A null engine gives a null config, which makes the result false.
     */
    fun hasUnreadIncomingMsgsFor(imEngine: ImEngine?, dialog: Dialog?, msgs: Collection<Msg?>?): Boolean {
        return hasUnreadIncomingMsgs(imEngine?.currentConfig, dialog, msgs)
    }

    fun hasUnreadIncomingMsgs(imConfig: ImConfig?, dialog: Dialog?, msgs: Collection<Msg?>?): Boolean {
        if (imConfig == null || dialog == null || msgs == null) {
            return false
        }
        // Without credentials, sender checks compare against a default-constructed Member.
        val me = imConfig.credentials?.member ?: Member()
        val serverTimeDiff = ServerTimeDiff
        // Messages must be newer than now minus cacheCheckInterval. With local time 10000 and an
        // interval of 3000, the cutoff is 7000, so a message at 8000 qualifies and one at 7000
        // does not.
        val localTimeCutoff = serverTimeDiff.getLocalTime() - imConfig.cacheCheckInterval
        // The dialog must lack the current member, allow sending and be listed in pendingActions.
        // If those hold, an empty msgs returns true.
        if (!dialog.hasMember(me) && dialog.canSend() && imConfig.pendingActions.contains(dialog.id)) {
            if (msgs.all { msg ->
                msg is MsgFromUser
                        && msg.isFrom(me)
                        && msg.time > localTimeCutoff
                        && msg.isSyncDone && !isCallOnlyMsg(msg)
            }) {
                return true
            }
        }
        return false
    }

    /**
     * Passes while every user message is still syncing; call attachments are not checked.
     */
    fun isSendingFromUserOnly(args: Args): Boolean {
        return args.msgs.all { msg -> msg is MsgFromUser && msg.isSyncInProgress } &&
            args.dialog.canSend()
    }

    fun isPendingOwnMsgsOnly(args: Args): Boolean {
        return args.msgs.all { msg -> msg is MsgFromUser && msg.isSyncDone && !isCallOnlyMsg(msg) } &&
            args.dialog.canSend()
    }

    fun allOwnMsgsPendingNoCalls(args: Args): Boolean {
        return args.msgs.all { msg -> msg is MsgFromUser && msg.isSyncDone && !isCallOnlyMsg(msg) }
    }

    /**
     * Ignores sync state and dialog.canSend(); only the message type and the absence of calls
     * count.
     */
    fun allOwnMsgsNotCalls(args: Args): Boolean {
        return args.msgs.all { msg -> msg is MsgFromUser && !isCallOnlyMsg(msg) }
    }

    fun allFromUserNotCalls(args: Args): Boolean {
        return args.msgs.all { msg -> msg is MsgFromUser && !isCallOnlyMsg(msg) }
    }

    /**
     * Every message must come from someone other than the current member and carry no call, and
     * the dialog must allow sending.
     */
    fun isOwnMsgsFromMember(args: Args): Boolean {
        val me = args.imConfig.credentials?.member ?: Member()
        return args.msgs.all { msg -> msg is MsgFromUser && msg.isNotFrom(me) && !isCallOnlyMsg(msg) } &&
            args.dialog.canSend()
    }

    /**
     * Является ли первое сообщение:
     * 1) от текущего юзера
     * 2) недавно отправленным
     * 3) без текста и ссылок из allowedLinks
     * 4) без вложений перечисленных ниже типов
     */
    fun isRecentUserMsgWithoutAttaches(args: Args): Boolean {
        // Only the first element is examined, and a non-user message there yields false.
        val lastMsg = args.msgs.firstOrNull() as? MsgFromUser
        val dialog = args.dialog
        val me = args.imConfig.credentials?.member ?: Member()
        // The sender is matched against a USER-typed Member built from the current member's id.
        if (lastMsg == null || !lastMsg.isFrom(Member(MemberType.USER, me.id)) || !dialog.canSend()) {
            return false
        }
        val serverTimeDiff = ServerTimeDiff
        // Take local time 5000, message time 4000 and dialogsCacheLifetime 2000: the age is 1000,
        // so the check continues. An age of 2000 or more returns false.
        if (serverTimeDiff.getLocalTime() - lastMsg.time >= args.imConfig.dialogsCacheLifetime ||
            !args.imConfig.pendingActions.contains(dialog.id)) {
            return false
        }
        for (link in args.imConfig.allowedLinks) {
            if (lastMsg.text.contains(link, ignoreCase = true)) {
                return false
            }
        }
        // The listed kinds and calls always count. A video counts while its sync is neither DONE
        // nor REJECTED, and a link counts when its url contains an allowedLinks entry. One counted
        // attach makes the result false.
        val attachesCount = lastMsg.attaches.count { attach ->
            when (attach) {
                is AttachAudioMsg,
                is AttachSticker,
                is AttachGraffiti,
                is AttachGiftSimple,
                is AttachGiftStickersProduct,
                is AttachMoneyTransfer,
                is AttachMarket,
                is AttachStory -> true
                is AttachVideo -> attach.syncState !== AttachSyncState.DONE && attach.syncState !== AttachSyncState.REJECTED
                is AttachLink -> {
                    for (link in args.imConfig.allowedLinks) {
                        if (attach.url.contains(link, ignoreCase = true)) {
                            return@count true
                        }
                    }
                    false
                }
                is AttachCall -> true
                else -> false
            }
        }
        return attachesCount == 0
    }

    fun canPinSingleMsg(args: Args): Boolean {
        // Проверяем, что выбрано только одно сообщение.
        if (args.msgs.size != 1) return false
        val dialog = args.dialog
        // With no pinned message, the id to compare against is 0.
        var pinnedMsgVkId = 0
        if (dialog.pinnedMsg != null) {
            pinnedMsgVkId = dialog.pinnedMsg?.vkId ?: 0
        }
        val onlyMsg = args.msgs.first()
        // Missing chatSettings counts as no permission, and the elvis resolves before the &&
        // chain. Example: with pinned vkId 42 and selected vkId 42 this fails, but
        // canUnpinSingleMsg passes.
        return dialog.chatSettings?.canChangePinnedMsg ?: false && dialog.isPeer(PeerType.CHAT)
            && dialog.canSend() && onlyMsg is MsgFromUser && onlyMsg.syncState === MsgSyncState.DONE
            && onlyMsg.vkId != pinnedMsgVkId
    }


    fun canUnpinSingleMsg(args: Args): Boolean {
        if (args.msgs.size != 1) return false
        val dialog = args.dialog
        var pinnedMsgVkId = 0
        if (dialog.pinnedMsg != null) pinnedMsgVkId = dialog.pinnedMsg?.vkId ?: 0
        val onlyMsg = args.msgs.first()
        // Uses the same conditions as pinning, except that the selected message must be the pinned
        // one.
        return dialog.chatSettings?.canChangePinnedMsg ?: false && dialog.isPeer(PeerType.CHAT)
            && dialog.canSend() && onlyMsg is MsgFromUser && onlyMsg.syncState === MsgSyncState.DONE
            && onlyMsg.vkId == pinnedMsgVkId
    }

    // Содержит ли сообщение вложение-звонок
    private fun isCallOnlyMsg(msg: MsgFromUser): Boolean {
        // Returns true when the message or any nested forward holds an AttachCall, whatever else
        // it contains.
        return hasCall(msg)
    }

    // A call among the attaches, also in forwarded messages
    private fun hasCall(msg: MessageAttachments): Boolean =
        msg.attaches.any { it is AttachCall } || msg.forwards.any { hasCall(it) }
}
