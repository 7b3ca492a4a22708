/*
 * Turns a list of messages into one plain-text block. Each message can get a "name, date" header,
 * its text with markup flattened, a bracketed attachment summary with per-attachment lines, and
 * its forwarded messages nested below with deeper space indentation. formatMessages walks the list
 * and hands user messages to formatMessage, which calls itself for each forward one level deeper.
 * formatAttach renders a single attachment, and indent shifts every line of a block. The helper
 * formatters are built on first use.
 */
package com.vk.im.ui.formatters

import android.content.Context
import com.vk.im.engine.models.CallState
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachCall
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachMoneyTransfer
import com.vk.im.engine.models.attaches.AttachPlaylist
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWallReply
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.MessageAttachments as UserContent
import com.vk.im.ui.R
import kotlin.LazyThreadSafetyMode.NONE

class MsgListFormatter(
    private val context: Context
) {
    /**
     * Stands in for a null entry in the list.
     */
    private val ellipsis: String = "…"

    private val newline: String = "\n"
    /**
     * Matches both \n and \r\n, so indent also turns Windows line endings into plain \n.
     */
    private val newlineRegex: Regex = "\\r?\\n".toRegex()
    /**
     * Two spaces per nesting level, so level 2 prefixes four spaces.
     */
    private val indent: String = "  "

    /**
     * lazy(NONE) builds the instance on first access with no locking, so a first access from
     * several threads at once can create more than one instance.
     */
    private val nameFormatter: DisplayNameFormatter by lazy(NONE) {
        DisplayNameFormatter()
    }

    private val timeFormatter: MsgFwdTimeFormatter by lazy(NONE) {
        MsgFwdTimeFormatter(context)
    }

    private val msgBodyFormatter: MsgBodyFormatter by lazy(NONE) {
        MsgBodyFormatter(context)
    }

    private val msgFwdFormatter: MsgFwdFormatter by lazy(NONE) {
        MsgFwdFormatter(
            context
        )
    }

    private val msgAttachFormatter: MsgAttachFormatter by lazy(NONE) {
        MsgAttachFormatter(
            context
        )
    }

    private val fileSizeFormatter: FileSizeFormatter by lazy(NONE) {
        FileSizeFormatter(
            context
        )
    }

    private val durationFormatter: DurationFormatter by lazy(NONE) {
        DurationFormatter()
    }

    fun formatMessages(msgList: List<Msg?>, profilesInfo: ProfilesInfo, owner: Member): String {
        // Converted once and reused for every message and every nested forward.
        val profiles = profilesInfo.toProfiles()
        if (msgList.isEmpty()) {
            return ""
        }
        val result = msgList.fold(StringBuilder(), { acc: StringBuilder, msg: Msg? ->
            val showDate = msgList.count() > 1
            val message = when {
                msg == null -> ellipsis
                msg is MsgFromUser -> formatMessage(
                    msg,
                    profiles,
                    owner,
                    showDate,
                    0
                )
                else -> StringBuilder().let {
                    // Messages that are not MsgFromUser get only the header and MsgBodyFormatter's
                    // body, with no attachment or forward handling.
                    if (showDate) {
                        val name = formatName(msg.from, profiles)
                        val date = formatTime(msg.time).toLowerCase()
                        it.append("$name, $date")
                        it.append(newline)
                    }
                    it.append(msgBodyFormatter.format(msg, profiles))
                    it.toString()
                }
            }
            // separate messages with an empty line
            acc.append(message)
                .append(newline)
                .append(newline)
        })
        // trimEnd drops the blank line after the last message, so messages A and B give "A\n\nB".
        return result.toString().trimEnd()
    }

    /**
     * Builds one message at the given nesting level in this order: header, text, attachments,
     * forwards, each shifted by level times two spaces. Each forward is rendered by a recursive
     * call with level + 1 and addDate set to true, so forwarded messages always show their sender
     * and time.
     */
    private fun formatMessage(
        msg: UserContent,
        profiles: Profiles,
        owner: Member,
        addDate: Boolean,
        level: Int
    ): String {
        val sb = StringBuilder()
        if (addDate) {
            val name = formatName(msg.from, profiles)
            val fmtDate = formatTime(timeOf(msg)).toLowerCase()
            sb.append(indent("$name, $fmtDate", level))
                .append(newline)
        }
        if (msg.text.isNotEmpty()) {
            sb.append(indent(formatMsgText(msg.text).toString(), level))
                .append(newline)
        }
        if (msg.hasAttaches) {
            // The summary is shown only when something else already frames the attachment. A lone
            // attachment with no header and no text is shown by its own content alone.
            val hasPrefix = addDate || msg.text.isNotEmpty() || msg.attaches.count() > 1
            val prefix = if (hasPrefix) {
                msgAttachFormatter.format(msg.attaches)
            } else ""

            // Detailed content is produced only when hasUniformAttaches(false) holds. Otherwise
            // only the bracketed summary, if any, remains.
            val formattedAttaches = if (msg.hasUniformAttaches(false)) {
                if (msg.attaches.count() == 1) {
                    formatAttach(msg.attaches.first(), owner)
                } else {
                    formatAttaches(msg, owner)
                }
            } else ""

            // For example, a message with text and one video gets "[summary]\ntitle\nurl" below
            // its text.
            val content = when {
                prefix.isNotBlank() && formattedAttaches.isNotBlank() -> "[$prefix]\n$formattedAttaches"
                prefix.isNotBlank() -> "[$prefix]"
                formattedAttaches.isNotBlank() -> formattedAttaches
                else -> ""
            }
            sb.append(indent(content, level))
                .append(newline)
        }
        if (msg.hasForwards) {
            val count = msg.forwards.count()
            val countMsg = "[${msgFwdFormatter.formatCount(count)}]"
            val indented = indent(countMsg, level + 1)
            // The empty line separates the forwards from the parent's content. The count line sits
            // one level deeper than the parent, as do the forwards.
            sb.append(newline)
                .append(indented)
                .append(newline)
            msg.forwards.forEach { fwdMsg ->
                sb.append(formatMessage(fwdMsg, profiles, owner, true, level + 1))
                    .append(newline)
                    .append(newline)
            }
        }
        // When a message has only forwards, sb starts with the newline written before the count
        // line. trimStart('\n') removes that newline but keeps the leading spaces, so the
        // indentation of the first line survives. trimEnd drops the blank lines after the last
        // forward.
        return sb.toString().trimStart('\n').trimEnd()
    }

    /**
     * Numbers attachments from 1. A multi-line attachment continues on the next lines without a
     * number, e.g. "1. title\nurl\n2. …".
     */
    private fun formatAttaches(msg: UserContent, owner: Member): String {
        val sb = StringBuilder()
        msg.attaches.forEachIndexed { index, attach ->
            val content = formatAttach(attach, owner)
            sb.append(index + 1).append(". ").append(content)
                .append(newline)
        }
        return sb.toString()
    }

    /**
     * For title-and-url kinds, the title goes on its own line above the url and is skipped when
     * blank. Polls and kinds not listed show only the url.
     */
    private fun formatAttach(attach: Attach, owner: Member): String {
        return when (attach) {
            is AttachVideo -> {
                val title = if (attach.title.isBlank()) "" else attach.title + "\n"
                title + attach.url
            }
            is AttachAudio -> {
                "${attach.artist} — ${attach.title}"
            }
            is AttachDoc -> {
                val size = fileSizeFormatter.formatSize(attach.size)
                // A titled document reads "title • size" and a blank title leaves just the size.
                // The url follows on the next line in both cases.
                val title = when {
                    attach.title.isBlank() -> "$size\n"
                    else -> "${attach.title} • $size\n"
                }
                title + attach.url
            }
            is AttachWallReply -> {
                val title = if (attach.title.isBlank()) "" else attach.title + "\n"
                title + attach.url
            }
            is AttachLink -> {
                val title = if (attach.title.isBlank()) "" else attach.title + "\n"
                title + attach.url
            }
            is AttachMoneyTransfer -> {
                attach.title
            }
            is AttachPlaylist -> {
                val title = if (attach.title.isBlank()) "" else attach.title + "\n"
                title + attach.url
            }
            is AttachCall -> {
                // Direction depends only on equality with owner: a call started by anyone else
                // counts as incoming.
                val isOutgoing = attach.initiator == owner
                val isIncoming = !isOutgoing
                val status = when {
                    isOutgoing -> context.getString(R.string.vkim_msg_list_call_outgoing)
                    else -> context.getString(R.string.vkim_msg_list_call_incoming)
                }
                // Order matters here. ERROR and DONE win regardless of direction, and any other
                // incoming state reads as missed, so an incoming CANCELLED call shows the missed
                // string. An outgoing call in any other state gets an empty subtitle, and the text
                // ends with "\n".
                val subtitle = when {
                    attach.state == CallState.ERROR -> context.getString(R.string.vkim_msg_list_call_error)
                    attach.state == CallState.DONE -> durationFormatter.formatDuration(attach.duration)
                    isIncoming -> context.getString(R.string.vkim_msg_list_call_missed)
                    isOutgoing && attach.state == CallState.CANCELLED -> context.getString(R.string.vkim_msg_list_call_cancelled)
                    isOutgoing && attach.state == CallState.DECLINED -> context.getString(R.string.vkim_msg_list_call_declined)
                    else -> ""
                }
                val text = status + "\n" + subtitle
                text
            }
            is AttachPoll -> {
                attach.url
            }
            else -> attach.url
        }
    }

    private fun formatName(member: Member, profiles: Profiles): String {
        return nameFormatter.formatMember(member, profiles)
    }

    /** The message's markup (mentions) as plain text. */
    private fun formatMsgText(text: String): CharSequence = MarkupFormatter.format(text)

    /** A message and a forwarded one each carry their time. */
    private fun timeOf(msg: UserContent): Long = when (msg) {
        is Msg -> msg.time
        is FwdMsg -> msg.time
        else -> 0L
    }

    private fun formatTime(t: Long): String {
        return timeFormatter.format(t)
    }

    /**
     * Level 0 or below returns the text unchanged. At level 1, "a\r\nb" becomes "  a\n  b".
     */
    private fun indent(text: String, level: Int): String {
        if (level <= 0) return text
        val lines = indent
        val indent = lines.repeat(level)
        return indent + text.replace(newlineRegex, newline + indent)
    }
}
