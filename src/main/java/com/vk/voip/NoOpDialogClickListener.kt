/*
 * Dialog click listener with an empty onClick, for buttons needing no action.
 */
package com.vk.voip

import android.content.DialogInterface

class NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
