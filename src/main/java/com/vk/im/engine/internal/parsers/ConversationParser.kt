/*
 * Turns one conversation object from an API JSON response into a DialogInfo: read markers, unread
 * count, push settings, write permission, money flags, pinned message, conversation bar, chat
 * settings and the current bot keyboard. parseConversation reads the required fields first and
 * validates the peer id, type and local id. It then hands the bar buttons to parseBarButtons and
 * the keyboard to parseBotKeyboard, while PinnedMessageParser, ImageListParser and MemberResolver
 * handle the other nested parts. A JSONException in the main path becomes a
 * VKApiIllegalResponseException, but keyboard failures are logged and only leave the keyboard
 * null.
 */
package com.vk.im.engine.internal.parsers

import com.vk.analytics.eventtracking.VkTracker
import com.vk.im.api.exceptions.VKApiIllegalResponseException
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.WritePermission
import com.vk.im.engine.models.conversations.BotButton
import com.vk.im.engine.models.conversations.BotKeyboard
import com.vk.im.engine.models.conversations.ButtonColor
import com.vk.im.engine.models.conversations.ButtonType
import com.vk.im.engine.models.conversations.PushSettings
import com.vk.im.engine.models.dialogs.ChatSettings
import com.vk.im.engine.models.dialogs.ConversationBar
import com.vk.im.engine.models.dialogs.DialogInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state; all parsing goes through the companion functions.
 */
internal class ConversationParser {

