/*
 * Builds an info row for the profile: an icon, a line of text and an optional strip of overlapping
 * photos, with an action that makes the row clickable only while it is set. The item holds the
 * display options and the photo URL list, which callers fill after construction. The holder
 * applies them on each bind, and the list reads its span size and image URLs straight from that
 * list.
 */
package com.vk.profile.adapter.items

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.core.ui.Font
import me.brasavel.appkit.views.UsableRecyclerView
import sova.ui.holder.BaseHolder
import sova.x.R
import sova.x.ui.PhotoStripView

class OverviewInfoItem(
    private val context: Context,
    @DrawableRes iconId: Int,
    val text: CharSequence,
    val textColor: Int,
    val bold: Boolean,
    val plainIcon: Boolean,
    var onClick: Runnable?
) : ProfileItem() {

    override fun createViewHolder(parent: ViewGroup): BaseHolder<OverviewInfoItem> {
        return OverviewInfoViewHolder(parent, R.layout.profile_overview_item, parent)
    }

    class OverviewInfoViewHolder(private val group: ViewGroup?, layoutId: Int, parent: ViewGroup) :
            BaseHolder<OverviewInfoItem>(R.layout.profile_overview_item, parent), UsableRecyclerView.DisableableClickable {
        private val titleView: TextView = itemView.findViewById(R.id.text)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)
        private val photoStrip: PhotoStripView = itemView.findViewById(R.id.photos)

        init {
            photoStrip.setOverlapOffset(0.8f)
            photoStrip.setPadding(me.brasavel.appkit.utils.Dimens.dp(2f))
        }

        override fun bind(item: OverviewInfoItem) {
            // A colour of 0 means none was given, so the default subhead gray is used. Every
            // option below sets both branches because holders are reused across rows.
            if (item.textColor != 0) {
                titleView.setTextColor(item.textColor)
            } else {
                titleView.setTextColor(ContextCompat.getColor(titleView.context, R.color.subhead_gray))
            }
            if (item.bold) {
                titleView.typeface = Font.Medium.typeface()
            } else {
                titleView.typeface = null
            }
            if (item.plainIcon) {
                iconView.clearColorFilter()
            } else {
                iconView.setColorFilter(ContextCompat.getColor(titleView.context, R.color.light_gray))
            }
            titleView.text = item.text
            iconView.setImageDrawable(item.icon)
            // An empty list hides the strip, so a recycled row does not keep the previous item's
            // photos visible.
            if (item.photoUrls.size == 0) {
                photoStrip.visibility = View.GONE
            } else {
                photoStrip.visibility = View.VISIBLE
                photoStrip.setPhotos(item.photoUrls)
            }
        }

        // Clickable only while an action is set
        override fun isEnabled(): Boolean {
            return item.onClick != null
        }

        override fun onClick() {
            // A null action is skipped, matching isEnabled() reporting the row as not clickable.
            if (item.onClick != null) item.onClick!!.run()
        }

    }

    /**
     * Shorthand with the default colour (0), regular weight and a tinted icon.
     */
    constructor(context: Context, iconId: Int, text: CharSequence, onClick: Runnable?) : this(
            context, iconId, text, 0, false, false, onClick
    )

    /**
     * Resolved once at construction; the non-null assertion throws if the drawable cannot be
     * loaded.
     */
    val icon: Drawable = ContextCompat.getDrawable(context, iconId)!!
    override val viewType = -26
    val photoUrls = ArrayList<String>()
    val photoCount: Int
        get() = photoUrls.size
    /**
     * Equals the photo count, so it changes as photoUrls is filled; with 3 URLs the span size is
     * 3.
     */
    override val spanSize: Int
        get() = photoCount

    override fun getImageURL(sectionPosition: Int): String {
        // The URL at sectionPosition. An index outside photoUrls throws
        // IndexOutOfBoundsException.
        return photoUrls[sectionPosition]
    }

}
