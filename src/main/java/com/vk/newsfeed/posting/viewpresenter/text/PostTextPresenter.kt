/*
 * Connects the post text editor to the main PostingPresenter. Typed text arrives through showText
 * and is forwarded to presenter.onTextChanged, while setText, insertText, clearText and pasteText
 * write back to the editor. Until onBind runs, written text is held in pendingText and getText
 * reads from it, so text set before the view exists is applied on bind.
 */
package com.vk.newsfeed.posting.viewpresenter.text

import android.content.ClipData
import com.vk.core.util.KeyboardUtils
import com.vk.newsfeed.posting.PostingPresenter
import com.vk.newsfeed.posting.TextEditorContract

/**
 * The post text's logic: what the user types goes to the main presenter, which also sets the text (a draft, an
 * edited post).
 */
class PostTextPresenter(private val presenter: PostingPresenter,
                        private val view: TextEditorContract.Presenter) : TextEditorContract.View2 {

    /**
     * True between onBind and onUnbind. It decides whether reads and writes reach the view or
     * pendingText, and it is also what hasFocus reports.
     */
    private var bound = false

    /** Text set before the view was bound; shown on bind. */
    private var pendingText: String? = null

    override fun onBind() {
        bound = true
        pendingText?.let { view.setText(it) }
        pendingText = null
    }

    override fun onUnbind() {
        bound = false
    }

    override fun showText(text: String) {
        presenter.onTextChanged(text)
    }

    override fun showKeyboard() {
        view.onStart()
    }

    override fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(presenter.getContext())
    }

    override fun insertText(position: Int, text: String, select: Boolean) {
        val current = getText()
        // Clamps the position into 0..length. For example, position 10 on "abc" inserts at 3
        // (appends), and -2 inserts at 0.
        val at = Math.max(0, Math.min(position, current.length))
        setText(current.substring(0, at) + text + current.substring(at))
    }

    override fun undo() {}

    override fun redo() {}

    override fun selectAll() {}

    override fun clearText() {
        setText("")
    }

    override fun copyText() {}

    override fun cutText() {}

    override fun pasteText() {
        val clip: ClipData = view.clipData ?: return
        // Only the first clip item is used; it is coerced to text and appended after the current
        // text.
        if (clip.itemCount > 0) insertText(getText().length, clip.getItemAt(0).coerceToText(presenter.getContext()).toString(), false)
    }

    override fun getText(): String = if (bound) view.text else pendingText ?: ""

    override fun hasFocus(): Boolean = bound

    override fun setHint(hint: String?) {
        if (hint != null) view.setHint(hint)
    }

    override fun setText(text: String) {
        if (bound) view.setText(text) else pendingText = text
    }
}