    companion object {
        /**
         * Fields read with get* (peer with its id, type and local_id, in_read, out_read,
         * can_write) are required and a missing one throws, while opt* fields fall back to the
         * defaults written beside them.
         */
        fun parseConversation(json: JSONObject): DialogInfo {
            try {
                val jPeer = json.getJSONObject("peer")
                val peerId = jPeer.getInt("id")
                val peerTypeStr = jPeer.getString("type")
                val peerLocalId = jPeer.getInt("local_id")
                val inReadMsgVkId = json.getInt("in_read")
                val outReadMsgVkId = json.getInt("out_read")
                val countUnread = json.optInt("unread_count", 0)
                val jCurrentKeyboard = json.optJSONObject("current_keyboard")
                val jChatSettings = json.optJSONObject("chat_settings")
                val jPinnedMsg = jChatSettings?.optJSONObject("pinned_message")
                val jCanWrite = json.getJSONObject("can_write")
                val canWrite = jCanWrite.optBoolean("allowed", false)
                val writeDisabledReasonId = jCanWrite.optInt("reason", 0)
                val jPushSettings = json.optJSONObject("push_settings")
                // Without push_settings the dialog gets PushSettings(true, 0L). Otherwise no_sound
                // and disabled_forever are both required, and either being true sets the second
                // argument to -1, e.g. no_sound=false, disabled_forever=true gives
                // PushSettings(true, -1L).
                val pushSettings = if (jPushSettings == null) {
                    PushSettings(true, 0L)
                } else {
                    val noSound = jPushSettings.getBoolean("no_sound")
                    val disabledForever = jPushSettings.getBoolean("disabled_forever")
                    val disabledUnit = if (noSound || disabledForever) -1L else 0L
                    PushSettings(!noSound, disabledUnit)
                }
                val dialogInfo = DialogInfo()
                // These checks run only after every required field has been read, so a missing
                // field surfaces as a JSONException before a zero id is looked at.
                if (peerId == 0) {
                    throw VKApiIllegalResponseException("Illegal peerId value $jPeer")
                }
                dialogInfo.dialogId = peerId
                // Any type string other than these four rejects the whole response.
                dialogInfo.peerType = when (peerTypeStr) {
                    "user" -> PeerType.USER
                    "chat" -> PeerType.CHAT
                    "group" -> PeerType.GROUP
                    "email" -> PeerType.EMAIL
                    else -> throw VKApiIllegalResponseException("Illegal peerType value $peerTypeStr")
                }
                if (peerLocalId == 0) {
                    throw VKApiIllegalResponseException("Illegal peerLocalId value $peerLocalId")
                }
                dialogInfo.peerId = peerLocalId
                dialogInfo.readTillInMsgVkId = inReadMsgVkId
                dialogInfo.readTillOutMsgVkId = outReadMsgVkId
                // A missing last_message_id leaves the local read marker at 0.
                dialogInfo.readTillOutMsgLocalId = if (json.has("last_message_id"))
                    json.getInt("last_message_id") else 0
                dialogInfo.countUnread = countUnread
                dialogInfo.pushSettings = pushSettings
                val chatState = json.optJSONObject("chat_settings")?.optString("state", "") ?: ""
                // Branch order sets precedence: allowed wins over everything, then the chat state,
                // then the reason code. For example allowed=false, state "left", reason 916 gives
                // DISABLED_SENDER_LEFT, not DISABLED_SENDER_FORBIDDEN.
                dialogInfo.writePermission = when {
                    canWrite -> WritePermission.ENABLED
                    // A chat the user was kicked from or left says so in its state.
                    chatState == "kicked" -> WritePermission.DISABLED_SENDER_KICKED
                    chatState == "left" -> WritePermission.DISABLED_SENDER_LEFT
                    writeDisabledReasonId == 916 -> WritePermission.DISABLED_SENDER_FORBIDDEN
                    writeDisabledReasonId == 901 -> WritePermission.DISABLED_RECEIVER_PERMISSION_REQUIRED
                    writeDisabledReasonId == 902 -> WritePermission.DISABLED_RECEIVER_PRIVACY_SETTINGS
                    writeDisabledReasonId == 915 -> WritePermission.DISABLED_RECEIVER_MSG_NOT_ENABLED
                    // Codes 917 and 203 map to the same permission, and a reason that is missing
                    // or not listed, including the default 0, falls through to DISABLED_UNKNOWN.
                    writeDisabledReasonId == 917 -> WritePermission.DISABLED_RECEIVER_ACCESS_DENIED
                    writeDisabledReasonId == 203 -> WritePermission.DISABLED_RECEIVER_ACCESS_DENIED
                    writeDisabledReasonId == 18 -> WritePermission.DISABLED_RECEIVER_DELETED
                    else -> WritePermission.DISABLED_UNKNOWN
                }
                dialogInfo.canSendMoney = json.optBoolean("can_send_money", false)
                dialogInfo.canReceiveMoney = json.optBoolean("can_receive_money", false)
                dialogInfo.pinnedMsg = PinnedMessageParser.parse(jPinnedMsg)
                // The bar is null when conversation_bar is absent; its name, text and icon default
                // to empty strings.
                dialogInfo.banner = json.optJSONObject("conversation_bar")?.let {
                    val name = it.optString("name", "")
                    val text = it.optString("text", "")
                    val icon = it.optString("icon", "")
                    val buttons = parseBarButtons(it.optJSONArray("buttons"))
                    ConversationBar(name, text, icon, buttons)
                }
                // Chat settings exist only when chat_settings is present, and in that case title
                // and owner_id are required.
                dialogInfo.chatSettings = jChatSettings?.let {
                    val jAcl = it.optJSONObject("acl")
                    val title = it.getString("title")
                    val images = ImageListParser.parseImages(it.optJSONObject("photo"))
                    val creator = MemberResolver.resolve(it.getInt("owner_id"))
                    val membersCount = it.optInt("members_count", 0)
                    val activeMemberIds = it.optJSONArray("active_ids")
                    val activeMembers = MemberResolver.resolveMembers(activeMemberIds)
                    val isGroupChannel = it.optBoolean("is_group_channel", false)
                    // Uses the same state values as writePermission above, so a kicked or left
                    // chat shows in both places.
                    val isDisabled = it.optString("state", "") == "kicked"
                    val isLeft = it.optString("state", "") == "left"
                    // A missing acl grants all four rights, but once acl is present each of its
                    // four keys is required and a missing one fails the whole parse.
                    val canInvite = jAcl?.getBoolean("can_invite") ?: true
                    val canChangeInfo = jAcl?.getBoolean("can_change_info") ?: true
                    val canChangePin = jAcl?.getBoolean("can_change_pin") ?: true
                    val canPromoteUsers = jAcl?.getBoolean("can_promote_users") ?: true

                    ChatSettings(title, images, creator, membersCount, activeMembers,
                            isGroupChannel, isDisabled, isLeft, canInvite, canChangeInfo,
                            canChangePin, canPromoteUsers)
                }
                dialogInfo.pinnedMsg = PinnedMessageParser.parse(jPinnedMsg)
                // Member() is used as the author when the keyboard JSON has no author_id.
                dialogInfo.botKeyboard = parseBotKeyboard(jCurrentKeyboard, Member())
                return dialogInfo
            } catch (ex: JSONException) {
                throw VKApiIllegalResponseException(ex)
            }
        }

        /**
         * A null array gives an empty list. text and type are required for each button, so one
         * malformed button throws and fails the caller's parse.
         */
        private fun parseBarButtons(jButtons: JSONArray?): List<ConversationBar.Button> {
            if (jButtons == null) return emptyList()
            val result = ArrayList<ConversationBar.Button>(jButtons.length())
            for (i in 0 until jButtons.length()) {
                val jButton = jButtons.getJSONObject(i)
                val btnText = jButton.getString("text")
                // Any layout other than "secondary", including a missing one, becomes PRIMARY.
                val btnLayout = when (jButton.optString("layout", "")) {
                    "secondary" -> ConversationBar.ButtonLayout.SECONDARY
                    else -> ConversationBar.ButtonLayout.PRIMARY
                }
                // Unknown types become UNKNOWN instead of failing the parse.
                val btnType = when (jButton.getString("type")) {
                    "callback_data" -> ConversationBar.ButtonType.CALLBACK
                    "link" -> ConversationBar.ButtonType.LINK
                    else -> ConversationBar.ButtonType.UNKNOWN
                }
                // link and callback_data are read whatever the type is, and default to empty
                // strings.
                val btnLink = jButton.optString("link", "")
                val btnCallback = jButton.optString("callback_data", "")
                val button = ConversationBar.Button(btnText, btnLayout, btnType, btnLink, btnCallback)
                result.add(button)
            }
            return result
        }

        /**
         * Builds the keyboard as rows of buttons: rows are parsed, empty rows are dropped and
         * widths are equalised, then the widest row's size becomes the column count. Returns null
         * for a null input or on any exception, which is logged to VkTracker and not thrown.
         */
        fun parseBotKeyboard(jCurrentKeyboard: JSONObject?, currentOwner: Member): BotKeyboard? {
            fun parseButtonType(json: JSONObject): ButtonType? {
                // The type is compared case-insensitively and only "text" is supported; any other
                // type yields null, so the button is skipped.
                return when (json.getString("type").toLowerCase()) {
                    "text" -> ButtonType.TEXT
                    else -> null
                }
            }

            fun parseButtonColor(json: JSONObject): ButtonColor? {
                // Colours are also compared case-insensitively, and an unrecognised colour yields
                // null.
                return when (json.getString("color").toLowerCase()) {
                    "default" -> ButtonColor.DEFAULT
                    "negative" -> ButtonColor.NEGATIVE
                    "positive" -> ButtonColor.POSITIVE
                    "primary" -> ButtonColor.PRIMARY
                    else -> null
                }
            }

            fun parseButton(json: JSONObject): BotButton? {
                val actionJson = json.getJSONObject("action")
                // A button is dropped if either its type or its colour is unsupported; label,
                // icon_url and payload default to empty strings.
                val type = parseButtonType(actionJson) ?: return null
                val color = parseButtonColor(json) ?: return null
                val text = actionJson.optString("label", "")
                val iconUrl = actionJson.optString("icon_url", "")
                val payload = actionJson.optString("payload", "")
                return BotButton(text, type, iconUrl, payload, color)
            }

            fun parseButtonsLine(json: JSONArray): List<BotButton> {
                val line = ArrayList<BotButton>()
                for (j in 0 until json.length()) {
                    val buttonJson = json.getJSONObject(j)
                    val button = parseButton(buttonJson)
                    // Skipped buttons shrink the row, so a row made only of unsupported buttons
                    // comes back empty.
                    if (button != null) {
                        line.add(button)
                    }
                }
                return line
            }

            // Stretches the buttons of shorter rows so every row spans the widest one
            fun calculateButtonSizes(keyboard: List<List<BotButton>>) {
                // colCount is the size of the widest row, or 0 when there are no rows. Rows that
                // reach this point are never empty, so the divisor below is never zero.
                val colCount = keyboard.map { it.size }.max() ?: 0
                for (line in keyboard) {
                    // Integer division: with a widest row of 4, a row of 2 gets rowCount 2 on each
                    // button, while a row of 3 gets 4/3 = 1 and is left as it is. setRowCount
                    // changes the BotButton objects in place.
                    val rowCount = colCount / line.size
                    if (rowCount > 1) {
                        for (button in line) {
                            button.setRowCount(rowCount)
                        }
                    }
                }
            }

            return try {
                // The return inside try exits parseBotKeyboard with null directly.
                jCurrentKeyboard ?: return null
                val hasAuthor = jCurrentKeyboard.has("author_id")
                val author = if (hasAuthor) {
                    MemberResolver.resolve(jCurrentKeyboard.getInt("author_id"))
                } else {
                    currentOwner
                }
                // Missing buttons give an empty keyboard with colCount 0, not null.
                val jButtons = jCurrentKeyboard.optJSONArray("buttons") ?: JSONArray()
                val keyboard = ArrayList<List<BotButton>>()
                for (i in 0 until jButtons.length()) {
                    val buttonsLine = jButtons.getJSONArray(i)
                    val line = parseButtonsLine(buttonsLine)
                    if (line.isNotEmpty()) {
                        keyboard.add(line)
                    }
                }
                calculateButtonSizes(keyboard)
                // one_time defaults to false.
                val isOneTime = jCurrentKeyboard.optBoolean("one_time")
                // Computed again on the final rows, giving the same value that was used for
                // sizing.
                val colCount = keyboard.map { it.size }.max() ?: 0
                BotKeyboard(author, isOneTime, colCount, keyboard)
            } catch (e: Exception) {
                // Catches every Exception, including JSONException, so a broken keyboard does not
                // fail the conversation parse.
                VkTracker.logException(e)
                null
            }
        }
    }
}
