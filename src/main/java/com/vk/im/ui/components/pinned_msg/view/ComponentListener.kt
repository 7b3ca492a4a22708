/*
 * Callback the pinned message component invokes when the header's navigation is clicked.
 */
package com.vk.im.ui.components.pinned_msg.view

import android.support.annotation.UiThread

@UiThread
interface ComponentListener {

    fun onAction()
}
