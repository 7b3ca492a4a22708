/*
 * create packs the icon, texts and ids into the fragment's arguments, and onCreateDialog reads
 * them back to build an AlertDialog. Because the content lives in arguments, it survives the
 * fragment being recreated. The close callback is only a field, so a recreated instance needs it
 * set again.
 */
package com.vk.voip

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

/**
 * A notice on the call screen: an icon, a title and a text (plus the encryption phrase, when
 * given). Closing it in any way runs the close callback.
 */
class VoipInfoDialog : DialogFragment() {
    private var onClose: (() -> Unit)? = null

    fun setOnCloseCallback(callback: () -> Unit) {
        onClose = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no arguments, an empty bundle yields icon 0 and null texts instead of a crash.
        val args = arguments ?: Bundle()
        val phrase = args.getString(KEY_PHRASE)
        // The phrase follows after a blank line only when it is non-empty, e.g. subtitle "A" with
        // phrase "B" gives "A\n\nB".
        val text = args.getString(KEY_SUBTITLE) + if (phrase.isNullOrEmpty()) "" else "\n\n" + phrase
        // The OK button has no listener; it just dismisses, which still reaches onDismiss.
        return AlertDialog.Builder(requireContext())
                .setIcon(args.getInt(KEY_ICON))
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

    /**
     * onDismiss runs for OK, back and an outside tap alike, so the callback runs however the
     * dialog closes.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        onClose?.invoke()
    }

    companion object {
        private const val KEY_ICON = "icon"
        private const val KEY_TITLE = "title"
        private const val KEY_SUBTITLE = "subtitle"
        private const val KEY_PHRASE = "phrase"
        private const val KEY_USER_ID = "user_id"

        @JvmStatic
        @JvmOverloads
        fun create(icon: Int, title: String, subtitle: String, userId: Int, activity: VoipCallActivity, phrase: String? = null): VoipInfoDialog {
            val dialog = VoipInfoDialog()
            dialog.arguments = Bundle().apply {
                putInt(KEY_ICON, icon)
                putString(KEY_TITLE, title)
                putString(KEY_SUBTITLE, subtitle)
                putString(KEY_PHRASE, phrase)
                putInt(KEY_USER_ID, userId)
            }
            return dialog
        }
    }
}
