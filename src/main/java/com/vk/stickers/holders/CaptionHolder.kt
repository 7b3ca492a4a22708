/*
 * Renders a section caption row in a sticker RecyclerView: the itemView is an anonymous TextView
 * styled once in init and kept at a fixed 40dp height, and bind only swaps its text.
 */
package com.vk.stickers.holders

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.vk.core.ui.Font
import com.vk.core.util.AppContextHolder
import com.vk.core.util.Screen
import com.vk.stickers.R
import com.vk.stickers.items.StickerHeaderItem

class CaptionHolder(context: Context) : RecyclerView.ViewHolder(object : TextView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is replaced by EXACTLY 40dp, so the row height ignores the parent's spec
        // and the text size; the width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Screen.dp(40), View.MeasureSpec.EXACTLY))
    }
}) {
    private var item: StickerHeaderItem? = null

    init {
        val text = itemView as TextView
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) text.setLetterSpacing(0.05f)
        text.setPadding(Screen.dp(16), 0, 0, 0)
        text.setTextSize(12f)
        text.setAllCaps(true)
        text.setTextColor(ContextCompat.getColor(context ?: AppContextHolder.appContext, R.color.caption_gray))
        text.setGravity(Gravity.LEFT or Gravity.CENTER_VERTICAL)
        text.setTypeface(Font.Medium.getTypeface())
    }

    fun bind(item: StickerHeaderItem?) {
        this.item = item
        // A null item keeps the previous text on a reused holder.
        if (this.item == null) return
        (itemView as TextView).text = this.item!!.title
    }
}
