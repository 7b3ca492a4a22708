/*
 * Blank RecyclerView item whose measured height is fixed at Screen.dp(8) while its width follows
 * the parent's spec; the factory wraps a new one in a bare ViewHolder.
 */
package com.vk.common.view

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.core.util.Screen

class SpacerView(context: Context) : View(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(spacerWidth, View.MeasureSpec.EXACTLY))
    }

    companion object Factory {
        private val spacerWidth = Screen.dp(8)

        fun createViewHolder(context: Context): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(SpacerView(context)) {}
        }
    }
}
