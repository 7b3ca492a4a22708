/*
 * Maps each callback of the pinned message view listener onto exactly one presenter call, for
 * example hide onto detaching the message and popup dismissal onto cancelling progress.
 */
package com.vk.im.ui.components.dialog_pinned_msg

import android.support.annotation.UiThread
import com.vk.im.ui.components.viewcontrollers.dialog_pinned_msg.PinnedMsgListener

@UiThread
internal class PinnedMsgViewDelegate(private val presenter: DialogPinnedMsgComponent) : PinnedMsgListener {

    override fun onContentClick() = presenter.onPinnedMsgClick()

    override fun onHideClick() = presenter.detachPinnedMsg()

    override fun onRetryClick() = presenter.refresh()

    override fun onDetachChanged(detaching: Boolean) = presenter.setDetaching(detaching)

    override fun onPopupDismiss() = presenter.cancelProgress()

}
