/*
 * Decides whether the scroll-to-bottom button should appear, and keeps its counter and
 * accessibility text current. State is packed into bit flags. ThresholdScrollListener sets or
 * clears the scroll-up bit, while visible-range changes and setUnreadCount trigger refreshState.
 * updateFlags then recomputes the other bits from listState and ItemChangeListener, and asks
 * ScrollToBottomAnimator to show or hide only when the flags change. attach and detach add and
 * remove both listeners and should be paired on the same RecyclerView.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.scroll_to_bottom

import android.support.annotation.VisibleForTesting
import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.im.ui.R
import com.vk.im.ui.utils.decoration.ScrollThresholdListener
import com.vk.im.ui.utils.decoration.VisibleRangeListener
import com.vk.im.ui.views.ScrollToBottomView

/**
 * The animator is injectable through this private constructor; the public constructor builds one
 * on the same view.
 */
class ScrollToBottomPresenter @VisibleForTesting private constructor(private val view: ScrollToBottomView,
                                             threshold: Int,
                                             private val listState: ListState,
                                             private val animator: ScrollToBottomAnimator) {

    interface ListState {
        val unreadCount: Int
        fun isAtPosition(position: Int): Boolean
        fun scrollToBottom()
    }

    private val itemChangeListener = ItemChangeListener()
    private val scrollListener = ThresholdScrollListener(threshold)

    private var flags = 0L

    /**
     * Clicks scroll the list to the bottom, and the button starts with counter 0, hidden without
     * animation.
     */
    init {
        view.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                listState.scrollToBottom()
            }
        })
        view.setCounter(0)

        animator.hideImmediately()
    }

    constructor(view: ScrollToBottomView, threshold: Int, listState: ListState) : this(view, threshold, listState,
            ScrollToBottomAnimator(view))

    fun attach(view: RecyclerView) {
        view.addOnScrollListener(itemChangeListener)
        view.addOnScrollListener(scrollListener)

        animator.hideImmediately()
    }

    fun detach(view: RecyclerView) {
        view.removeOnScrollListener(itemChangeListener)
        view.removeOnScrollListener(scrollListener)
    }

    fun onBottomReached() {
        animator.cancelAnimations()
    }

    fun setUnreadCount(unreadCount: Int) {
        view.setCounter(unreadCount)
        refreshState()

        val context = view.context
        // The plural uses unreadCount both to pick the form and as the format argument; zero gets
        // the plain string.
        view.contentDescription = if (unreadCount != 0) {
            context.resources.getQuantityString(R.plurals.vkim_accessibility_msg_list_scroll_to_bottom_has_unread, unreadCount, unreadCount)
        } else {
            context.getString(R.string.vkim_accessibility_msg_list_scroll_to_bottom_default)
        }
    }

    fun markItemsAdded() {
        updateFlags { oldFlags -> setFlag(oldFlags, MASK_ITEM_ADD) }
    }

    fun refreshState() {
        updateFlags { oldFlags -> oldFlags }
    }

    /**
     * Example: scroll-up bit carried over, last visible item not at the bottom, itemTotal 30,
     * unreadCount 0 gives 0b01001, so shouldShow is true and a show is scheduled if the old flags
     * differed. Once the last item is visible, bit 0b00100 blocks showing and a hide is scheduled.
     */
    fun updateFlags(transform: (Long) -> Long) {
        val oldFlags = flags

        flags = transform(flags)
        // only the scroll-up flag carries over, the rest is recomputed below
        flags = flags and MASK_SCROLL_UP
        // listState decides whether the last visible index counts as the bottom.
        if (listState.isAtPosition(itemChangeListener.lastVisible)) {
            flags = setFlag(flags, MASK_LAST_ITEM_VISIBLE)
        }

        if (itemChangeListener.itemTotal > 0) {
            flags = setFlag(flags, MASK_NOT_EMPTY)
        }

        if (listState.unreadCount > 0) {
            flags = setFlag(flags, MASK_NEW_MESSAGES)
        }

        // The counter is refreshed on every call, even when the flags stay the same.
        view.setCounter(listState.unreadCount)

        // Comparing with the previous flags keeps identical refreshes from re-posting, which would
        // restart the 200 ms delay each time.
        val hasChanges = oldFlags != flags
        val shouldShow = !hasFlag(flags, MASK_ITEM_ADD)
                && hasFlag(flags, MASK_NOT_EMPTY)
                && !hasFlag(flags, MASK_LAST_ITEM_VISIBLE)
                && (hasFlag(flags, MASK_NEW_MESSAGES)
                || hasFlag(flags, MASK_SCROLL_UP))

        if (hasChanges) {
            if (shouldShow) {
                when {
                    hasFlag(flags, MASK_NEW_MESSAGES) -> animator.scheduleShow()
                    hasFlag(flags, MASK_SCROLL_UP) -> animator.scheduleShow()
                }
            } else {
                animator.scheduleHide()
            }
        }
    }

    private fun clearFlag(flags: Long, mask: Long): Long = flags and mask.inv()
    private fun setFlag(flags: Long, mask: Long): Long = flags or mask
    private fun hasFlag(flags: Long, mask: Long): Boolean = flags and mask != 0L

    inner class ItemChangeListener : VisibleRangeListener() {

        /**
         * Any change of the visible range rechecks state; updateFlags reads lastVisible and
         * itemTotal from this listener.
         */
        override fun onVisibleRangeChanged(firstVisible: Int, lastVisible: Int, itemTotal: Int) {
            refreshState()
        }
    }

    inner class ThresholdScrollListener(threshold: Int) : ScrollThresholdListener(threshold) {

        /**
         * Only calls with a true argument change the scroll-up bit; the others are ignored.
         */
        override fun onScrollUp(toTop: Boolean) {
            if (toTop) {
                updateFlags { setFlag(it, MASK_SCROLL_UP) }
            }
        }

        override fun onScrollDown(toBottom: Boolean) {
            if (toBottom) {
                updateFlags { clearFlag(it, MASK_SCROLL_UP) }
            }
        }
    }

    companion object {

        /**
         * Each mask is a distinct bit, so masks combine with or and are tested independently.
         */
        private val MASK_NOT_EMPTY: Long = 0b00001
        private val MASK_NEW_MESSAGES: Long = 0b00010
        private val MASK_LAST_ITEM_VISIBLE: Long = 0b00100
        private val MASK_SCROLL_UP: Long = 0b01000
        private val MASK_ITEM_ADD: Long = 0b10000

    }

}
