/*
 * Converts MentionSpan markup in an EditText: serialize and restore round-trip spans as
 * comma-separated number triples, and toMarkup rewrites the text so each mention becomes an
 * [id|name] tag.
 */
package com.vk.im.ui.utils.mentions

import android.text.Spannable
import android.text.TextUtils
import android.widget.EditText
import com.vk.im.ui.formatters.linkparser.spans.MentionSpan
import sova.app.utils.L
import java.util.Collections
import java.util.Locale

object MentionsUtils {

    /**
     * Gives flat start,signedId,end triples, one per span; a span at 0 to 6 with signedId
     * 12 gives "0,12,6".
     */
    @JvmStatic
    fun serialize(text: EditText): String {
        val s = text.editableText
        val mentions = text.editableText.getSpans(0, s.length, MentionSpan::class.java)
        val data = ArrayList<Int>(mentions.size * 3)
        for (i in mentions.indices) {
            data.add(s.getSpanStart(mentions[i]))
            // member!! throws if a span has no member attached.
            data.add(mentions[i].member!!.signedId)
            data.add(s.getSpanEnd(mentions[i]))
        }
        return TextUtils.join(",", data.toTypedArray<Int>())
    }


    @JvmStatic
    fun restore(text: EditText, s: String) {
        try {
            val data = text.editableText

            // Trailing empty pieces are dropped, so an empty string yields no triples at all.
            val dataIds = s.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // A count that is not divisible by three makes index i+2 run past the end; that throw,
            // like a bad number, lands in the catch below after the earlier spans are already set.
            for (i in dataIds.indices step 3) {
                val start = dataIds[i].toInt()
                val memberId = dataIds[i + 1].toInt()
                val end = dataIds[i + 2].toInt()
                val mention = MentionSpan(memberId)
                // Spans ending past the current text length are skipped rather than failing.
                if (data.length >= end) {
                    data.setSpan(mention, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        } catch (e: Exception) {
            L.e("MentionsManager", "setMentionsFromSerializedString failed data = " + s, e)
        }

    }

    @JvmStatic
    fun toMarkup(text: EditText): String {
        val input = text.editableText
        val mentions = input.getSpans(0, input.length, MentionSpan::class.java).toMutableList()

        // Sorting by start lets one running offset map each original position into res as the tags
        // change its length.
        Collections.sort(mentions, Comparator<MentionSpan> { o1, o2 -> input.getSpanStart(o1) - input.getSpanStart(o2) })

        val res = StringBuilder(input)

        var offset = 0
        for (m in mentions) {
            val mentionStart = input.getSpanStart(m)
            var mentionEnd = input.getSpanEnd(m)
            var mentionName = input.subSequence(mentionStart, mentionEnd).toString()

            // A mention starting with * or @ that is followed only by whitespace and a
            // parenthesised name, with no other mention inside the parentheses, takes that name
            // and widens to the closing parenthesis; for '@nick (Name)' with id 5 the whole run
            // becomes [id5|Name].
            if (mentionName.startsWith("*") || mentionName.startsWith("@")) {
                var start = input.toString().indexOf('(', mentionEnd)
                val end = input.toString().indexOf(')', mentionEnd)
                if (end >= 0 && start >= 0 && end - start > 1) {
                    val rem = input.toString().substring(mentionEnd, start)
                    if (rem.trim().isEmpty()) {
                        val sp = input.getSpans<MentionSpan>(start, end, MentionSpan::class.java)
                        if (sp.isEmpty()) {
                            mentionEnd = end + 1
                            start += 1
                            mentionName = input.subSequence(start, end).toString()
                        }
                    }
                }
            }

            mentionName = mentionName.trim()

            val tag = String.format(Locale.ENGLISH, "[id%d|%s]", m.member!!.id, mentionName)

            res.replace(mentionStart + offset, mentionEnd + offset, tag)
            // Replacing 5 characters with a 10-character tag adds 5 to offset for every later
            // mention.
            offset += tag.length - (mentionEnd - mentionStart)
        }
        return res.toString()
    }

}
