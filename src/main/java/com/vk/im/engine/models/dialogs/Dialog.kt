/*
 * Holds the state of one conversation in mutable fields and answers questions about it. Read marks
 * decide isRead, the notification time decides isMuted, writePermission decides canSend, and
 * chatSettings decides owner and membership. serializeTo and the private reading constructor must
 * list the fields in the same order. equals compares every field while hashCode uses four of them.
 * The copy constructor duplicates field values, so nested objects such as pinnedMsg or
 * chatSettings are shared between a dialog and its copy.
 */
package com.vk.im.engine.models.dialogs

import android.os.Parcel
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.Actionable
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Peer
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.WritePermission
import com.vk.im.engine.models.conversations.BotKeyboard
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.PinnedMsg

/**
 * A conversation as the engine keeps it: its peer, read marks, unread count, notification
 * settings, write permission, pinned message, bar, chat settings and bot keyboard, and its
 * weight ([latestPeer]) in the dialog list.
 */
class Dialog() : Actionable, Serializer.StreamParcelable {

    var dialogId: Int = 0
    var peerType: PeerType = PeerType.UNKNOWN
    var peerId: Int = 0
    /**
     * readTillInMsgVkId and readTillOutMsgVkId are the vkIds up to which incoming and outgoing
     * messages count as read in isRead.
     */
    var readTillInMsgVkId: Int = 0
    var readTillOutMsgVkId: Int = 0
    /** The last incoming message the user has read: the message list opens after it and marks read from it. */
    var lastMsgId: Int = 0
    var countUnread: Int = 0
    var notificationsDisabledUntil: Long = 0
    var notificationsIsUseSound: Boolean = true
    var latestPeer: Peer = Peer.empty()
    var writePermission: WritePermission = WritePermission.ENABLED
    var canSendMoney: Boolean = false
    var canReceiveMoney: Boolean = false
    var pinnedMsg: PinnedMsg? = null
    var isPinnedHidden: Boolean = false
    var banner: ConversationBar? = null
    var chatSettings: ChatSettings? = null
    var botKeyboard: BotKeyboard? = null
    var isBotKeyboardOpen: Boolean = false

    override val id: Int
        get() = dialogId

    /** The weight of the dialog in the list. */
    var peer: Peer
        get() = latestPeer
        set(value) {
            latestPeer = value
        }

    /**
     * Copies each field by assignment; the Peer, pinned message, bar, chat settings and keyboard
     * objects end up shared, so changing one of them changes both dialogs.
     */
    constructor(dialog: Dialog) : this() {
        dialogId = dialog.dialogId
        peerType = dialog.peerType
        peerId = dialog.peerId
        readTillInMsgVkId = dialog.readTillInMsgVkId
        readTillOutMsgVkId = dialog.readTillOutMsgVkId
        lastMsgId = dialog.lastMsgId
        countUnread = dialog.countUnread
        notificationsDisabledUntil = dialog.notificationsDisabledUntil
        notificationsIsUseSound = dialog.notificationsIsUseSound
        latestPeer = dialog.latestPeer
        writePermission = dialog.writePermission
        canSendMoney = dialog.canSendMoney
        canReceiveMoney = dialog.canReceiveMoney
        pinnedMsg = dialog.pinnedMsg
        isPinnedHidden = dialog.isPinnedHidden
        banner = dialog.banner
        chatSettings = dialog.chatSettings
        botKeyboard = dialog.botKeyboard
        isBotKeyboardOpen = dialog.isBotKeyboardOpen
    }

    /**
     * Reads in exactly the order serializeTo writes, so adding or moving a field means changing
     * both. peerType comes back by ordinal, so reordering PeerType changes stored dialogs, while
     * writePermission goes by its id.
     */
    private constructor(s: Serializer) : this() {
        dialogId = s.readInt()
        peerType = PeerType.values()[s.readInt()]
        peerId = s.readInt()
        readTillInMsgVkId = s.readInt()
        readTillOutMsgVkId = s.readInt()
        lastMsgId = s.readInt()
        countUnread = s.readInt()
        notificationsDisabledUntil = s.readLong()
        notificationsIsUseSound = s.readBoolean()
        // The weight is stored as the long from Peer.toLong and rebuilt with the Peer constructor.
        latestPeer = Peer(s.readLong())
        writePermission = WritePermission.fromInt(s.readInt())
        canSendMoney = s.readBoolean()
        canReceiveMoney = s.readBoolean()
        // These four fields are nullable on both sides of the stream.
        pinnedMsg = s.readStreamParcelable(PinnedMsg::class.java.classLoader)
        isPinnedHidden = s.readBoolean()
        banner = s.readStreamParcelable(ConversationBar::class.java.classLoader)
        chatSettings = s.readStreamParcelable(ChatSettings::class.java.classLoader)
        botKeyboard = s.readStreamParcelable(BotKeyboard::class.java.classLoader)
        isBotKeyboardOpen = s.readBoolean()
    }

