/*
 * Shows one tab's chart cards in a RecyclerView. StatsFragment pushes cursors through setItems,
 * which can happen before the view exists, so the list is kept and applied again in onCreateView.
 * The layout switches between a narrow single-column form and a padded wide form at 924dp, and it
 * is rebuilt on configuration changes. When a chart's interval changes, onIntervalSelected
 * requests that one chart again and swaps the result into its cursor.
 */
package com.vk.stats

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.ToastUtils
import com.vk.dto.stats.ChartItem
import com.vk.dto.stats.ChartItemCursor
import com.vk.extensions.DensityUtils
import com.vk.extensions.findViewByIdNoClick
import com.vk.stats.charts.BaseChartHolder
import io.reactivex.functions.Consumer
import java.util.ArrayList
import sova.x.R
import sova.x.auth.AuthSession
import sova.x.ui.recyclerview.ItemFlagsProvider
import sova.x.ui.recyclerview.SpanLayoutManager
import com.vk.api.stats.StatsRequest

class StatsPageFragment : BaseFragment(), BaseChartHolder.OnIntervalSelectedListener {

    class TopSpacingDecoration(spacing: Float) : RecyclerView.ItemDecoration() {
        private val spacing: Int = DensityUtils.dpToPx(Resources.getSystem(), 8.0f)
        /**
         * Adds the gap only above the item at layout position 0.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                    state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            outRect.top = if (parent.getChildLayoutPosition(view) == 0) spacing else 0
        }
    }

    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    /**
     * Keeps the SpanLayoutManager added as a decoration so it can be removed before a new one is
     * added.
     */
    private var gridDecoration: SpanLayoutManager? = null

    private val adapter: ChartAdapter = ChartAdapter()
    private val topDecoration = TopSpacingDecoration(8f)

    private var ownerId = AuthSession.current().getUid()
    private var type = StatsFragment.Type.PROFILE

    private var items: ArrayList<ChartItemCursor>? = null

    /**
     * Can run while no view exists. The adapter still takes the items, and updateEmptyView does
     * nothing because emptyView is null.
     */
    fun setItems(items: ArrayList<ChartItemCursor>) {
        this.items = items
        adapter.setItems(items)
        updateEmptyView()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Unlike StatsFragment, there is no positive-id check here, so the arguments always
            // set the owner and type.
            ownerId = args.getInt("args_id")
            type = StatsFragment.Type.values()[args.getInt("args_type")]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.stats_page_fragment, container, false)
        recyclerView = view.findViewByIdNoClick(R.id.recycler)
        emptyView = view.findViewByIdNoClick(R.id.empty_text)

        recyclerView?.apply {
            layoutManager = LinearLayoutManager(activity)
            setHasFixedSize(true)
            itemAnimator = null
            adapter = this@StatsPageFragment.adapter
            updateLayout()
        }

        // Applies items delivered before the view was created.
        items?.let {
            adapter.setItems(it)
        }
        updateEmptyView()
        // Chart holders report interval changes back here through this listener.
        adapter.listener = this

        return view
    }

    private fun updateEmptyView() {
        emptyView?.also { view ->
            view.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        recyclerView = null
        emptyView = null
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        recyclerView?.run {
            // Both decorations are removed before updateLayout adds new ones; otherwise the
            // spacing would build up with each rotation.
            removeItemDecoration(topDecoration)
            gridDecoration?.let { removeItemDecoration(it) }
            updateLayout()
        }
    }

    private fun updateLayout() {
        val screenWidthDp = resources.configuration.screenWidthDp
        val isWideLayout = screenWidthDp > 924
        // Above 924dp, each side is padded by half the extra width, at least 16dp. At 1100dp that
        // is max(16, 88) = 88dp; at 940dp it is max(16, 8) = 16dp. At 924dp or less there is no
        // padding, and topDecoration gives the first item its gap instead.
        val horizontalPadding = if (isWideLayout) DensityUtils.dpToPx(resources, Math.max(16, (screenWidthDp - 924) / 2).toFloat()) else 0
        val topPadding = if (isWideLayout) DensityUtils.dpToPx(resources, 8.0f) else 0

        recyclerView?.run {
            // The second argument is true only for the narrow layout.
            val spanManager = SpanLayoutManager(this@StatsPageFragment.adapter as ItemFlagsProvider, !isWideLayout)
            addItemDecoration(spanManager.apply { setSpacing(DensityUtils.dpToPx(this@StatsPageFragment.resources, 8.0f)) }.also { gridDecoration = it })
            if (!isWideLayout) addItemDecoration(topDecoration)
            setPadding(horizontalPadding, topPadding, horizontalPadding, 0)
        }
    }

    override fun onIntervalSelected(cursor: ChartItemCursor, position: Int) {
        val sectionName: String? = when (cursor.tag) {
            ChartItem.Tag.cities, ChartItem.Tag.reach_cities -> "cities"
            ChartItem.Tag.countries, ChartItem.Tag.reach_countries -> "countries"
            ChartItem.Tag.sex_age, ChartItem.Tag.reach_sex_age -> "sex_age"
            else -> null
        }

        // Linear charts request subSampling 10 for any interval except all; all other cases use 1.
        val subSampling = when (cursor.type) {
            ChartItem.Type.LINEAR -> when (cursor.interval) {
                ChartItem.Interval.all -> 1
                else -> 10
            }
            else -> 1
        }

        when (type) {
            StatsFragment.Type.PROFILE -> StatsRequest(interval = cursor.interval, subSampling = subSampling,
                    sectionName = sectionName, uids = ownerId)
            StatsFragment.Type.GROUP -> StatsRequest(interval = cursor.interval, subSampling = subSampling,
                    sectionName = sectionName, gids = ownerId)
            StatsFragment.Type.APP -> StatsRequest(interval = cursor.interval, subSampling = subSampling,
                    sectionName = sectionName, appId = ownerId)
        }.toObservable().subscribe({
            // The response can hold several charts. The one with the cursor's tag takes the chosen
            // interval and replaces the cursor's current item. If none match, a no-data toast is
            // shown.
            val item = it.firstOrNull { it.tag == cursor.tag }
            item?.run {
                interval = cursor.interval
                cursor.replaceCurrent(this)
                adapter.notifyItemChanged(position)
            } ?: ToastUtils.showToast(R.string.stats_no_data)
        }, NoDataErrorHandler)
    }

    /**
     * Every request error shows the same no-data toast as an empty result.
     */
    private object NoDataErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            ToastUtils.showToast(R.string.stats_no_data)
        }
    }
}
