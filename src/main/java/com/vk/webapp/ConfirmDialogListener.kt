package com.vk.webapp

import android.content.DialogInterface

/**
 * A dialog click handler that asks the bound fragment to enable notifications, no matter which
 * button fired it.
 */
class ConfirmDialogListener(private val fragment: VkUiConnectFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        VkUiConnectFragment.enableNotifications(this.fragment)
    }
}
