/*
 * Reads the first and last visible adapter positions from a RecyclerView, returning
 * RecyclerView.NO_POSITION (-1) when there is no layout manager or it is not a
 * LinearLayoutManager.
 */
package com.vk.lists;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView LinearLayoutManager related utils
 */
public final class LinearLayoutUtils {

    public static int lastVisiblePosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Subclasses such as GridLayoutManager pass the instanceof test, so grids report positions
        // too.
        if (layoutManager != null && (layoutManager.getClass() == LinearLayoutManager.class || layoutManager instanceof LinearLayoutManager)) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Callers must handle -1; EndlessScrollListener clamps it to 0.
     */
    public static int firstVisiblePosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager != null && (layoutManager.getClass() == LinearLayoutManager.class || layoutManager instanceof LinearLayoutManager)) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        return RecyclerView.NO_POSITION;
    }
}
