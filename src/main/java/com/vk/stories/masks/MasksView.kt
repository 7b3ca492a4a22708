/*
 * Shows a horizontal, paginated strip of masks with floating section headers above it that follow
 * the first item of each section in view. Attaching, becoming visible and each list state change
 * go through scheduleUpdate, which posts a header pass to the main thread; scrolling runs a pass
 * at once. Each pass reads the MasksAdapter behind the LoadMoreAdapter and gathers the sections in
 * view plus the nearest one before them. It then reuses or creates one SectionHeaderView per
 * section and sets each header's translationX and alpha. Passes that find unmeasured headers or
 * throw are posted again until the attempt count passes MAX_DEPTH.
 */
package com.vk.stories.masks

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.util.AnimationUtils2
import com.vk.core.util.MathUtils
import com.vk.core.util.Screen
import com.vk.dto.masks.MaskSection
import com.vk.dto.masks.MasksListItem
import com.vk.extensions.findViewByIdNoClick
import com.vk.imageloader.view.VKImageView
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.ConnectivityLayout
import com.vk.lists.DefaultErrorView
import com.vk.lists.LinearLayoutUtils
import com.vk.lists.LoadMoreAdapter
import com.vk.lists.RecyclerPaginatedView
import com.vk.lists.decoration.SpacingDecoration
import sova.x.R

class MasksView : FrameLayout {

    /**
     * Posting to the main looper runs header passes on the UI thread after the current call
     * returns.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    val pagindatedView: RecyclerPaginatedView = MasksPaginatedView(context)
    /**
     * Only a host: each header inside it is placed by translationX, not by layout gravity.
     */
    val headersContainer = FrameLayout(context)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Keeps one header view per section across passes, so a section seen again reuses its view.
     */
    private val headerViewMap = HashMap<MaskSection, View?>()

