/*
 * Edits the chat title and shows the chat avatar in settings. bind fills the EditText with the
 * pending title or the saved one, and records the saved title in lastTitle. Editing is enabled
 * only when canChangeInfo is set. Text and focus changes both go through handleTitleChange, which
 * compares the trimmed text with lastTitle. Pressing Done sends the trimmed text to
 * onTitleChanged.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.support.annotation.UiThread
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.vk.core.util.TextWatcherAdapter
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.R
import com.vk.im.ui.views.avatars.AvatarView

@UiThread
class TitleViewHolder(v: View) : VhBase(v) {

    companion object

    private val avatarView = v.findViewById<AvatarView>(R.id.avatar)
    private val titleView = v.findViewById<EditText>(R.id.title)

    private var callbacks: ChatSettingsCallbacks? = null
    /**
     * Saved title from the last bind; text equal to it is not reported as a custom title.
     */
    private var lastTitle: String? = null

    init {
        avatarView.setOnClickListener { callbacks?.onAvatarClick() }
        titleView.addTextChangedListener(object : TextWatcherAdapter() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleTitleChange(s.normalize(), titleView.hasFocus())
            }
        })
        titleView.setOnFocusChangeListener { _, hasFocus ->
            handleTitleChange(titleView.text.normalize(), hasFocus)
        }
        titleView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                callbacks?.onTitleChanged(titleView.text.normalize())
            }
            // Returning true for every action, not only Done, marks each one as consumed.
            true
        }
    }

    fun bind(dialog: Dialog, newTitle: String?, profiles: ProfilesInfo, callbacks: ChatSettingsCallbacks) {
        val settings = dialog.chatSettings!!
        lastTitle = settings.title
        this.callbacks = callbacks
        avatarView.showDialog(dialog, profiles.toProfiles())
        avatarView.isEnabled = settings.canChangeInfo

        val title = newTitle ?: settings.title
        val oldSelection = titleView.selectionStart
        // The caret keeps its old position, clamped to the new length: position 12 with a
        // 5-character title becomes 5. Read-only titles put it at 0. A selectionStart of -1 stays
        // negative and skips setSelection.
        val newSelection =
                when {
                    settings.canChangeInfo -> oldSelection.coerceAtMost(title.length)
                    else -> 0
                }
        val updateSelection = newSelection >= 0

        titleView.setText(title)
        titleView.isEnabled = settings.canChangeInfo
        if (updateSelection) {
            titleView.setSelection(newSelection)
        }
    }

    /**
     * Reports a custom title only while the field has focus and the trimmed text differs from
     * lastTitle. Any other case, such as losing focus or typing the saved title back, calls
     * onRemoveClick.
     */
    private fun handleTitleChange(title: String, hasFocus: Boolean) {
        if (title != lastTitle && hasFocus) {
            callbacks?.onCustomTitleChanged(title)
        } else {
            callbacks?.onRemoveClick()
        }
    }

    private fun CharSequence.normalize() = toString().trim()
}
