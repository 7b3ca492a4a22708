/*
 * Manages the pinned message header view and which message id is pinned. onCreateView builds a
 * PinnedMsgHeader and routes its navigation click through ControllerCallback to onAction, which
 * passes it to the optional ComponentListener. The pinned state is replaced with a new
 * PinnedState, not cleared, when the id changes or the component is destroyed.
 */
package com.vk.im.ui.components.pinned_msg.view

import android.content.Context
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.ImEngine
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.viewcontrollers.pinnedheader.PinnedMsgHeader

@UiThread
class PinnedMsgComponent(private val context: Context, private val engine: ImEngine) : LifecycleComponent() {

    private var viewController: PinnedMsgHeader? = null
    private var listener: ComponentListener? = null
    private var state = PinnedState()

    fun setListener(listener: ComponentListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val viewController = PinnedMsgHeader(inflater, container)
        this.viewController = viewController
        viewController.listener = ControllerCallback(this)

        return viewController.view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewController = null
    }

    override fun onDestroy() {
        super.onDestroy()
        if (state.isPinned) {
            resetState()
        }
    }

    /**
     * A null id leaves a fresh unpinned state: setPinnedMsgId(5) then setPinnedMsgId(null) ends
     * with isPinned false and msgId 0.
     */
    fun setPinnedMsgId(msgId: Int?) {
        if (state.isPinned) {
            resetState()
        }

        if (msgId != null) {
            state = PinnedState()
            state.isPinned = true
            state.msgId = msgId
        }
    }

    private fun resetState() {
        state = PinnedState()
    }

    fun onAction() {
        // Does nothing when no listener is set.
        listener?.onAction()
    }
}
