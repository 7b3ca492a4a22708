/*
 * Classifies peer ids as user or chat through PeerIdUtils, builds one new Dialog per DialogInfo by
 * copying fields across, and renders dialog ids as a bracketed text list.
 */
@file:JvmName("DialogConverter")

package com.vk.im.engine.utils

import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogInfo

fun isUserPeer(peerId: Int) = PeerIdUtils.peerTypeOf(peerId) == PeerType.USER
fun isChatPeer(peerId: Int) = PeerIdUtils.peerTypeOf(peerId) == PeerType.CHAT

fun fromDialogInfos(collection: Collection<DialogInfo>): List<Dialog> {
    // The result keeps the collection's iteration order and size; an empty input gives an empty
    // list.
    val result = ArrayList<Dialog>(collection.size)
    for (info in collection) {
        val d = Dialog()
        d.dialogId = info.dialogId
        d.peerType = info.peerType
        d.peerId = info.peerId
        d.readTillInMsgVkId = info.readTillInMsgVkId
        d.readTillOutMsgVkId = info.readTillOutMsgVkId
        d.countUnread = info.countUnread
        d.notificationsDisabledUntil = info.pushSettings.disabledUntil
        d.notificationsIsUseSound = info.pushSettings.isUseSound
        // The latest peer is not taken from the info: each built Dialog starts with Peer.empty().
        d.latestPeer = Peer.empty()
        d.writePermission = info.writePermission
        d.canSendMoney = info.canSendMoney
        d.canReceiveMoney = info.canReceiveMoney
        d.pinnedMsg = info.pinnedMsg
        d.banner = info.banner
        d.chatSettings = info.chatSettings
        d.botKeyboard = info.botKeyboard
        result.add(d)
    }
    return result
}

/**
 * Dialogs with ids 5 and 7 give "ids=[5, 7]"; an empty collection gives "ids=[]".
 */
fun joinDialogIds(collection: Collection<Dialog>) = collection.joinTo(StringBuilder(), prefix = "ids=[", postfix = "]") { it.dialogId.toString() }.toString()
