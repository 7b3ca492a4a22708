/*
 * Forwards clicks from DialogBarVc to DialogBarComponent: hide and callback clicks start requests,
 * link clicks pass their text to the listener, and each confirmation disposes the matching pending
 * request.
 */
package com.vk.im.ui.components.dialog_bar

import android.support.annotation.UiThread
import com.vk.im.ui.components.viewcontrollers.dialog_bar.DialogBarCallback

@UiThread
class ViewCallbacks(private val presenter: DialogBarComponent) : DialogBarCallback {
    override fun onHideClick() {
        presenter.hideBar()
    }

    override fun onLinkClick(fragment: String) {
        presenter.dispatchText(fragment)
    }

    override fun onClearConfirmed() {
        presenter.cancelHideBar()
    }

    override fun onCallbackClick(fragment: String) {
        presenter.invokeCallback(fragment)
    }

    override fun onSpamConfirmed() {
        presenter.cancelInvokeCallback()
    }
}
