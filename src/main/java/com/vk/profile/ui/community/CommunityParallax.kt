/*
 * Ties a community header's scroll position to the toolbar. As the list scrolls, the cover overlay
 * fades in, the toolbar background and optional fade view switch between clear and opaque, and the
 * title slides up into place. Once the cover passes under the toolbar, the content view is clipped
 * at the toolbar's bottom edge. Turning parallax off moves the content below the toolbar with a
 * top margin and stops the scroll handling. None of this acts until a header is assigned.
 */
package com.vk.profile.ui.community

import android.graphics.ColorFilter
import android.graphics.Rect
import android.support.annotation.Keep
import android.support.v4.util.SparseArrayCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.extensions.onSizeChanged
import com.vk.profile.ui.header.CommunityHeaderView
import sova.x.R
import sova.x.ToolbarUtils
import sova.x.ui.drawables.TintedDrawable

class CommunityParallax(
    val toolbar: Toolbar,
    private val fadeView: View?,
    private val contentView: View,
    private val recyclerView: RecyclerView
    ) {
    var header: CommunityHeaderView? = null
    private var titleView: TextView? = null
    /**
     * Handed to both tinted toolbar icons.
     */
    private val colorFilters = SparseArrayCompat<ColorFilter>()
    private var iconColor: Int = -1
    private var textColor: Int = -1
    private val iconDrawables = arrayOfNulls<TintedDrawable>(2)
    private val clipRect = Rect()
    var isParallaxEnabled = true
        set(parallaxEnabled) {
            // When parallax is off, the content starts at the toolbar's bottom edge. A layout pass
            // is requested only if the margin actually changes.
            val margin = if (parallaxEnabled) 0 else toolbar.bottom
            val params = contentView.layoutParams as ViewGroup.MarginLayoutParams
            if (params.topMargin != margin) {
                params.topMargin = margin
                contentView.requestLayout()
            }
            field = parallaxEnabled
            updateClipBounds()
        }

    // Fades the cover overlay and toolbar background and slides the title in as the header scrolls under the toolbar.
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
            if (!isParallaxEnabled) {
                return
            }
            val header = header ?: return
            if (header.parent == null) {
                return
            }
            // For example, if the cover bottom is 600 and the toolbar bottom is 200, then
            // maxScroll is 400. With 100 scrolled, the alpha is 1 - 300/400 = 0.25.
            val scrolled = -header.top
            val maxScroll = header.groupCover!!.bottom - toolbar.bottom
            updateClipBounds()
            if (scrolled > maxScroll) {
                header.coverOverlay?.visibility = View.GONE
                setToolbarAlpha(255)
            } else {
                header.coverOverlay?.visibility = View.VISIBLE
                val alpha = 1f - (maxScroll - scrolled).toFloat() / maxScroll.toFloat()
                header.coverOverlay?.setAlpha(alpha)
                setToolbarAlpha(0)

            }
            // Adds the name's top to its parent's and grandparent's tops, then subtracts the
            // scroll, giving how far down the profile name currently sits.
            val offset =
                header.profileName.top + (header.profileName.parent as View).top + (header.profileName.parent.parent as View).top - scrolled
            // This is the title's bottom when it is centered in the toolbar. For example, a
            // toolbar of 56 and a title of 20 give 56 - 18 = 38.
            var translation = toolbar.height - (toolbar.height - (titleView?.height ?: 0))/2
            // With a toolbar bottom of 80 and an offset of 100, this gives 38 - 80 + 100 = 58. The
            // value clamps to 0 once the name rises to 42 or less.
            translation = Math.max(0, translation - toolbar.bottom + offset)
            titleView?.let {
                it.translationY = translation.toFloat()
            }
        }
    }

    init {
        // The icons are mutated so that tinting them leaves other users of the same drawables
        // unchanged.
        iconDrawables[0] = TintedDrawable(toolbar.resources.getDrawable(R.drawable.ic_back_24).mutate(), iconColor, -1, colorFilters)
        iconDrawables[1] = TintedDrawable(toolbar.overflowIcon!!.mutate(), iconColor, -1, colorFilters)
        textColor = ToolbarUtils.getThemeColor(toolbar.context, android.R.attr.textColorPrimary)
        iconColor = ToolbarUtils.getThemeColor(toolbar.context, R.attr.toolbarIconsColor)
        toolbar.navigationIcon = iconDrawables[0]
        toolbar.overflowIcon = iconDrawables[1]
        titleView = toolbar.findViewById<TextView>(R.id.custom_action_bar_title)
        // Mutated so that setToolbarAlpha fades only this toolbar's background.
        toolbar.background = toolbar.background.mutate()
        recyclerView.addOnScrollListener(scrollListener)
        // The clip uses measured sizes, so it is rebuilt whenever the list resizes.
        this.recyclerView.onSizeChanged { _, _, _ -> updateClipBounds() }
    }

    /**
     * Code shrinking keeps this method under its name. The alpha runs from 0 to 255 and is mapped
     * to 0..1 for the fade view.
     */
    @Keep
    fun setToolbarAlpha(alpha: Int) {
        toolbar.background.setAlpha(alpha)
        fadeView?.let {
            fadeView!!.alpha = alpha/255f
        }
    }

    fun hideToolbar() {
        toolbar.visibility = View.INVISIBLE
    }

    fun showToolbar() {
        toolbar.visibility = View.VISIBLE
    }

    // Clips the content below the toolbar once the cover has scrolled past it.
    private fun updateClipBounds() {
        val header = header ?: return
        val scrolled = -header.top
        // Uses the same threshold as the scroll listener: while the cover still shows, or parallax
        // is off, the whole content stays visible.
        if (scrolled <= header.groupCover!!.bottom - toolbar.bottom || !isParallaxEnabled) {
            clipRect.top = 0
            clipRect.bottom = contentView.measuredHeight
            clipRect.right = contentView.measuredWidth
            clipRect.left = 0
            contentView.clipBounds = clipRect
            return
        }
        // Rows that scroll behind the toolbar are cut off at its bottom edge.
        clipRect.top = toolbar.bottom
        clipRect.bottom = contentView.measuredHeight
        clipRect.right = contentView.measuredWidth
        clipRect.left = 0
        contentView.clipBounds = clipRect
    }

}
