/*
 * Tooltip bubble added to a parent ViewGroup and placed next to an anchor view. Builder collects
 * text, offsets and the auto-hide delay, and its show creates an instance only for a non-null,
 * visible anchor. show adds the inflated view and a layout listener to the parent. On each layout
 * pass the listener locates the anchor relative to the parent, places the bubble below or above
 * it, shifts it sideways near the edges and moves the tail so it keeps pointing at the anchor.
 * hide removes the listener, fades the bubble out and detaches the view.
 */
package com.vk.common.view.tips

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.common.view.BubbleTailDrawable
import com.vk.core.util.Screen
import sova.x.R

internal class Tooltip2 private constructor(
        private val parent: ViewGroup,
        val anchor: View,
        private val text: String?,
        val horizontalOffset: Int,
        val verticalOffset: Int,
        private val hideDelay: Long
) {
    class Builder(private val parent: ViewGroup, private val anchor: View?) {
        private var text: String? = null
        private var offsetX: Int = 0
        private var offsetY: Int = 0
        /**
         * Milliseconds before the tooltip hides itself.
         */
        private var hideDelay: Long = 2000

        /**
         * Set message
         *
         * @param resId message id
         * @return this
         */
        fun setTextResId(resId: Int): Builder {
            // The string is resolved immediately from the parent's context.
            this.text = parent.context.getString(resId)
            return this
        }

        /**
         * Set horizontal offset for tooltip
         *
         * @param offsetX horizontal offset
         * @return this
         */
        fun setOffsetX(offsetX: Int): Builder {
            this.offsetX = offsetX
            return this
        }

        /**
         * Set vertical offset for tooltip
         *
         * @param offsetY vertical offset
         * @return this
         */
        fun setOffsetY(offsetY: Int): Builder {
            this.offsetY = offsetY
            return this
        }

        /**
         * If zero tooltip wont be hidden automatically
         *
         * @param ms time in milliseconds
         * @return this
         */
        fun setHideDelay(ms: Long): Builder {
            this.hideDelay = ms
            return this
        }

        /**
         * Show tooltip
         */
        fun show() {
            if (anchor != null) {
                if (anchor.visibility != View.VISIBLE) {
                    return
                }
                Tooltip2(parent, anchor, text, offsetX, offsetY, hideDelay).show()
            }
        }
    }

    private val tooltipView = LayoutInflater.from(parent.context).inflate(R.layout.view_tooltip, parent, false)!!
    private val background: View = tooltipView.findViewById<View>(R.id.tooltip_bg)!!
    private val anchorRect = Rect()
    private val rootRect = Rect()
    private val arrow: BubbleTailDrawable = BubbleTailDrawable(parent.context,
            R.drawable.bg_tip_tail_left,
            R.drawable.bg_tip_tail_top_center,
            R.drawable.bg_tip_tail_bottom_center,
            R.drawable.bg_tip_tail_right
    ).apply {
        setPaddingEnabled(true)
    }

    init {
        background.background = arrow
        val textView = background.findViewById<TextView>(R.id.text_tooltip)
        textView.text = text
        // Any touch on the full tooltip view starts hiding it. Returning false leaves the touch
        // unconsumed.
        tooltipView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                hide()
                return false
            }
        })
        arrow.showTopTail()
    }

    private val layoutListener: View.OnLayoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            anchor.getGlobalVisibleRect(anchorRect)
            rootView.getGlobalVisibleRect(rootRect)
            // Both rects are global. Offsetting by the root's top-left makes anchorRect relative
            // to the parent, the space that the translations below use.
            anchorRect.offset(-rootRect.left, -rootRect.top)

            var y = anchorRect.bottom + verticalOffset
            // If the anchor centre lies above half the tooltip view's height, the bubble goes
            // below the anchor with the tail on top. Otherwise y moves up by the bubble height
            // plus the anchor height. Example: anchor bottom 300, anchor height 100, bubble height
            // 80 and verticalOffset 0 give y = 120, so the bubble ends at 200, the anchor's top.
            if (anchorRect.centerY() < tooltipView.measuredHeight / 2) {
                arrow.showTopTail()
            } else {
                y -= background.measuredHeight + anchorRect.height()
                arrow.showBottomTail()
            }

            // x stays 0 unless a bubble centred on the anchor would cross the right or left edge.
            // In that case the bubble is shifted so the anchor centre sits Screen.dp(24) inside
            // the bubble's near edge, and horizontalOffset is applied only here. tail is the
            // anchor centre minus (x + half the bubble width). Example: view width 1080, bubble
            // 400, anchor centre 1000 and Screen.dp(24) = 72 give x = 672 and tail = 128.
            var x = 0
            var tail = 0
            if (anchorRect.centerX() + background.measuredWidth / 2 > tooltipView.measuredWidth) {
                x = anchorRect.centerX() - background.measuredWidth + Screen.dp(24) + horizontalOffset
                tail = anchorRect.centerX() - x - background.measuredWidth / 2
            } else if (anchorRect.centerX() - background.measuredWidth / 2 < 0) {
                x = anchorRect.centerX() - Screen.dp(24) + horizontalOffset
                tail = -(x + background.measuredWidth / 2 - anchorRect.centerX())
            }
            arrow.setTailOffset(tail)
            background.translationX = x.toFloat()
            background.translationY = y.toFloat()
        }
    }

    val rootView: ViewGroup
        get() = parent

    fun show() {
        if (anchor.visibility != View.VISIBLE) {
            return
        }
        // An attached view means the tooltip is already showing, so a second call does nothing.
        if (tooltipView.parent != null) {
            return
        }
        if (hideDelay.toInt() != 0) {
            parent.postDelayed({ hide() }, hideDelay)
        }

        // The listener is added before the view, so the first layout pass after addView already
        // positions the bubble.
        parent.addOnLayoutChangeListener(layoutListener)
        parent.addView(tooltipView)
        // The bubble starts invisible and fades in over 200 ms.
        background.alpha = 0f
        background.animate().alpha(1f).setDuration(200).start()
    }

    fun hide() {
        if (tooltipView.parent == null) {
            return
        }
        // The listener is removed first so the bubble stops moving while it fades. The view is
        // detached only when the 200 ms fade ends, and only if it is still attached.
        parent.removeOnLayoutChangeListener(layoutListener)
        background.animate().alpha(0f).setDuration(200).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (tooltipView.parent != null) {
                    rootView.removeView(tooltipView)
                }
            }
        }).start()
    }
}