    init {
        // Consume clicks so they don't reach the views below
        setOnClickListener { }

        addView(pagindatedView, LayoutParams(LayoutParams.MATCH_PARENT, Screen.dp(56)).apply { gravity = Gravity.BOTTOM })
        addView(headersContainer, LayoutParams(LayoutParams.MATCH_PARENT, Screen.dp(24)).apply { gravity = Gravity.TOP })

        // Side padding with clipToPadding off lets items scroll into the 12dp edges instead of
        // being clipped there.
        pagindatedView.recyclerView.setPadding(Screen.dp(12), 0, Screen.dp(12), 0)
        pagindatedView.recyclerView.clipToPadding = false
        // Orientation 0 is LinearLayoutManager's horizontal orientation.
        pagindatedView.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).setOrientation(0).build()
        pagindatedView.setSwipeRefreshEnabled(false)
        pagindatedView.setItemDecoration(SpacingDecoration(ITEM_SPACING, true))
        pagindatedView.recyclerView.addOnScrollListener(ScrollListener(this))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh pass starts at attempt 0, so layoutHeaders sees attempt 1 and has up to ten
        // tries.
        scheduleUpdate(0)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            scheduleUpdate(0)
        }
    }

    /**
     * Queues a re-layout of the header strip before the pass, so headers added earlier can be
     * measured. The pass gets attempt + 1, which is how retries count toward MAX_DEPTH.
     */
    private fun scheduleUpdate(attempt: Int) {
        mainHandler.post { headersContainer.requestLayout() }
        mainHandler.post { layoutHeaders(this, pagindatedView.recyclerView, attempt + 1) }
    }

    fun refresh() {
        scheduleUpdate(0)
    }

    private class ScrollListener(private val view: MasksView) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Scroll passes start at MAX_DEPTH - 2 = 8. The pass runs at once, and any retries it
            // needs run at 9 and 10 only, since 11 is refused.
            view.layoutHeaders(view, recyclerView, MAX_DEPTH - 2)
        }

    }

    companion object {
        /**
         * Left inset for a header with no anchor or an anchor further left; also the floor of the
         * alpha divisor.
         */
        private val SECTION_OFFSET = Screen.dp(12)
        /**
         * Cap on a header's width in the alpha ratio.
         */
        private val HEADER_WIDTH = Screen.dp(56)
        private val ITEM_SPACING = Screen.dp(8)

        private const val MAX_DEPTH = 10
        private const val MIN_ALPHA = 0.7f

    }

    /**
     * Per-pass scratch. tempSectionsList and tempSectionViewList are parallel by index.
     * sectionViewMap maps each section to the item view that starts it, or to null for the section
     * carried over from before the first visible item.
     */
    private val tempSectionsList = ArrayList<MaskSection>(10)
    private val sectionViewMap = HashMap<MaskSection, View?>(10)
    private val tempSectionViewList = ArrayList<View>(10)

    private fun layoutHeaders(view: MasksView, recyclerView: RecyclerView, attempt: Int) {
        // Ends the retry chain: a pass beyond MAX_DEPTH does nothing and leaves headers as the
        // last pass set them.
        if (attempt > MAX_DEPTH) return

        try {
            // While loading, empty or in error there is no list to follow, so all headers are
            // dropped.
            if (!pagindatedView.isListShown()) {
                view.headersContainer.removeAllViews()
                return
            }

            view.tempSectionsList.clear()
            view.sectionViewMap.clear()
            view.tempSectionViewList.clear()

            val adapter = recyclerView.adapter as LoadMoreAdapter<*>
            val masksAdapter = adapter.delegate as MasksAdapter

            val firstVisiblePos = LinearLayoutUtils.firstVisiblePosition(recyclerView)
            val lastVisiblePos = LinearLayoutUtils.lastVisiblePosition(recyclerView)

            // Looking for previous section
            var firstSectionPos = -1
            // Walks back from just before the first visible item to the nearest row carrying a
            // section. The section the user is inside then keeps its label even after its first
            // row has scrolled off.
            for (p in (firstVisiblePos - 1 downTo 0)) {
                val maskItem: MasksListItem? = masksAdapter.getItem(p)
                if (maskItem?.section != null) {
                    firstSectionPos = p
                    break
                }
            }
            if (firstSectionPos >= 0) {
                val section: MaskSection? = masksAdapter.getItem(firstSectionPos)?.section
                if (section != null) {
                    view.tempSectionsList.add(section)
                    // A null anchor means this header is placed at SECTION_OFFSET below.
                    view.sectionViewMap[section] = null
                }
            }

            // Looking for subsequent sections
            for (p in (firstVisiblePos..lastVisiblePos)) {
                val section: MaskSection? = masksAdapter.getItem(p)?.section
                if (section != null) {
                    view.tempSectionsList.add(section)
                    // A row carrying a section marks where that section starts, and its on-screen
                    // view anchors the header. If the holder is missing, the !! throws and the
                    // catch retries the pass.
                    view.sectionViewMap[section] = recyclerView.findViewHolderForAdapterPosition(p)!!.itemView
                }
            }


            // Creating/reusing the headers
            for (i in (0 until view.tempSectionsList.size)) {
                val section = view.tempSectionsList[i]
                // Reuse assigns section again on the cached view, which rebinds only if the
                // section or its count changed.
                val headerView = if (view.headerViewMap.containsKey(section)) {
                    view.headerViewMap[section]!!.apply {
                        (this as SectionHeaderView).section = section
                    }
                } else {
                    val newHeader = SectionHeaderView(view, view.context)
                    newHeader.section = section
                    view.headerViewMap[section] = newHeader
                    newHeader
                }
                view.tempSectionViewList.add(headerView)
            }

            // Removing old headers
            for (i in (view.headersContainer.childCount - 1 downTo 0)) {
                val oldHeader = view.headersContainer.getChildAt(i)
                if (!view.tempSectionViewList.contains(oldHeader)) {
                    view.headersContainer.removeView(oldHeader)
                }
            }

            // Adding new headers
            var requestNextAttempt: View? = null

            for (i in (0 until view.tempSectionViewList.size)) {
                val headerView = view.tempSectionViewList[i]
                if (headerView.parent == null) {
                    view.headersContainer.addView(headerView)
                }

                // Requesting next attempt to layout headers
                if (headerView.measuredWidth == 0) {
                    headerView.visibility = View.INVISIBLE
                    requestNextAttempt = headerView
                } else {
                    headerView.visibility = View.VISIBLE
                }
            }

            // Next attempt
            if (attempt <= MAX_DEPTH && requestNextAttempt != null) {
                // Returning here means no header moves until every header in the set has a width.
                view.scheduleUpdate(attempt)
                return
            }


            // A lone header is pinned at SECTION_OFFSET at full opacity, wherever its anchor is.
            if (view.tempSectionViewList.size == 1) {
                view.tempSectionViewList[0].translationX = SECTION_OFFSET.toFloat()
                view.tempSectionViewList[0].alpha = 1.0f
            } else if (view.tempSectionViewList.size > 1) {
                // initial layout
                for (i in 0 until view.tempSectionViewList.size) {
                    val headerView = view.tempSectionViewList[i]
                    if (headerView.measuredWidth > 0) {
                        val sectionView = view.sectionViewMap[view.tempSectionsList[i]]
                        // Each header starts at its anchor's left edge but never left of
                        // SECTION_OFFSET. With SECTION_OFFSET at 36px, an anchor at 20px gives 36
                        // and one at 300px gives 300.
                        val offset = Math.max(SECTION_OFFSET, sectionView?.left ?: SECTION_OFFSET)
                        headerView.translationX = offset.toFloat()
                    }
                }

                // reverse order layout
                for (i in (view.tempSectionViewList.size - 2 downTo 0)) {
                    val curr = view.tempSectionViewList[i]
                    val next = view.tempSectionViewList[i + 1]
                    val nextOffset = Math.min((view.sectionViewMap[view.tempSectionsList[i + 1]]?.left ?: SECTION_OFFSET).toFloat(), next.translationX)
                    if (nextOffset < curr.translationX + curr.measuredWidth) {
                        curr.translationX = nextOffset - curr.measuredWidth
                    }
                }


                // calculating apha
                for (i in 0 until view.tempSectionViewList.size) {
                    val header = view.tempSectionViewList[i]
                    // Progress is the capped width over the offset, with the offset at least
                    // SECTION_OFFSET, clamped to 0..1. With a 168px cap and a wide header, an
                    // offset of 84px gives 1 and 336px gives 0.5. Progress then feeds
                    // interpolateScale between MIN_ALPHA and 1.
                    val progress = MathUtils.clamp(Math.min(header.measuredWidth.toFloat(), HEADER_WIDTH.toFloat()) / Math.max(SECTION_OFFSET.toFloat(), header.translationX), 0f, 1f)
                    header.alpha = AnimationUtils2.interpolateScale(MIN_ALPHA, 1f, progress)
                }
            }
        } catch (e: Exception) {
            // Any exception reschedules with the same attempt count, so failing passes still stop
            // after MAX_DEPTH.
            view.scheduleUpdate(attempt)
        }
    }


    /**
     * Each list state change calls refresh, so headers are rebuilt, or cleared when the list is
     * not shown.
     */
    private inner class MasksPaginatedView(context: Context) : RecyclerPaginatedView(context) {
        override fun showLoading() {
            super.showLoading()
            refresh()
        }

        override fun showEmpty() {
            super.showEmpty()
            refresh()
        }

        override fun showError() {
            super.showError()
            refresh()
        }

        override fun showList() {
            super.showList()
            refresh()
        }

        override fun showFooterLoading() {
            super.showFooterLoading()
            refresh()
        }

        override fun showFooterError() {
            super.showFooterError()
            refresh()
        }

        override fun createLoadingView(context: Context): View {
            return LayoutInflater.from(context).inflate(R.layout.masks_loading, null).apply {
                layoutParams = createStateLayoutParams()
            }
        }

        override fun createErrorView(context: Context, attrs: AttributeSet?): ConnectivityLayout {
            return object : DefaultErrorView(context, attrs) {
                override fun getContainerLayoutParams(): ViewGroup.LayoutParams {
                    // The error content gets a centered 48dp-high box inside the 56dp strip.
                    return FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Screen.dp(48)).apply {
                        gravity = Gravity.CENTER
                    }
                }

                override fun getLayoutId(): Int {
                    return R.layout.masks_error
                }

            }.apply {
                layoutParams = createStateLayoutParams()
            }

        }

        init {
            setFooterErrorViewProvider(null)
        }
    }

    private class SectionHeaderView : LinearLayout {
        var section: MaskSection? = null
            set(section) {
                // Skips rebinding only when both the section and its count are unchanged, so an
                // equal section with a new count updates the name's visibility.
                if (field == section && field?.count ?: 0 == section?.count ?: 0) return
                field = section

                if (section == null) {
                    iconView?.visibility = View.GONE
                    nameView?.visibility = View.GONE
                } else {
                    iconView?.visibility = View.VISIBLE
                    iconView?.load(section.iconUrl)

                    val sectionName = section.name
                    // The name shows only when it is non-blank and count is at least 2; otherwise
                    // only the icon shows.
                    if (sectionName.isNullOrBlank() || section.count < 2) {
                        nameView?.visibility = View.GONE
                    } else {
                        nameView?.visibility = View.VISIBLE
                        nameView?.text = section.name
                    }
                }
            }

        private var iconView: VKImageView? = null
        private var nameView: TextView? = null

        constructor(owner: MasksView, context: Context) : super(context) {
            orientation = HORIZONTAL
            LayoutInflater.from(context).inflate(R.layout.layout_section_header, this, true)
            // Wraps content in width and fills the header strip in height, so measuredWidth
            // reflects the icon and name.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

            iconView = findViewByIdNoClick(R.id.iv_section_icon)
            nameView = findViewByIdNoClick(R.id.tv_section_name)

            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val recyclerView = owner.pagindatedView.recyclerView
                    val adapter = recyclerView.adapter as LoadMoreAdapter<*>
                    val masksAdapter = adapter.delegate as MasksAdapter

                    // Finds the first row carrying this header's current section. A missing index
                    // makes the click a no-op; otherwise the list scrolls until that row snaps to
                    // the start.
                    val index: Int = masksAdapter.indexOfItem { (it as MasksListItem).section == section }
                    if (index < 0 || index >= masksAdapter.getSize()) {
                        return
                    }

                    val smoothScroller = object : LinearSmoothScroller(context) {
                        override fun getHorizontalSnapPreference(): Int {
                            return LinearSmoothScroller.SNAP_TO_START
                        }
                    }
                    smoothScroller.targetPosition = index
                    val lm = recyclerView.layoutManager as LinearLayoutManager
                    lm.startSmoothScroll(smoothScroller)
                }
            })
        }

    }

}
