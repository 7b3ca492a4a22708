/*
 * Base holder for every chat settings row. It sets the row's card corner radius and vertical
 * margins from the row's place in its group and from the loading flag.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.support.annotation.UiThread
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.core.util.Screen
import com.vk.im.ui.R

@UiThread
open class VhBase(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Every layout used with this holder must contain a CardView with id card_view.
     */
    private val cardView = view.findViewById<CardView>(R.id.card_view)

    fun applyPosition(position: Position, isLoading: Boolean) {
        val itemView = itemView

        val lp = itemView.layoutParams as RecyclerView.LayoutParams

        cardView.radius = if (isLoading) Screen.dp(2f).toFloat() else 0f

        // In dp, the top margin is -10 while loading and -5 otherwise. TOP and MIDDLE rows get
        // marginTopBig (0 or -2) as their bottom margin, and BOTTOM and SINGLE rows get
        // marginTopSmall (10 or 5), so cards inside a group overlap and a gap follows each group.
        val margin = if (isLoading) Screen.dp(-10f) else Screen.dp(-5f)
        val marginTopSmall = if (isLoading) Screen.dp(10f) else Screen.dp(5f)
        val marginTopBig = if (isLoading) Screen.dp(0f) else Screen.dp(-2f)
        when (position) {
            Position.TOP -> lp.setMargins(0, margin, 0, marginTopBig)
            Position.MIDDLE -> lp.setMargins(0, margin, 0, marginTopBig)
            Position.BOTTOM -> lp.setMargins(0, margin, 0, marginTopSmall)
            Position.SINGLE -> lp.setMargins(0, margin, 0, marginTopSmall)
        }
    }

    enum class Position {
        TOP, MIDDLE, BOTTOM, SINGLE
    }
}
