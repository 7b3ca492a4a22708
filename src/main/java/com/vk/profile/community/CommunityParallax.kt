/*
 * Drives a collapsing-toolbar effect for a community profile list from the header view's scroll
 * offset. As the cover scrolls up behind the toolbar, the photo overlay fades in, and once the
 * cover passes the toolbar the toolbar background and the optional fadeView switch to opaque. The
 * toolbar title is also slid down until the profile name reaches it. Construction wraps the
 * navigation and overflow icons in AlphaTintDrawable objects that share one color-filter cache.
 * Scrolling only drives the effect after attach(), and update() reapplies it for the current
 * position; while isExpanded is false the listener does nothing.
 */
package com.vk.profile.community

import android.graphics.Color
import android.graphics.ColorFilter
import android.support.annotation.Keep
import android.support.v4.util.SparseArrayCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup

import com.vk.profile.head.ProfileHeadView

import sova.x.R
import sova.x.ViewUtils
import sova.x.ui.progress.AlphaTintDrawable

class CommunityParallax(
    val toolbar: Toolbar,
    private val fadeView: View?,
    private val bodyView: View,
    private val recyclerView: RecyclerView
) {

    /**
     * Passed to both icon drawables, so they share one cache of filters.
     */
    private val colorFilters = SparseArrayCompat<ColorFilter>()
    private var navIconColor: Int = -1
    private var overflowIconColor: Int = -1

    private val icons = arrayOfNulls<AlphaTintDrawable>(2)
    private var toolbarTitle: View? = null

    var headerView: ProfileHeadView? = null
    /**
     * Expanded lets the body start at the top under the toolbar; collapsed sets its top margin to
     * toolbar.bottom. Layout is requested only when the margin actually changes.
     */
    var isExpanded = true
        set(expanded) {
            val topMargin = if (expanded) 0 else toolbar.bottom
            val params = bodyView.layoutParams as ViewGroup.MarginLayoutParams
            if (params.topMargin != topMargin) {
                params.topMargin = topMargin
                bodyView.requestLayout()
            }
            field = expanded
        }

    // Fades the cover overlay and toolbar background and slides the toolbar title in as the header scrolls away
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
            if (!isExpanded) {
                return
            }
            val headerView = this@CommunityParallax.headerView ?: return
            if (headerView.parent == null) {
                return
            }

            // The header's top goes negative as it scrolls away, so top -120 gives scrollY 120.
            val scrollY = -headerView.top

            val cover = headerView.groupCover!!
            // This is the scroll distance at which the cover's bottom meets the toolbar's bottom.
            val fadeEnd = cover.bottom - toolbar.bottom
            if (scrollY > fadeEnd) {
                if (headerView.photoOverlay != null) {
                    headerView.photoOverlay!!.visibility = View.GONE
                }
                setToolbarAlpha(255)
            } else {
                if (headerView.photoOverlay != null) {
                    headerView.photoOverlay!!.visibility = View.VISIBLE
                }
                // Rises linearly from 0 to 1, e.g. fadeEnd 300 and scrollY 150 give 1 - 150/300 =
                // 0.5.
                val alpha = 1f - (fadeEnd - scrollY).toFloat() / fadeEnd
                if (headerView.photoOverlay != null) {
                    headerView.photoOverlay!!.alpha = alpha
                }
                setToolbarAlpha(0)
            }

            // Adds the two ancestor offsets to place the name in list coordinates, then subtracts
            // the scroll.
            val labelTop = headerView.profileName.top +
                    (headerView.profileName.parent as View).top + (headerView.profileName.parent.parent as View).top - scrollY

            var labelHeight = toolbar.height
            // Bottom edge of a vertically centered title, e.g. toolbar 56 and title 24 give 56 -
            // 16 = 40.
            labelHeight -= (labelHeight - (toolbarTitle?.height ?: 0)) / 2

            // Pushes the title down by how far the name still sits below it, e.g. 40 - 80 + 100 =
            // 60, and clamps at 0 once the name reaches the toolbar.
            toolbarTitle?.translationY = Math.max(0, labelHeight - toolbar.bottom + labelTop).toFloat()
        }
    }

    init {
        overflowIconColor = ViewUtils.getAttrColor(toolbar.context, android.R.attr.textColorPrimary)
        navIconColor = ViewUtils.getAttrColor(toolbar.context, android.R.attr.textColorSecondary)
        icons[0] = AlphaTintDrawable(
                toolbar.getResources().getDrawable(R.drawable.ic_back_24).mutate(),
                navIconColor,
                Color.WHITE,
                colorFilters
        )
        icons[1] = AlphaTintDrawable(
                toolbar.getOverflowIcon()!!.mutate(),
                navIconColor,
                Color.WHITE,
                colorFilters
        )
        toolbar.navigationIcon = icons[0]
        toolbar.overflowIcon = icons[1]
        toolbarTitle = toolbar.findViewById<View>(R.id.custom_action_bar_title)
        // Mutating the background lets the setAlpha calls change only this toolbar's copy.
        toolbar.setBackgroundDrawable(toolbar.background?.mutate())
    }

    fun attach() {
        recyclerView.addOnScrollListener(scrollListener)
    }

    /** Applies the effects for the list's current position. */
    fun update() {
        // The listener ignores dx and dy, so zero deltas just rerun it for the current offset.
        scrollListener.onScrolled(recyclerView, 0, 0)
    }

    @Keep
    fun setToolbarAlpha(alpha: Int) {
        if (toolbar != null) {
            toolbar.background?.setAlpha(alpha)
            if (fadeView != null) {
                fadeView.alpha = alpha.toFloat() / 255f
            }
        }
    }

    fun hide() {
        toolbar.visibility = View.INVISIBLE
    }

    fun show() {
        toolbar.visibility = View.VISIBLE
    }
}
