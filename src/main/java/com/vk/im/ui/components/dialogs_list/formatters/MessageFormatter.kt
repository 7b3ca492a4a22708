package com.vk.im.ui.components.dialogs_list.formatters

import android.annotation.SuppressLint
import android.support.annotation.WorkerThread
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.SparseArray
import android.util.SparseIntArray
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.extensions.set
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ThreadLocalProviders.threadLocalOf
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.MessageAttachments
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.QueryTokenizer
import com.vk.im.ui.R
import com.vk.im.ui.formatters.MsgAttachFormatter
import com.vk.im.ui.formatters.ForwardedMsgFormatter
import com.vk.im.ui.formatters.MarkupFormatter

/**
 * Formats messages before drawing them into the UI list.
 * Thread note: keeps own object pools, every thread can use this instance
 */
@SuppressLint("StaticFieldLeak")
internal object MessageFormatter {
    private val forwardColor = ForegroundColorSpan(0xff45678f.toInt())
    /**
     * One builder and one token map per thread; both are cleared per message and the result is
     * copied out, so threads never share them.
     */
    private val builderHolder = threadLocalOf { SpannableStringBuilder() }
    private val tokenIndexHolder = threadLocalOf { SparseIntArray() }
    private val attachmentFormatter = MsgAttachFormatter(AppContextHolder.appContext)
    private val secondaryFormatter = ForwardedMsgFormatter(AppContextHolder.appContext)

    @WorkerThread
    fun format(
            messages: Collection<Msg>,
            idGetter: (Msg) -> Int,
            profileId: Int,
            profiles: SparseArray<User>,
            tokens: List<String>): SparseArray<CharSequence> {
        // Results are keyed by idGetter; messages with the same id overwrite each other.
        val result = SparseArray<CharSequence>(messages.size)

        messages.forEach { message ->
            // Not a user message: no preview text.
            if (message !is MsgFromUser) {
                result[idGetter(message)] = ""
                return@forEach
            }

            val id = idGetter(message)
            // A failure is reported and the raw text is shown instead, so one bad message does not
            // fail the whole batch.
            val formattedText = try {
                val msg = message
                val truncatedTokens = QueryTokenizer.truncateTokens(tokens)
                // Uses the first of the message and its forwards whose text or sender name
                // contains a token; with no match the message itself.
                val bestMatch = findMatchingMessage(msg, truncatedTokens, profiles, 0) ?: msg

                // Message (with markup and tokens). Format markup.
                val text = MarkupFormatter.format(bestMatch.text)

                // The token map is reused per thread; without clearing, positions from the
                // previous message would be highlighted.
                foundTokens.clear()
                builder.clear()
                // Newlines become spaces, so the preview is one line and cutting at spaces works.
                builder.append(text.replace("\n".toRegex(), " "))

                // Highlighting on the message.
                highlightTokens(builder, tokens, truncatedTokens)

                // Attachments plate.
                if (builder.isEmpty() && msg.hasAttaches) {
                    builder.append(attachmentFormatter.format(msg.attaches))
                }
                // Forwarding plate for a message without an own text(forwarding).
                if (builder.isEmpty() && msg.hasForwards) {
                    builder.append(secondaryFormatter.formatMsg(msg))
                }
                val result = prependSenderName(builder, msg, bestMatch, profileId, tokens, profiles)

                // copy everything because builder is ThreadLocal and we are about to return it to user
                SpannableString(result)
            } catch (e: Exception) {
                VkTracker.trackException(RuntimeException("Formatting failed", e))
                message.text
            }

            result[id] = formattedText
        }

        return result
    }

    private fun MessageAttachments.findMatch(tokens: List<String>, profiles: SparseArray<User>): Boolean {
        // Case-insensitive; the sender name counts only when that profile is in the map.
        return tokens.any { token -> this.text.contains(token, true) }
                || profiles[fromId]?.let { user ->
            tokens.any { token -> user.fullName2.contains(token, true) }
        } == true
    }

    private fun findMatchingMessage(msg: MessageAttachments, tokens: List<String>, profiles: SparseArray<User>, depth: Int): MessageAttachments? {
        // Depth 0 is the message itself; forwards are searched at most three levels down.
        if (depth > 3) {
            // Limit the nesting depth of forwarded messages.
            return null
        }
        // The top-level message is always checked, whatever its number of forwards.
        if (msg.forwards.size > 5 && depth != 0) {
            // Don't descend into nested messages with too many forwards.
            return null
        }

        if (msg.findMatch(tokens, profiles)) {
            return msg
        } else {
            // The sequence is lazy: forwards are searched in order and the search stops at the
            // first non-null match; null if none matches.
            return msg.forwards
                    .asSequence()
                    .map { findMatchingMessage(it, tokens, profiles, depth + 1) }
                    .dropWhile { it == null }
                    .firstOrNull()
        }
    }

