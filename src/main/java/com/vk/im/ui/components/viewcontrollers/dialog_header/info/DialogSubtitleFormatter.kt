/*
 * Builds the subtitle line for a dialog from its peer type, the matching entry in the profiles and
 * the chat settings. Users get an online label or a last-seen time. Groups get a fixed label.
 * Chats and channels get a left, kicked or member-count text. Missing data gives an empty string.
 * The last-seen formatter is created lazily, on the first user who is not online and has a
 * positive last-seen time.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.info

import android.content.Context
import android.support.annotation.UiThread
import com.vk.im.engine.models.Online
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.R
import com.vk.im.ui.formatters.lastseen.LastSeenFormatter

@UiThread
internal class DialogSubtitleFormatter(private val context: Context) {
    private companion object {
    }

    private val lastSeenFormatter by lazy { LastSeenFormatter(context) }

    /**
     * Never returns null: a null argument, a peer missing from the profiles, missing chat settings
     * or an unhandled peer type all give an empty string.
     */
    fun getSubtitle(dialog: Dialog?, profiles: Profiles?): CharSequence {
        if (dialog == null || profiles == null) return ""
        return when (dialog.peerType) {
            PeerType.USER -> {
                val user = profiles.users[dialog.peerId] ?: return ""
                when (user.online) {
                    Online.WEB,
                    Online.MOBILE,
                    Online.VK_MOBILE -> context.getString(R.string.vkim_online)

                    else -> {
                        val lastSeen = user.lastSeen
                        // A last-seen value of zero or below counts as unknown and yields an empty
                        // subtitle instead of a formatted time.
                        if (lastSeen <= 0L) {
                            ""
                        } else {
                            lastSeenFormatter.format(user.sex, lastSeen)
                        }
                    }
                }
            }
            PeerType.GROUP -> {
                // The group label is shown only when the peer id is found in profiles.groups.
                profiles.groups[dialog.peerId] ?: return ""
                context.getString(R.string.vkim_group)
            }
            PeerType.EMAIL -> {
                profiles.emails[dialog.peerId]
                ""
            }
            PeerType.CHAT -> {
                // Missing chat settings count as not a channel, and that branch then returns an
                // empty string at the settings check.
                val isChannel = dialog.chatSettings?.isChannel ?: false
                if (isChannel) {
                    val settings = dialog.chatSettings ?: return ""
                    if (settings.isLeft) {
                        context.getString(R.string.vkim_msg_header_channel_left)
                    } else {
                        // The member count both selects the plural form and fills the format
                        // argument, so a count of 5 picks the form for 5 and prints 5.
                        context.resources.getQuantityString(R.plurals.vkim_msg_header_channel_count, settings.membersCount, settings.membersCount)
                    }
                } else {
                    val settings = dialog.chatSettings ?: return ""
                    // Leaving is checked before being kicked, so a chat flagged as both shows the
                    // left text.
                    if (settings.isLeft) {
                        context.getString(R.string.vkim_msg_header_chat_is_left)
                    } else if (settings.isKicked) {
                        context.getString(R.string.vkim_msg_header_chat_is_kicked)
                    } else {
                        context.resources.getQuantityString(R.plurals.vkim_msg_header_chat_count, settings.membersCount, settings.membersCount)
                    }
                }
            }
            else -> ""
        }
    }
}
