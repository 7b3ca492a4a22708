/*
 * Holds one dialog as storage keeps it and converts it from the server-side DialogInfo and out to
 * the Dialog model. A DialogInfo becomes an entry with no local push override and with the pinned
 * message and bot keyboard marked not visible; toDialog then prefers local push settings over
 * server ones and turns the stored visibility flags into the Dialog's hidden and open flags.
 */
package com.vk.im.engine.internal.storage.dialogmodel

import com.vk.im.engine.models.Actionable
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.WritePermission
import com.vk.im.engine.models.conversations.BotKeyboard
import com.vk.im.engine.models.conversations.PushSettings
import com.vk.im.engine.models.dialogs.ChatSettings
import com.vk.im.engine.models.dialogs.ConversationBar
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogInfo
import com.vk.im.engine.models.messages.PinnedMsg

/**
 * Every field has a default, so DialogEntry() is a blank entry with UNKNOWN peer type, zero ids,
 * server push defaults and writing enabled.
 */
data class DialogEntry(

        override val id: Int = 0,

        val peerType: PeerType = PeerType.UNKNOWN,

        val peerId: Int = 0,

        val readTillInMsgVkId: Int = 0,

        val readTillOutMsgVkId: Int = 0,

        val lastMsgVkId: Int = 0,

        val countUnread: Int = 0,

        val pushSettingsServer: PushSettings = PushSettings(),

        val pushSettingsLocal: PushSettings? = null,

        val writePermission: WritePermission = WritePermission.ENABLED,

        val canSendMoney: Boolean = false,

        val canReceiveMoney: Boolean = false,

        val pinnedMsg: PinnedMsg? = null,

        val pinnedMsgVisible: Boolean = false,

        val bar: ConversationBar? = null,

        val chatSettings: ChatSettings? = null,

        val keyboard: BotKeyboard? = null,

        val keyboardVisible: Boolean = false,

        val phaseId: Int = 0

) : Actionable {

    /**
     * Fields not named here keep their defaults: pushSettingsLocal null, pinnedMsgVisible and
     * keyboardVisible false, phaseId 0, so building an entry from server data drops any local push
     * override and visibility state.
     */
    constructor(from: DialogInfo) : this(
            id = from.dialogId,
            peerType = from.peerType,
            peerId = from.peerId,
            readTillInMsgVkId = from.readTillInMsgVkId,
            readTillOutMsgVkId = from.readTillOutMsgVkId,
            lastMsgVkId = from.readTillOutMsgLocalId,
            countUnread = from.countUnread,
            pushSettingsServer = from.pushSettings,
            pushSettingsLocal = null,
            writePermission = from.writePermission,
            canSendMoney = from.canSendMoney,
            canReceiveMoney = from.canReceiveMoney,
            pinnedMsg = from.pinnedMsg,
            bar = from.banner,
            chatSettings = from.chatSettings,
            keyboard = from.botKeyboard
    )
}

/** The dialog the rest of the engine and the UI read; the latest message's weight is not known here. */
fun DialogEntry.toDialog(): Dialog {
    val d = Dialog()
    d.dialogId = id
    d.peerType = peerType
    d.peerId = peerId
    d.readTillInMsgVkId = readTillInMsgVkId
    d.readTillOutMsgVkId = readTillOutMsgVkId
    d.lastMsgId = readTillInMsgVkId
    d.countUnread = countUnread
    // A local override wins as a whole: when pushSettingsLocal is set, both disabledUntil and
    // isUseSound come from it, even where the server settings differ.
    val push = pushSettingsLocal ?: pushSettingsServer
    d.notificationsDisabledUntil = push.disabledUntil
    d.notificationsIsUseSound = push.isUseSound
    d.writePermission = writePermission
    d.canSendMoney = canSendMoney
    d.canReceiveMoney = canReceiveMoney
    d.pinnedMsg = pinnedMsg
    // Stored as visibility, exposed as hidden: pinnedMsgVisible false gives isPinnedHidden true.
    d.isPinnedHidden = !pinnedMsgVisible
    d.banner = bar
    d.chatSettings = chatSettings
    d.botKeyboard = keyboard
    // keyboardVisible maps directly, so an entry built from DialogInfo yields a closed keyboard.
    d.isBotKeyboardOpen = keyboardVisible
    return d
}
