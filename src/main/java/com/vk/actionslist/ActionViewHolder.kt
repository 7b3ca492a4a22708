package com.vk.actionslist

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * Holds one action row: the style is applied once at creation, bind swaps in each item's icon and
 * label, and a click passes the bound item to the listener. The adapter sets listener before bind
 * and clears it on recycle, so clicks on an unbound or recycled row do nothing.
 */
@UiThread
internal class ActionViewHolder(itemView: View, private val style: ActionStyle) : RecyclerView.ViewHolder(itemView) {
	private val iconView = itemView.findViewById<ImageView>(R.id.icon)
	private val labelView = itemView.findViewById<TextView>(R.id.label)

	private var action: ActionItem? = null

	var listener: ActionClickListener? = null

	init {
		// A new mutated drawable per row keeps press state and other changes from spreading to
		// every row that shares the style drawable.
		itemView.background = style.icon?.constantState?.newDrawable()?.mutate()
		itemView.setPaddingRelative(style.paddingStart, 0, style.paddingEnd, 0)
		itemView.setOnClickListener {
			// Mutable properties are copied to locals so the null checks smart-cast.
			val listener = listener
			val action = action
			when {
				action != null && listener != null -> listener.onActionClicked(action)
			}
		}
		style.iconTint?.let { iconView.setColorFilter(PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN)) }
		// textSize is taken as pixels, not sp.
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize.toFloat())
		labelView.setTextColor(style.textColor)
		// Requires the label's parent layout to give it margin params, or the cast throws.
		labelView.layoutParams = (labelView.layoutParams as ViewGroup.MarginLayoutParams).apply { this.marginStart = style.margin }
	}

	fun bind(item: ActionItem) {
		this.action = item
		iconView.setImageDrawable(item.icon)
		labelView.text = item.label
	}
}
