/*
 * Reads a long poll update by position: element 0 selects the branch and the later elements fill
 * that event's constructor. Codes 2 and 3 check a flag mask, so one code can give either a
 * hidden-state change or a flags event. Some branches take their values from other indexes than
 * their neighbours do, so each one's index layout must be kept as it is.
 */
package com.vk.im.engine.internal.parsers

import com.vk.im.engine.models.Online
import com.vk.im.engine.models.attachments.DialogFlagsLpEvent
import com.vk.im.engine.models.attachments.DialogFullUpdateLpEvent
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
import com.vk.im.engine.models.attachments.VoipSignalingLpEvent
import com.vk.im.engine.models.conversations.PushSettings
import org.json.JSONArray

/**
 * Parses one update array of the long poll ([code, ...]) into its LpEvent; null for codes the engine does not track.
 * New and edited messages carry only their ids here: the handlers load them by id.
 */
object DocumentDownloader {
    private const val FLAG_OUTBOX = 2
    private const val FLAG_DELETED = 128

    @JvmStatic
    fun parseEvent(update: JSONArray, version: Int): LpEvent? = when (update.getInt(0)) {
        // Code 2 (flags set): with the FLAG_DELETED bit set, for example mask 130 (130 and 128 =
        // 128), the message becomes hidden. Otherwise a flags change is built, and its last
        // argument is whether the FLAG_OUTBOX bit is set, for example mask 2 gives true.
        2 -> {
            val msgId = update.getInt(1)
            val mask = update.getInt(2)
            val peerId = update.getInt(3)
            if (mask and FLAG_DELETED != 0) MsgHiddenChangeLpEvent(peerId, msgId, true)
            else MsgFlagsChangeLpEvent(peerId, msgId, mask and FLAG_OUTBOX != 0)
        }
        // Code 3 mirrors code 2: the deleted bit here un-hides the message (false), and any other
        // mask resets flags.
        3 -> {
            val msgId = update.getInt(1)
            val mask = update.getInt(2)
            val peerId = update.getInt(3)
            if (mask and FLAG_DELETED != 0) MsgHiddenChangeLpEvent(peerId, msgId, false)
            else MsgFlagsResetLpEvent(peerId, msgId, mask and FLAG_OUTBOX != 0)
        }
        // Only the peer (index 3) and the message id (index 1) are read, and the remaining
        // arguments stay null; codes 6 and 7 below take the peer from index 1 and the message id
        // from index 2.
        4 -> MsgAddLpEvent(update.getInt(3), update.getInt(1), null, null)
        5 -> MsgEditLpEvent(update.getInt(3), update.getInt(1), null)
        6 -> MsgReadIncomingChangeLpEvent(update.getInt(1), update.getInt(2), null)
        7 -> MsgFlagsChangeLpEvent(update.getInt(1), update.getInt(2), true)
        // The user id arrives negated and is flipped back. The low byte of index 2 picks the
        // platform: 263 and 0xff = 7 gives WEB, and any other value, including a missing one read
        // as 0, gives MOBILE. The time at index 3 is multiplied by 1000, so it is 0 when absent.
        8 -> UserOnlineChangeLpEvent(-update.getInt(1), if (update.optInt(2) and 0xff == 7) Online.WEB else Online.MOBILE,
                update.optLong(3) * 1000)
        // Code 9 uses the same layout as code 8 but always sets Online.NONE.
        9 -> UserOnlineChangeLpEvent(-update.getInt(1), Online.NONE, update.optLong(3) * 1000)
        10 -> DialogFlagsLpEvent(update.getInt(1), update.getInt(2))
        13 -> MsgDeleteTillLpEvent(update.getInt(1), update.getInt(2))
        14 -> MsgRestoreTillLpEvent(update.getInt(1), update.getInt(2))
        // This code reads index 2; index 1 is skipped.
        52 -> DialogFullUpdateLpEvent(update.getInt(2))
        // Only the first id of the array at index 2 is used, resolved by MemberResolver's sign
        // rules.
        63 -> TypingBeginLpEvent(update.getInt(1), MemberResolver.resolve(update.getJSONArray(2).getInt(0)))
        80 -> UnreadDialogsChangeLpEvent(update.getInt(1))
        // Code 114 carries an object, and getInt/getLong throw JSONException when a key is
        // missing. Any non-zero sound means sounds are on, and disabled_until is multiplied by
        // 1000.
        114 -> update.getJSONObject(1).let {
            DialogPushSettingsChangeLpEvent(it.getInt("peer_id"),
                    PushSettings(it.getInt("sound") != 0, it.getLong("disabled_until") * 1000))
        }
        // optJSONObject yields null when index 1 is missing or is not an object, and that null is
        // passed on.
        115 -> VoipSignalingLpEvent(update.optJSONObject(1))
        else -> null
    }
}
