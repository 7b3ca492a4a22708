package com.vk.im.ui.components.viewcontrollers.msg_list.scroll

import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import com.vk.im.ui.components.viewcontrollers.msg_list.contract.ScrollCallback
import com.vk.im.ui.components.viewcontrollers.msg_list.contract.ScrollController
import com.vk.im.ui.components.viewcontrollers.msg_list.contract.ScrollPositions

/**
 * Разбор позиций скролла
 */
@UiThread
internal class ScrollTracker(
    private val recyclerView: RecyclerView,
    callback: ScrollCallback,
    positions: ScrollPositions
) {

    private val scrollController = ScrollController(callback, positions)
    private val scrollListener = ScrollStateListener(scrollController)
    /**
     * Records whether the listener is registered, so it is never added twice or removed when
     * absent.
     */
    private var attached: Boolean = false

    init {
        // Runs once on construction, before setEnabled can attach the listener.
        callback.setLoading(false)
    }

    /**
     * Repeating the current value does nothing.
     */
    fun setEnabled(enabled: Boolean) {
        if (attached == enabled) {
            return
        }
        attached = enabled
        if (attached) {
            recyclerView.addOnScrollListener(scrollListener)
        } else {
            recyclerView.removeOnScrollListener(scrollListener)
        }
    }

    /**
     * Forces a visibility update without any scroll event, whether or not the listener is
     * attached.
     */
    fun resume() {
        scrollController.updateOnVisibilityChange(true)
    }
}
