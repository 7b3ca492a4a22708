/*
 * Carries a dialog's id, title and avatar bitmap into pinShortcut.
 */
package sova.shortcuts

import android.graphics.Bitmap

data class ImDialogShortcutArgs(
    val dialogId: Int,
    val label: String?,
    val icon: Bitmap?
)
