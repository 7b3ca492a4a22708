/*
 * Draws a horizontal bar between adjacent rows whose actions belong to different groups.
 * getItemOffsets reserves style.spacing pixels below such a row, and onDraw paints a
 * style.height-thick bar inside that gap across the padded width. Both steps share
 * shouldDrawDivider, so space and bar always appear together.
 */
package com.vk.actionslist

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.view.View

@UiThread
internal class DividerDecoration(private val style: DividerStyle) : RecyclerView.ItemDecoration() {
	private val paint = Paint()
	private val bounds = Rect()

	init {
		paint.color = style.color
		paint.isAntiAlias = false
		paint.isDither = false
	}

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		if (shouldDrawDivider(parent, view)) {
			// Other rows keep whatever offsets outRect already has.
			outRect.bottom = style.spacing
		}
	}

	override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		super.onDraw(canvas, parent, state)
		val count = parent.childCount
		if (count == 0) return
		val left = parent.paddingLeft
		val right = parent.measuredWidth - parent.paddingRight
		for (index in 0 until count) {
			val child = parent.getChildAt(index)
			if (!shouldDrawDivider(parent, child)) {
				continue
			}
			// Centres the bar in the gap with integer division: spacing 10 and height 2 give top =
			// bottom + 4, filling pixels 4 to 6 below the row.
			val top = child.bottom + (style.spacing / 2 - style.height / 2)
			val bottom = top + style.height
			bounds.set(left, top, right, bottom)
			canvas.drawRect(bounds, paint)
		}
	}

	// A divider goes below an item only when the next item belongs to another group.
	private fun shouldDrawDivider(parent: RecyclerView, view: View): Boolean {
		val position = parent.getChildAdapterPosition(view)
		if (position == RecyclerView.NO_POSITION) return false
		// The cast throws unless the list uses ActionAdapter.
		val adapter = parent.adapter as ActionAdapter
		if (position == adapter.itemCount - 1) return false
		val currentGroup = adapter.getAction(position).group
		val nextGroup = adapter.getAction(position + 1).group
		return currentGroup != nextGroup
	}
}
