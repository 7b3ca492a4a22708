/*
 * Adapts the header's navigation click listener to the component, turning each click into an
 * onAction call.
 */
package com.vk.im.ui.components.pinned_msg.view

import android.support.annotation.UiThread
import com.vk.im.ui.components.viewcontrollers.pinnedheader.PinnedMsgHeaderListener

@UiThread
class ControllerCallback(private val component: PinnedMsgComponent) : PinnedMsgHeaderListener {

    override fun onNavigationClick() {
        component.onAction()
    }
}
