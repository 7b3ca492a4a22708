/*
 * Adds equal left and right padding to a RecyclerPaginatedView list on screens wider than 924 dp.
 * The second function also installs an ItemDividerDecoration whose flag and paddings follow the
 * same threshold. Both let items scroll through the padding, with scrollbars drawn outside it.
 */
package com.vk.extensions

import android.support.v7.widget.RecyclerView
import android.view.View
import com.vk.lists.LoadMoreAdapter
import com.vk.lists.RecyclerPaginatedView
import me.brasavel.appkit.utils.Dimens
import sova.x.ui.ItemDividerDecoration
import sova.x.ui.recyclerview.ItemFlagsProvider

fun RecyclerPaginatedView.applyWidePadding() {
    val widthDp = resources.configuration.screenWidthDp
    // Past 924 the padding is half the excess, with a floor of 16. For example, 1000 gives 38 and
    // 940 gives 16, each passed to Dimens.dp.
    val padding = if (widthDp > 924) Dimens.dp(Math.max(16, (widthDp - 924) / 2).toFloat()) else 0
    recyclerView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
    recyclerView.clipToPadding = false
    recyclerView.setPadding(padding, 0, padding, 0)
}

fun RecyclerPaginatedView.applyWidePaddingWithDecoration(decorator: ((RecyclerView, Boolean) -> ItemDividerDecoration)?) {
    val widthDp = resources.configuration.screenWidthDp
    val isLandscape = widthDp > 924

    // Setup decoration
    val dividerDecoration = if (decorator != null) {
        // The flag passed is true at 924 dp or less and false above it.
        decorator(recyclerView, !isLandscape)
    } else {
        // With no decorator, the adapter must be an ItemFlagsProvider once a LoadMoreAdapter is
        // unwrapped to its delegate; otherwise the cast throws ClassCastException.
        var adapter: RecyclerView.Adapter<*>? = recyclerView.adapter
        if (adapter is LoadMoreAdapter<*>) {
            adapter = adapter.delegate
        }
        ItemDividerDecoration(recyclerView, adapter as ItemFlagsProvider, !isLandscape)
    }

    dividerDecoration.setPaddings(Dimens.dp(2f), Dimens.dp(3f), if (isLandscape) Dimens.dp(8f) else 0, 0)
    setItemDecoration(dividerDecoration)

    // Setup container
    val padding = if (isLandscape) Dimens.dp(Math.max(16, (widthDp - 924) / 2).toFloat()) else 0
    recyclerView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
    recyclerView.clipToPadding = false
    recyclerView.setPadding(padding, 0, padding, 0)
}
