/*
 * Receives the toolbar navigation click forwarded by HeaderEditVc.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.edit

import android.support.annotation.UiThread

@UiThread
interface HeaderEditCallback {
    fun onBackClick()
}
