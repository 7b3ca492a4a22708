/*
 * Shows the avatars of up to three members in one horizontal row with offset pixels between them,
 * and draws the first child on top. updateMembers detaches the current children into a queue and
 * reuses them before creating new AvatarViews. Changing size or offset requests a new layout.
 * Changing stroke width or color restyles existing children. Measuring ignores the parent's specs:
 * it forces each child to iconSize and sums the widths.
 */
package com.vk.im.ui.views.avatars

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.support.annotation.UiThread
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profiles
import com.vk.im.ui.R
import com.vk.im.ui.drawables.CircleDrawable
import java.util.LinkedList
import java.util.Queue
import kotlin.math.max

/**
 * Аватарка изображающая до 3-х участников одновременно
 *
 */
@UiThread
class StackAvatarView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Side length of every child square; onMeasure forces it with EXACTLY specs whatever the
     * child's LayoutParams say.
     */
    var iconSize: Int = 0
        set(value) {
            field = value
            relayout()
        }
    var offset: Int = 0
        set(value) {
            field = value
            relayout()
        }

    /**
     * Applied as equal padding on all sides of each child, insetting its content inside the
     * circular background.
     */
    var strokeWidth: Int = 0
        set(value) {
            field = value
            applyStrokeToChildren()
        }
    var strokeColor: Int = Color.BLACK
        set(value) {
            field = value
            applyStrokeToChildren()
        }

    /**
     * Holds detached children between removal and re-adding; views not reused stay queued for
     * later calls.
     */
    private val viewPool: Queue<AvatarView> = LinkedList()

    init {
        // Required so getChildDrawingOrder is consulted at all. The setters below run during init
        // while there are still no children.
        isChildrenDrawingOrderEnabled = true

        context.obtainStyledAttributes(attrs, R.styleable.StackAvatarView, defStyleAttr, 0).apply {
            iconSize = getDimensionPixelSize(R.styleable.StackAvatarView_vkim_iconSize, 0)
            offset = getDimensionPixelSize(R.styleable.StackAvatarView_vkim_iconOffset, 0)
            strokeWidth = getDimensionPixelSize(R.styleable.StackAvatarView_vkim_strokeWidth, 0)
            strokeColor = getColor(R.styleable.StackAvatarView_vkim_strokeColor, Color.BLACK)
        }.recycle()
    }

    fun updateMembers(members: List<Member>, membersSimpleInfo: Profiles) {
        // поместим все в очередь, самая верхняя вьюха станет самой первой в очереди
        for (i in 0 until childCount) {
            // The cast assumes every child is an AvatarView, which holds because only
            // updateMembers adds children.
            viewPool.offer(getChildAt(i) as AvatarView)
        }

        removeAllViews()

        members.asSequence().take(3).forEach { member ->
            val avatarView = viewPool.poll() ?: AvatarView(context).apply {
                background = CircleDrawable()
            }
            addView(avatarView, LayoutParams(iconSize, iconSize))
            // Styling after adding gives reused views the current stroke settings too.
            applyStyle(avatarView)

            avatarView.showMember(member, membersSimpleInfo)
        }
    }
    
    private fun relayout() {
        requestLayout()
        invalidate()
    }

    private fun applyStrokeToChildren() {
        for (i in 0 until childCount) {
            applyStyle(getChildAt(i) as AvatarView)
        }
    }

    // первый ребёнок рисуется поверх остальных
    override fun getChildDrawingOrder(childCount: Int, drawingIndex: Int): Int {
        // For 3 children, drawing index 0, 1, 2 maps to child 2, 1, 0, so child 0 is drawn last
        // and appears on top.
        return childCount - drawingIndex - 1
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wPadding = paddingLeft + paddingRight
        val hPadding = paddingTop + paddingBottom

        var width = wPadding
        val height = hPadding + iconSize

        val specSize = MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY)

        for (i in 0 until childCount) {
            getChildAt(i).measure(specSize, specSize)
        }

        // For 3 children, iconSize 40 and offset 8: 120 + 2*8 = 136 plus padding. With no
        // children, max keeps the offset term at 0. Height is still padding plus iconSize.
        width += childCount * iconSize + max(0, childCount - 1) * offset

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft
        val top = paddingTop
        for (i in 0 until childCount) {
            val view = getChildAt(i)

            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)

            // Each next child starts offset pixels after the previous child's right edge.
            left = view.right + offset
        }
    }


    private fun applyStyle(view: AvatarView) {
        (view.background as CircleDrawable).apply {
            // The stroke color is set on the circular background that shows around the padded
            // content.
            setColor(this@StackAvatarView.strokeColor)
        }

        view.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth)
    }

    companion object
}