    private fun highlightTokens(builder: SpannableStringBuilder, tokens: List<String>, truncatedTokens: List<String>): SpannableStringBuilder {
        // find the tokens in the text of the message.
        var minIndex = Integer.MAX_VALUE
        for (i in truncatedTokens.indices) {
            // Keeps the first occurrence of each token, keyed by its index; minIndex is the
            // leftmost hit.
            val tokenIndex = builder.indexOf(truncatedTokens[i], ignoreCase = true)
            if (tokenIndex >= 0) {
                if (tokenIndex < minIndex) {
                    minIndex = tokenIndex
                }
                foundTokens.put(i, tokenIndex)
            }
        }
        // message body trim
        if (foundTokens.size() == 0) {
            // trim only if we have not found matches with message text
            if (builder.length < 80) {
                // there is no need to crop, everything fits!
                return builder
            }

            // cut off the excess to the nearest word on the left
            val realEnd = builder.lastIndexOf(" ", 80, false)

            // if the space is too far to the left, just cut at the limit
            if (realEnd > 40) {
                // E.g. 120 chars with the last space at 60: keep 60 chars; a space at 30 or none
                // cuts at 79.
                builder.delete(realEnd, builder.length)
            } else {
                builder.delete(79, builder.length)
            }

            builder.append("\u2026")

            return builder
        }
        // Else found occurences of token in message
        if (builder.length > 80) {
            // number of characters cut off on the left: up to the word before the leftmost match
            var trimEndSafe = 0
            if (minIndex > 0) {
                // Keep from just after the last space at least 40 chars left of the leftmost hit:
                // hit at 100, space at 55 gives 56. Hits in the first 40 chars cut nothing, since
                // the search starts below zero and returns -1.
                trimEndSafe = maxOf(0, builder.lastIndexOf(" ", minIndex - 40, true) + 1)
            }
            var trimEnd = minOf(minIndex + 40, builder.length)
            if (trimEnd < builder.length) {
                trimEnd = builder.lastIndexOf(" ", trimEnd, true).takeIf { it > minIndex } ?: trimEnd
            }
            if (trimEnd < builder.length) {
                builder.delete(trimEnd, builder.length)
                builder.append("\u2026")
            }

            if (trimEndSafe > 0) {
                builder.delete(0, trimEndSafe)
                builder.insert(0, "\u2026")
                // shift the found positions by the cut-off characters and the inserted ellipsis
                for (i in 0 until foundTokens.size()) {
                    val tokenNum = foundTokens.keyAt(i)
                    val fromIndex = foundTokens.valueAt(i)
                    // A hit at 100 after cutting 56 chars and adding the ellipsis moves to 45.
                    foundTokens[tokenNum] = fromIndex - trimEndSafe + 1
                }
            }
        }
        // highlighting hits
        for (i in 0 until foundTokens.size()) {
            // Keys index truncatedTokens; the full token at the same index supplies the length, so
            // both lists must keep the same order.
            val token = tokens[foundTokens.keyAt(i)]
            val fromIndex = foundTokens.valueAt(i) // index of a match
            val tokenLen = token.length // match length

            // look for a word boundary from 2 characters before the match end up to 10 characters after it
            var maxBackStep = 2
            var end = fromIndex + tokenLen
            var minBackStep = maxOf(0, end - maxBackStep) // leftmost search position
            var maxForwardStep = 10 // maximum search step forward
            var searchEnd = minOf(end + maxForwardStep, builder.length)

            var spacePos = -1
            for (pos in minBackStep until searchEnd) {
                // E.g. a hit at 10 of length 4 scans 12 to 23 and ends the highlight at the first
                // char that is neither letter nor digit.
                if (!Character.isLetter(builder[pos]) && !Character.isDigit(builder[pos])) {
                    spacePos = pos
                    break
                }
            }
            // Without a boundary inside a text that goes on, the highlight ends at the match end.
            if (spacePos > 0) {
                // to the word boundary
                end = spacePos
            } else if (searchEnd == builder.length) {
                // no boundary before the end of the text
                end = searchEnd
            }

            // Tokens of two chars or fewer are never highlighted.
            if (end <= builder.length && fromIndex < end && token.length > 2) {
                highlightRange(builder, fromIndex, end)
            }
        }

        return builder
    }

    private fun prependSenderName(builder: SpannableStringBuilder, from: MsgFromUser, message: MessageAttachments, selfUserId: Int, tokens: List<String>, profiles: SparseArray<User>): SpannableStringBuilder {
        val fromId = from.getSenderId()
        val actualSender = profiles[fromId]
        val hit = profiles[message.fromId]
        var hisName = (if (actualSender == null) null else actualSender.fullName2)
        // Without a known name of the actual sender nothing is prefixed, even when a forward
        // matched.
        if (hisName == null || hisName.isEmpty()) {
            return builder  // unknown from whom, not indicating anything.
        }
        var sendedByName: String? = null
        // A matching forward shows its author unless that is the current user; otherwise own
        // messages show the "me" string, other messages show the author when the dialog id differs
        // from the sender id, and nothing in the dialog whose id is the sender.
        if (message is FwdMsg && (hit == null || hit.id != selfUserId)) {
            sendedByName = hit?.fullName2
        } else {
            if (fromId == selfUserId) {
                sendedByName = AppContextHolder.appContext.getString(R.string.vkim_search_me)
            } else if (from.dialogId != fromId) {
                sendedByName = hit?.fullName2
            } else {
                sendedByName = ""
            }
        }
        if (sendedByName == null || sendedByName.isEmpty()) {
            return builder
        }
        builder.insert(0, "$sendedByName: ")
        // Colours the name and the colon but not the space: "Ann: " gets span 0 to 4.
        val len = sendedByName.length + 1
        builder.setSpan(forwardColor, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // highlighting the user name by keyword
        for (token in tokens) {
            // The name starts at 0, so its index is also the builder index; only the first
            // matching token is highlighted.
            val sour = sendedByName.indexOf(token, ignoreCase = true)
            if (sour >= 0 && token.length > 2) {
                highlightRange(builder, sour, sour + token.length)
                break
            }
        }

        return builder
    }

    private fun highlightRange(builder: SpannableStringBuilder, start: Int, end: Int) {
        // A new span per range; setting one span object again on the same text moves it instead of
        // adding a second.
        builder.setSpan(
                BackgroundColorSpan(0x28528BCC),
                start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private val builder: SpannableStringBuilder get() = builderHolder.get()

    private val foundTokens: SparseIntArray get() = tokenIndexHolder.get()
}
