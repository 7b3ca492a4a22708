package com.vk.im.ui.utils.mentions

import android.text.Editable
import android.text.Spannable
import android.widget.EditText
import com.vk.core.util.TextWatcherAdapter
import com.vk.im.ui.formatters.linkparser.spans.MentionSpan

/**
 * Watches the message input for a mention being typed ("@" and a name up to the cursor): the
 * callback searches for the typed name (showMessage) or closes the suggestions once the cursor has
 * left it (dismiss). insertMention puts the chosen member, as a mention span, in place of the
 * typed "@name".
 */
class MentionsHelper(private val editText: EditText, private val callback: UiCallback) : TextWatcherAdapter() {

    init {
        editText.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable) {
        val start = mentionStart()
        if (start >= 0) {
            callback.showMessage(s.substring(start + 1, editText.selectionEnd))
        } else if (callback.isEnabled) {
            callback.dismiss()
        }
    }

    fun insertMention(name: String, memberId: Int) {
        val text = editText.editableText
        val end = editText.selectionEnd
        if (end < 0) return
        val start = mentionStart().let { if (it >= 0) it else end }
        text.replace(start, end, "$name ")
        text.setSpan(MentionSpan(memberId), start, start + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        callback.dismiss()
    }

    /** Where the "@" of the mention typed up to the cursor stands, -1 when none is typed. */
    private fun mentionStart(): Int {
        val text = editText.editableText
        val cursor = editText.selectionEnd
        if (cursor <= 0 || text.getSpans(cursor - 1, cursor, MentionSpan::class.java).isNotEmpty()) return -1
        var i = cursor - 1
        while (i >= 0) {
            val c = text[i]
            if (c == '@') return if (i == 0 || text[i - 1].isWhitespace()) i else -1
            if (c.isWhitespace()) return -1
            i--
        }
        return -1
    }
}