    /**
     * The same shallow copy as the copy constructor.
     */
    fun copy(): Dialog = Dialog(this)

    fun hasPeerType(type: PeerType): Boolean = peerType == type

    fun isPeer(type: PeerType): Boolean = hasPeerType(type)

    /** Chats and groups can be switched off; users cannot. */
    fun isPeerTypeEnabled(type: PeerType): Boolean = hasPeerType(type) && writePermission.isEnabled

    /**
     * Compares to ENABLED alone, whereas isPeerTypeEnabled asks writePermission.isEnabled.
     */
    fun canSend(): Boolean = writePermission == WritePermission.ENABLED

    /** Notifications are off at [time] (ms): for good (-1) or until a later time. */
    fun isMuted(time: Long): Boolean = notificationsDisabledUntil < 0 || notificationsDisabledUntil > time

    fun isNotificationsEnabled(time: Long): Boolean = !isMuted(time)

    /** The message was read by the peer (outgoing) or by the user (incoming). */
    fun isRead(msg: Msg): Boolean =
        if (msg.isIncoming) msg.vkId <= readTillInMsgVkId else msg.vkId <= readTillOutMsgVkId

    fun hasMsg(msg: Msg): Boolean = msg.dialogId == dialogId

    /**
     * False when the dialog has no chat settings, as null never equals a member.
     */
    fun isOwner(member: Member): Boolean = chatSettings?.owner == member

    /** The dialog's peer is the member (the user's dialog with themselves). */
    fun isMember(member: Member): Boolean = peerId == member.peerId

    /**
     * With chat settings, true unless the settings mark it left or kicked; without them, true only
     * for a USER peer.
     */
    fun hasMember(member: Member): Boolean = chatSettings?.let { !it.isLeft && !it.isKicked } ?: hasPeerType(PeerType.USER)

    override fun serializeTo(s: Serializer) {
        s.writeInt(dialogId)
        s.writeInt(peerType.ordinal)
        s.writeInt(peerId)
        s.writeInt(readTillInMsgVkId)
        s.writeInt(readTillOutMsgVkId)
        s.writeInt(lastMsgId)
        s.writeInt(countUnread)
        s.writeLong(notificationsDisabledUntil)
        s.writeBoolean(notificationsIsUseSound)
        // Must stay paired with the Peer(long) read in the private constructor.
        s.writeLong(latestPeer.toLong())
        s.writeInt(writePermission.id)
        s.writeBoolean(canSendMoney)
        s.writeBoolean(canReceiveMoney)
        s.writeStreamParcelable(pinnedMsg)
        s.writeBoolean(isPinnedHidden)
        s.writeStreamParcelable(banner)
        s.writeStreamParcelable(chatSettings)
        s.writeStreamParcelable(botKeyboard)
        s.writeBoolean(isBotKeyboardOpen)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = serializeTo(Serializer.of(dest))

    /**
     * Compares all nineteen fields, nested objects by their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Dialog) return false
        return dialogId == other.dialogId && peerType == other.peerType && peerId == other.peerId &&
            readTillInMsgVkId == other.readTillInMsgVkId && readTillOutMsgVkId == other.readTillOutMsgVkId &&
            lastMsgId == other.lastMsgId && countUnread == other.countUnread &&
            notificationsDisabledUntil == other.notificationsDisabledUntil &&
            notificationsIsUseSound == other.notificationsIsUseSound && latestPeer == other.latestPeer &&
            writePermission == other.writePermission && canSendMoney == other.canSendMoney &&
            canReceiveMoney == other.canReceiveMoney && pinnedMsg == other.pinnedMsg &&
            isPinnedHidden == other.isPinnedHidden && banner == other.banner && chatSettings == other.chatSettings &&
            botKeyboard == other.botKeyboard && isBotKeyboardOpen == other.isBotKeyboardOpen
    }

    /**
     * Uses only four of the fields equals compares, so equal dialogs hash equal; for example,
     * dialogId 1, peerId 2 and countUnread 0 give 31713 plus the weight's hash.
     */
    override fun hashCode(): Int = ((dialogId * 31 + peerId) * 31 + countUnread) * 31 + latestPeer.hashCode()

    override fun toString(): String = "Dialog(id=$dialogId, peerType=$peerType, peerId=$peerId, countUnread=$countUnread, weight=$latestPeer)"

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<Dialog> = object : Serializer.CreatorAdapter<Dialog>() {
            override fun createFromSerializer(s: Serializer): Dialog = Dialog(s)
            override fun newArray(size: Int): Array<Dialog?> = arrayOfNulls(size)
        }
    }
}
