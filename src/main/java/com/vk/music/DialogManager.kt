/*
 * Keeps at most one ContentDialog on screen, built on the activity reported by ActivityTracker.
 * show ignores the request while a dialog is still showing or when there is no current activity.
 * The dismiss listener and dismiss both clear the stored dialog.
 */
package com.vk.music

import android.content.DialogInterface
import com.vk.lifecycle.ActivityTracker

object DialogManager {

    private var currentDialog: ContentDialog? = null

    private val DismissListener = object : DialogInterface.OnDismissListener {
        override fun onDismiss(di: DialogInterface?) {
            currentDialog = null
        }
    }

    fun show(content: DialogContent) {
        ActivityTracker.currentActivity()?.let { context ->
            // Only one dialog is shown at a time
            if (currentDialog?.isShowing == true) {
                return
            }

            val dialog = ContentDialog(context, content, content.getThemeRes())
            dialog.setOnDismissListener(DismissListener)
            dialog.show()
            currentDialog = dialog
        }
    }

    fun dismissContent() {
        // Goes through the content's own dismiss, which by default calls back into dismiss below,
        // so subclasses such as HeadsetSuggestContent can refuse when they are not visible.
        currentDialog?.getContent()?.dismiss()
    }

    fun dismiss() {
        currentDialog?.let { dialog ->
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            currentDialog = null
        }
    }
}
