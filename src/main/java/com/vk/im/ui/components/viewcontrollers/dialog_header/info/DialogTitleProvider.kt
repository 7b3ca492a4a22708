/*
 * Produces a dialog title by formatting the dialog name from its profiles and then passing the
 * text through the emoji manager to replace emoji.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.info

import android.content.Context
import android.support.annotation.UiThread
import com.vk.emoji.EmojiManager
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.R
import com.vk.im.ui.formatters.PeerNameFormatter

@UiThread
internal class DialogTitleProvider(context: Context) {
    /**
     * The name formatter is built with the context and the loading string resource.
     */
    private val dialogFormatter = PeerNameFormatter(context, R.string.vkim_loading)
    private val emojiReplacer = EmojiManager.getInstance(context)

    /**
     * Null dialog or profiles are passed straight to the name formatter; this method adds no null
     * check of its own.
     */
    fun getTitle(dialog: Dialog?, profiles: Profiles?): CharSequence {
        val title = dialogFormatter.formatDialog(dialog, profiles)
        return emojiReplacer.replaceEmoji(title)
    }
}
