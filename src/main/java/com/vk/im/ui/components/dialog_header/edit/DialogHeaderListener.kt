/*
 * Receives header clicks forwarded by the dialog header component.
 */
package com.vk.im.ui.components.dialog_header.edit

import android.support.annotation.UiThread

@UiThread
interface DialogHeaderListener {

    fun onHeaderClick()
}
