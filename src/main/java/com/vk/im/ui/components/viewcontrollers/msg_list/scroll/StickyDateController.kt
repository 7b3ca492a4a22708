package com.vk.im.ui.components.viewcontrollers.msg_list.scroll

import android.graphics.Rect
import android.support.annotation.UiThread
import android.view.View
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.components.viewcontrollers.msg_list.contract.ScrollCallback
import com.vk.im.ui.utils.animators.DelayedFadeAnimator
import com.vk.im.ui.views.msg.MsgStickyDateView

/**
 * Управлять "прилипающей" плашкой с датой
 */
@UiThread
internal class StickyDateController(view: View) : ScrollCallback {

    private val dateView = view.findViewById<MsgStickyDateView>(ResourceIds.IdRes2.msg_list_sticky_date)
    private val animator = DelayedFadeAnimator(dateView, durationMillis = 300L, endVisibility = 4)

    /**
     * Reports the layout bounds in parent coordinates. translationY is not included, so the rect
     * stays where layout put the plate even after scrollToPosition shifts it.
     */
    override fun getVisibleRect(rect: Rect) {
        rect.set(dateView.left, dateView.top, dateView.right, dateView.bottom)
    }

    override fun setTopItemId(itemId: Long) {
        dateView.setDate(itemId)
    }

    /**
     * Here position is a pixel offset applied to translationY, not an adapter index.
     */
    override fun scrollToPosition(position: Int) {
        dateView.translationY = position.toFloat()
    }

    override fun isAtBottom(): Boolean {
        return animator.isShowing
    }

    override fun setFabVisible(visible: Boolean) {
        animator.updateVisibility(visible)
    }

    /**
     * The loading value is not read. Every call hides the plate at once, without a fade.
     */
    override fun setLoading(loading: Boolean) {
        animator.updateVisibilityImmediately(false)
    }

    /**
     * The visible value is not read. This always schedules a show: after 1000 ms when fast is
     * true, otherwise after 350 ms.
     */
    override fun showFab(visible: Boolean, fast: Boolean) {
        val delay = if (fast) ANIM_DELAY_SHOW_FAST else ANIM_DELAY_SHOW_DEFAULT
        animator.updateVisibilityDelayed(true, delay)
    }

    companion object {
        private const val ANIM_DELAY_SHOW_FAST = 1000L
        private const val ANIM_DELAY_SHOW_DEFAULT = 350L
    }

}
