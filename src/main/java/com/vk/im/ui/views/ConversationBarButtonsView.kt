/*
 * Lays out a single row of button views built from a list of ConversationBar.Button, left to right
 * with a fixed gap between them. Setting buttons rebuilds every child and gives each one a
 * ButtonClickListener, which calls onButtonClickListener with the matching button. onMeasure first
 * measures every child at its natural size. When the row does not fit the width or height limit,
 * it narrows the wide children while the others keep their size. onLayout then places the children
 * by those measured sizes. maximumWidth, maximumHeight and dividerSize are read from styled
 * attributes in every constructor, and each later change requests a new layout.
 */
package com.vk.im.ui.views

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.im.engine.models.dialogs.ConversationBar
import com.vk.im.ui.ResourceIds

class ConversationBarButtonsView : ViewGroup {
    /**
     * Upper bound on the space left for children after paddings and dividers; it defaults to
     * Int.MAX_VALUE from the attributes, so then only the parent's spec limits it.
     */
    var maximumWidth: Int = 0
        set(value) {
            field = value
            refresh()
        }
    var maximumHeight: Int = 0
        set(value) {
            field = value
            refresh()
        }
    /**
     * Gap in pixels between neighbouring children; onMeasure counts it childCount - 1 times and
     * onLayout adds it after each child.
     */
    var dividerSize: Int = 0
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * Replacing the list drops all existing child views and inflates one per button, in list
     * order; an empty list leaves no children.
     */
    var buttons: List<ConversationBar.Button> = emptyList()
        set(value) {
            field = value

            removeAllViews()

            for (button in buttons) {
                // PRIMARY uses the primary layout; every other layout value falls back to the
                // secondary one.
                val view = when (button.layout) {
                    ConversationBar.ButtonLayout.PRIMARY -> (inflater.inflate(ResourceIds.LayoutIds.vkim_dialog_bar_button_primary, this, false) as TextView)
                                .apply { text = button.text }
                    else -> (inflater.inflate(ResourceIds.LayoutIds.vkim_dialog_bar_button_secondary, this, false) as TextView)
                            .apply { text = button.text }
                }
                val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                // The listener reads onButtonClickListener on each click, so that callback may be
                // set or replaced after buttons.
                view.setOnClickListener(ButtonClickListener(button, this))
                addView(view, lp)
            }

            requestLayout()
            invalidate()
        }

    /**
     * Called with the clicked button; while null, clicks do nothing.
     */
    var onButtonClickListener: ((ConversationBar.Button) -> Unit)? = null

    private lateinit var inflater: LayoutInflater

