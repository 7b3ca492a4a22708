package com.vk.webapp

import android.content.DialogInterface

/**
 * A stateless dialog click handler that dismisses the dialog, whatever button was pressed.
 */
internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
