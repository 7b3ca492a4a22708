package com.vk.im.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.text.TextPaint
import com.vk.core.util.Screen
import com.vk.im.ui.ResourceIds

/**
 * @param sectionTitles viewType to header title map
 */
class SectionHeaderDecoration(context: Context, private val sectionTitles: Map<Int, String>) : RecyclerView.ItemDecoration() {
    /**
     * Draws a title above the first item of each titled section, and a filled gap with a top
     * shadow after the last item of each section. Keys of sectionTitles are adapter view types.
     */
    private val headerTextPaint: TextPaint
    private val backgroundPaint: Paint
    private var headerPadding: Rect
    private var sectionSpacing: Int
    private var shadowDrawable: Drawable
    private var showTrailingDivider: Boolean = true
    private var shadowHeight: Int

    init {

        sectionSpacing = Screen.dp(8)
        headerPadding = Rect(Screen.dp(16), Screen.dp(8), Screen.dp(16), Screen.dp(8))
        headerTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.getResources().getColor(ResourceIds.ColorRes.caption_gray)
            textSize = Screen.dp(14).toFloat()
            typeface = Typeface.create(context.getString(ResourceIds.StringRes2.fontRobotoMedium), Typeface.NORMAL)
        }

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.getResources().getColor(ResourceIds.ColorRes.background_blue)
        }

        shadowDrawable = context.getResources().getDrawable(ResourceIds.DrawableRes2.vkim_section_shadow)
        shadowHeight = Screen.dp(3)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        // Every visible child is visited; the area below the last one is also filled further down.
        // With no children the range is empty.
        for (childPosition in 0 until childCount) {
            val child = parent.getChildAt(childPosition)

            val childViewHolder = parent.getChildViewHolder(child)
            val position = childViewHolder.layoutPosition
            if (isSectionEnd(position, parent)) {
                drawSection(childViewHolder.itemView.bottom, parent.width, sectionSpacing, c)
            }

            if (isSectionStart(position, parent)) {
                val title = sectionTitles[childViewHolder.itemViewType]
                if (title != null) {
                    c.drawText(title,
                            0,
                            title.length,
                            headerPadding.left.toFloat(),
                            (childViewHolder.itemView.top - headerPadding.bottom).toFloat(),
                            headerTextPaint)
                }
            }
        }

        if (showTrailingDivider && parent.childCount > 0) {
            val child = parent.getChildAt(parent.childCount - 1)
            // This fills from the last visible child down to the RecyclerView's bottom, so empty
            // space looks like a section gap.
            val space = parent.height - child.bottom
            if (space > 0) {
                drawSection(child.bottom, parent.width, space, c)
            }
        }
    }

    private fun drawSection(top: Int, width: Int, height: Int, c: Canvas) {
        c.drawRect(0f, top.toFloat(), width.toFloat(), (top + height).toFloat(), backgroundPaint)
        shadowDrawable.setBounds(0, top, width, top + shadowHeight)
        shadowDrawable.draw(c)
    }

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        outRect.setEmpty()

        // If section header is the child being bound or recycled, set its top offset (for section header) and bottom
        // offset (to create space between each section).
        if (isSectionStart(itemPosition, parent)) {
            // Example: 14dp text + 8dp + 8dp padding gives a 30dp offset, or 60px at density 2.
            outRect.top = headerTextPaint.textSize.toInt() + headerPadding.top + headerPadding.bottom
        }

        if (isSectionEnd(itemPosition, parent)) {
            outRect.bottom = sectionSpacing
        }
    }

    /**
     * Determines if a view should have a section header.
     *
     * @param position The adapter position to check.
     * @param parent The RecyclerView being offset.
     * @return True if the view should have a section header.
     */
    private fun isSectionStart(position: Int, parent: RecyclerView): Boolean {
        val previousPosition = position - 1
        // -1 marks "no previous item", so adapters must not use -1 as a view type.
        val previousViewType = if (previousPosition >= 0) parent.adapter!!.getItemViewType(previousPosition) else -1

        val viewType = parent.adapter!!.getItemViewType(position)

        // The first item never gets a header, and neither does a view type without a title.
        return previousViewType != -1 && previousViewType != viewType && sectionTitles.containsKey(viewType)
    }

    companion object {

        /**
         * Determines if a view should have a section divider.
         *
         * @param position The adapter position to check.
         * @param parent The RecyclerView being offset.
         * @return True if the view should have a section divider.
         */
        private fun isSectionEnd(position: Int, parent: RecyclerView): Boolean {
            // Any change of view type ends a section, even one without a title.
            val itemCount = parent.adapter!!.itemCount

            val viewType = parent.adapter!!.getItemViewType(position)

            val nextViewType = if (position + 1 < itemCount) parent.adapter!!.getItemViewType(position + 1) else -1

            // The last adapter item gets no bottom spacing. The trailing gap is drawn in onDraw
            // instead.
            return nextViewType != -1 && viewType != nextViewType
        }
    }
}