    constructor(context: Context) : super(context) {
        loadAttributes(context, null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        loadAttributes(context, attrs, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadAttributes(context, attrs, defStyleAttr, 0)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        loadAttributes(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Each constructor calls this after the superclass constructor, so inflater exists before
     * buttons can be set; the property setters also run here, and each one requests a layout.
     */
    private fun loadAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        inflater = LayoutInflater.from(context)
        context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ConversationBarButtonsView, defStyleAttr, defStyleRes).apply {

            maximumWidth = getDimensionPixelSize(ResourceIds.Styleable.ConversationBarButtonsView_android_maxWidth, Integer.MAX_VALUE)
            maximumHeight = getDimensionPixelSize(ResourceIds.Styleable.ConversationBarButtonsView_android_maxHeight, Integer.MAX_VALUE)
            dividerSize = getDimensionPixelSize(ResourceIds.Styleable.ConversationBarButtonsView_vkim_divider_size, 0)

            recycle()
        }
    }

    private fun refresh() {
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPaddings = paddingLeft + paddingRight
        val verticalPaddings = paddingTop + paddingBottom

        // With no children this is -dividerSize, which maxOf below clamps to 0.
        val totalDividerWidth = (childCount - 1) * dividerSize

        val possibleMaxWidth = horizontalPaddings + maxOf(0, totalDividerWidth)
        val possibleMaxHeight = verticalPaddings + 0

        // Если дочерних вью нет, размер складывается только из отступов
        if (childCount == 0) {
            setMeasuredDimension(possibleMaxWidth, possibleMaxHeight)
            return
        }

        // UNSPECIFIED means no limit; AT_MOST and EXACTLY both use the given size only as a cap,
        // so an EXACTLY spec does not force the measured width.
        val usedMaximumWidth = when (View.MeasureSpec.getMode(widthMeasureSpec)) {
            View.MeasureSpec.AT_MOST -> View.MeasureSpec.getSize(widthMeasureSpec)
            View.MeasureSpec.UNSPECIFIED -> Int.MAX_VALUE
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(widthMeasureSpec)
            else -> Int.MAX_VALUE
        }

        val usedMaximumHeight = when (View.MeasureSpec.getMode(heightMeasureSpec)) {
            View.MeasureSpec.AT_MOST -> View.MeasureSpec.getSize(heightMeasureSpec)
            View.MeasureSpec.UNSPECIFIED -> Int.MAX_VALUE
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(heightMeasureSpec)
            else -> Int.MAX_VALUE
        }

        // Space left for children after paddings and dividers, capped by maximumWidth. Example:
        // AT_MOST 400, paddings 16 + 16, three children and dividerSize 8 give possibleMaxWidth 48
        // and an effective width of min(352, maximumWidth).
        val effectiveMaximumWidth = minOf(
                maxOf(0, usedMaximumWidth - possibleMaxWidth),
                maximumWidth)
        val effectiveMaximumHeight = minOf(
                maxOf(0, usedMaximumHeight - possibleMaxHeight),
                maximumHeight)

        // Измеряем все дочерние вью
        val unspecifiedWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val unspecifiedHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        var i = 0
        val size = childCount
        while (i < size) {
            // Each child is measured at its natural size first; the fit check and the split into
            // compact and wide children both read these widths.
            getChildAt(i).measure(unspecifiedWidthSpec, unspecifiedHeightSpec)
            i++
        }

        var resultedChildWidth = possibleMaxWidth + totalChildWidth()
        var resultedChildHeight = possibleMaxHeight + maxChildHeight()

        // Either overflow starts the narrowing pass; if no child is wider than equalParts, nothing
        // is remeasured and an overflow in height alone stays.
        if (resultedChildWidth > effectiveMaximumWidth || resultedChildHeight > effectiveMaximumHeight) {
            // Если дочерняя вью выходит за границы доступного пространства,
            // пробуем уменьшить каждую дочернюю вью

            // Все дочерние вью можно поделить на 2 группы, в первую группу попадут те кнопки, которые
            // можно поместить как есть, во вторую группу попадут те, которые нужно сузить.
            // Вместе мы их сузим так, чтобы все поместились и всё ещё выглядели хорошо

            val equalParts = effectiveMaximumWidth / childCount

            // Example: an effective width of 300 and children 50, 200 and 150 wide give equalParts
            // 100; only the 50 child is compact, so compactWidth is 50 and compactCount is 1.
            var compactWidth = 0
            var compactCount = 0

            var i = 0
            val size = childCount
            while (i < size) {
                val child = getChildAt(i)
                if (child.measuredWidth <= equalParts) {
                    compactWidth += child.measuredWidth
                    compactCount++
                }

                i++
            }

            val shrinkableCount = childCount - compactCount

            if (shrinkableCount != 0) {

                // The width the compact children leave is split evenly among the wide ones; in the
                // example, (300 - 50) / 2 = 125, so the 200 and 150 children are remeasured
                // AT_MOST 125.
                val proportionalWidth = (effectiveMaximumWidth - compactWidth) / shrinkableCount

                val proportionalWidthSpec = View.MeasureSpec.makeMeasureSpec(proportionalWidth, View.MeasureSpec.AT_MOST)
                // Wide children are also given an AT_MOST height cap of effectiveMaximumHeight;
                // compact ones keep their unconstrained measurement.
                val effectiveHeightSpec = View.MeasureSpec.makeMeasureSpec(effectiveMaximumHeight, View.MeasureSpec.AT_MOST)

                var i = 0
                val size = childCount
                while (i < size) {
                    val child = getChildAt(i)
                    if (child.measuredWidth > equalParts) {
                        child.measure(proportionalWidthSpec, effectiveHeightSpec)
                    }

                    i++
                }
            }

            resultedChildWidth = possibleMaxWidth + totalChildWidth()
            resultedChildHeight = possibleMaxHeight + maxChildHeight()
        }

        setMeasuredDimension(resultedChildWidth, resultedChildHeight)
    }

    /**
     * Sum of the widths stored by the latest measure pass; 0 with no children.
     */
    private fun totalChildWidth(): Int {
        var childWidth = 0
        var i = 0
        val size = childCount
        while (i < size) {
            val child = getChildAt(i)
            childWidth += child.measuredWidth

            i++
        }
        return childWidth
    }

    /**
     * Height of the tallest measured child; 0 with no children.
     */
    private fun maxChildHeight(): Int {
        var childHeight = 0
        var i = 0
        val size = childCount
        while (i < size) {
            val child = getChildAt(i)
            childHeight = maxOf(childHeight, child.measuredHeight)

            i++
        }
        return childHeight
    }

    /**
     * Ignores the given bounds. Children sit at paddingTop, left to right from paddingLeft.
     * Example: paddingLeft 16, widths 100 and 80 and dividerSize 8 place them at 16-116 and
     * 124-204.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var cursor = paddingLeft
        val top = paddingTop

        var i = 0
        val size = childCount
        while (i < size) {
            val child = getChildAt(i)
            child.layout(cursor, top, cursor + child.measuredWidth, top + child.measuredHeight)
            cursor = child.right + dividerSize

            i++
        }
    }
}
