/*
 * Builds standalone views for a profile screen: icon thumbs with or without title and subtitle
 * text, rounded image thumbs loaded from a URL, gray text rows, and a six-cell photo collage. No
 * state is shared between calls. Each call returns a new view with no parent, which the caller
 * must attach. All sizes pass through Dimens.dp.
 */
package com.vk.profile

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.generic.RoundingParams
import com.vk.imageloader.view.VKImageView
import com.vk.imageloader.view.CollageLayout
import me.brasavel.appkit.utils.Dimens
import sova.x.R

object ProfileViews {

    @JvmStatic
    fun createCounterThumb(context: Context, title: String, subtitle: String, @DrawableRes icon: Int): View {
        // Inflated with a null root, so layout attributes such as layout_width on the layout's
        // root view are dropped until the caller adds the view with its own params.
        val view = View.inflate(context, R.layout.profile_counter_thumb_text, null)
        (view.findViewById(R.id.thumb_text_title) as TextView).text = title
        (view.findViewById(R.id.thumb_text_subtitle) as TextView).text = subtitle
        (view.findViewById(R.id.thumb_text_icon) as ImageView).setImageResource(icon)
        return view
    }

    @JvmStatic
    fun createPlaceholderThumb(context: Context, @DrawableRes icon: Int): View {
        val view = View.inflate(context, R.layout.profile_counter_thumb_placeholder, null)
        (view.findViewById(R.id.thumb_text_icon) as ImageView).setImageResource(icon)
        return view
    }

    @JvmStatic
    fun createImageThumb(context: Context, url: String, position: Int): View {
        val view = VKImageView(context)
        val hierarchy = view.hierarchy
        // The same 2dp radius, in whole pixels, is used for all four corners.
        hierarchy.setRoundingParams(RoundingParams.fromCornersRadii(Dimens.dp(2f).toFloat(), Dimens.dp(2f).toFloat(), Dimens.dp(2f).toFloat(), Dimens.dp(2f).toFloat()))
        view.setPlaceholderImage(R.drawable.profile_counter_thumb)
        view.load(url)
        return view
    }

    @JvmStatic
    fun createTextRow(context: Context, topPadding: Boolean, text: CharSequence): View {
        val tv = TextView(context)
        tv.text = text
        // Padding is 16dp on the left, right and bottom. The top gets 8dp only when topPadding is
        // true, and 0 otherwise.
        tv.setPadding(Dimens.dp(16f), if (topPadding) Dimens.dp(8f) else 0, Dimens.dp(16f), Dimens.dp(16f))
        tv.textSize = 15f
        tv.setTextColor(ContextCompat.getColor(context, R.color.subhead_gray))
        // Adds 2dp of extra spacing between lines and keeps the line-height multiplier at 1.
        tv.setLineSpacing(Dimens.dp(2f).toFloat(), 1f)
        return tv
    }

    @JvmStatic
    fun createPhotoCollage(context: Context, list: List<String>): View {
        val collage = CollageLayout(context, 6)
        collage.setLayerPlaceholders(-1644309)
        // Padding the list to six entries with nulls makes the loop visit every cell. For example,
        // a two-item list fills cells 0 and 1, and cells 2 to 5 get insets but no radii or image.
        val sources = ArrayList<String?>(list)
        while (sources.size < 6)
            sources.add(null)

        // Six cells in a 3x2 grid; only the outer corners of the grid are rounded
        val thumbSize = Dimens.dp(42f) + Dimens.dp(2f)
        for (i in 0 until sources.size) {
            when (i) {
                0 -> collage.setLayerInsets(i, 0, 0, thumbSize * 2, thumbSize)
                1 -> collage.setLayerInsets(i, thumbSize, 0, thumbSize, thumbSize)
                2 -> collage.setLayerInsets(i, thumbSize * 2, 0, 0, thumbSize)
                3 -> collage.setLayerInsets(i, 0, thumbSize, thumbSize * 2, 0)
                4 -> collage.setLayerInsets(i, thumbSize, thumbSize, thumbSize, 0)
                5 -> collage.setLayerInsets(i, thumbSize * 2, thumbSize, 0, 0)
            }
            if (sources[i] != null) {
                if (i == 0 || i == 2 || i == 3 || i == 5) {
                    when (i) {
                        0 -> collage.setLayerCornerRadii(i, Dimens.dp(2f), 0, 0, 0)
                        5 -> collage.setLayerCornerRadii(i, 0, 0, Dimens.dp(2f), 0)
                        2 -> collage.setLayerCornerRadii(i, 0, Dimens.dp(2f), 0, 0)
                        3 -> collage.setLayerCornerRadii(i, 0, 0, 0, Dimens.dp(2f))
                    }
                } else {
                    collage.setLayerCornerRadii(i, 0, 0, 0, 0)
                }
                collage.setLayerImage(i, sources[i]!!)
            }
        }
        return collage
    }

}
