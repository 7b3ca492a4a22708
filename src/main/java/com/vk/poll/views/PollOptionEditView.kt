/*
 * Editable row for one poll answer: a text field plus a remove button, both inflated from a layout
 * in the constructor. Callers read and write the text, attach text watchers, show the keyboard on
 * the field, and fade the remove button in or out.
 */
package com.vk.poll.views

import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.util.KeyboardUtils
import com.vk.extensions.setGuardedClick
import sova.x.R

class PollOptionEditView : LinearLayout {
    private val pollTextView: TextView
    private val removeButton: ImageView

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
        LayoutInflater.from(getContext()).inflate(R.layout.poll_option_edit_view, this)
        pollTextView = findViewById(R.id.poll_text_view)
        removeButton = findViewById(R.id.poll_remove_item_btn)
    }

    /**
     * Only alpha changes, never visibility, so a faded-out button keeps its layout space. Animated
     * calls fade over 300 ms; otherwise the alpha is set at once.
     */
    fun setRemoveButtonVisible(visible: Boolean, animated: Boolean = true) {
        removeButton.clearAnimation()
        val targetAlpha = if (visible) 1.0f else 0.0f
        if (animated) {
            removeButton.animate().alpha(targetAlpha).setDuration(300).start()
        } else {
            removeButton.setAlpha(targetAlpha)
        }
    }

    fun getText(): String {
        return pollTextView.getText().toString()
    }

    fun setText(text: CharSequence) {
        pollTextView.setText(text)
    }

    fun setRemoveClickListener(listener: () -> Unit) {
        removeButton.setGuardedClick { listener() }
    }

    fun showKeyboard() {
        KeyboardUtils.showKeyboard(pollTextView)
    }

    /**
     * Watchers accumulate: each call adds one more, and nothing here removes them.
     */
    fun addTextWatcher(watcher: TextWatcher) {
        pollTextView.addTextChangedListener(watcher)
    }
}
