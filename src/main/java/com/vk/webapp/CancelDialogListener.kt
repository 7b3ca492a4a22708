package com.vk.webapp

import android.content.DialogInterface

/**
 * A stateless dialog click handler that only dismisses the dialog, whichever button was pressed.
 */
internal object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
