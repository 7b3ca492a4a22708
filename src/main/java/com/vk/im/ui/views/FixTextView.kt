/*
 * Text view whose measured width shrinks to the widest drawn line, counting lines only up to the
 * first ellipsized one; it also reports itself selected whenever ellipsize is MARQUEE. onMeasure
 * lets the superclass measure first and then replaces only the width, while the height stays as
 * measured.
 */
package com.vk.im.ui.views

import android.content.Context
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.support.v7.widget.AppCompatTextView
import com.vk.core.util.Screen

class FixTextView : AppCompatTextView {

    private lateinit var displayMetrics: DisplayMetrics

    constructor(context: Context) : super(context) {
        initMetrics(this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initMetrics(this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initMetrics(this)
    }

    override fun isSelected(): Boolean {
        // TextView scrolls marquee text only while selected, so this keeps the marquee running
        // without calling setSelected.
        return if (ellipsize == TextUtils.TruncateAt.MARQUEE) true else super.isSelected()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val pL = 0 + paddingLeft
        val pT = 0 + paddingTop
        val pR = 0 + paddingRight
        val pB = 0 + paddingBottom

        var width = measuredWidth
        var height = measuredHeight

        // Ширина по самой длинной строке, вплоть до первой обрезанной
        val l = layout
        // Other layout types keep the superclass width.
        if (l is StaticLayout) {
            val lines = l.getLineCount()
            var fWidth = 0
            var ellipsized: Boolean

            var i = 0
            while (i < lines) {
                // Text width
                val lineWidth = (l.getLineRight(i) - l.getLineLeft(i)).toInt()
                ellipsized = l.getEllipsisCount(i) > 0

                if (fWidth < lineWidth) fWidth = lineWidth
                if (ellipsized) break

                ++i
            }

            width = minOf(fWidth, l.ellipsizedWidth) + pL + pR
        }

        val tf = this.typeface
        if (tf != null && tf.isItalic) {
            width += Screen.dp(1)
        }

        setMeasuredDimension(width, height)
    }

    companion object {

        private fun initMetrics(tv: FixTextView) {
            tv.displayMetrics = tv.resources.displayMetrics
        }
    }
}
